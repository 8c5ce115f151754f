/*
 * Exposes a shared WebT connection group, set up from an XA data source, as a JMS
 * XAQueueConnectionFactory. Only the two createXAQueueConnection methods take a connection from
 * the group; the plain queue, XA and generic connection methods all delegate to them. Each of
 * those therefore returns a WebtXAQueueConnection carrying the hms name. Because one object serves
 * as queue, XA and generic factory, a change to how connections are built only has to be made in
 * those two methods.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

public class WebtSharedXAQueueConnectionFactory extends SharedConnectionGroup implements XAQueueConnectionFactory{
    /**
     * Name given to every WebtXAQueueConnection built here; it is fixed at construction.
     */
    String hms;

    public WebtSharedXAQueueConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
        super(groupname, datasource);
        this.hms = hmsname;
    }
    
    public XAQueueConnection createXAQueueConnection() throws JMSException {
        return new WebtXAQueueConnection(this.getConnection(), hms);
    }

    /**
     * The credentials are not forwarded; the result matches the no-argument overload.
     */
    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
        return new WebtXAQueueConnection(this.getConnection(), hms);     
    }

	/**
	 * Hands back the XA wrapper typed as a plain QueueConnection, so non-XA callers still receive
	 * a WebtXAQueueConnection.
	 */
	@Override
	public QueueConnection createQueueConnection() throws JMSException {
		return createXAQueueConnection();
	}

	@Override
	public QueueConnection createQueueConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
	}

	@Override
	public XAConnection createXAConnection() throws JMSException {
		return createXAQueueConnection();
	}

	@Override
	public XAConnection createXAConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
	}

	@Override
	public XAJMSContext createXAContext() {
		return null;
	}

	@Override
	public XAJMSContext createXAContext(String userName, String password) {
		return null;
	}

	@Override
	public JMSContext createContext() {
		return null;
	}

	@Override
	public JMSContext createContext(int sessionMode) {
		return null;
	}

	@Override
	public JMSContext createContext(String userName, String password) {
		return null;
	}

	@Override
	public JMSContext createContext(String userName, String password, int sessionMode) {
		return null;
	}

	/**
	 * Generic JMS entry point; it also goes through createXAQueueConnection.
	 */
	@Override
	public Connection createConnection() throws JMSException {
		return createXAQueueConnection();
	}

	@Override
	public Connection createConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
	}

}
