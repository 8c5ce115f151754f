/*
 * Exposes a shared WebT connection group, set up from an XA data source, as a JMS
 * XATopicConnectionFactory. Only the two createXATopicConnection methods take a connection from
 * the group. The XA, plain topic and generic connection methods all delegate to them, so each
 * returns a WebtXATopicConnection holding the hms name. Changing how connections are made
 * therefore means editing just those two methods.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

public class WebtSharedXATopicConnectionFactory extends SharedConnectionGroup implements XATopicConnectionFactory {
    /**
     * Name handed to every WebtXATopicConnection; it is assigned once, in the constructor.
     */
    String hms;

    public WebtSharedXATopicConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
        super(groupname, datasource);
        this.hms = hmsname;
    }
    
    public XATopicConnection createXATopicConnection() throws JMSException {
        return new WebtXATopicConnection(this.getConnection(), hms);
    }

    /**
     * The credentials are not used; the result is identical to the no-argument overload.
     */
    public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
        return new WebtXATopicConnection(this.getConnection(), hms);      
    }

	@Override
	public XAConnection createXAConnection() throws JMSException {
		return createXATopicConnection();
	}

	@Override
	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return createXATopicConnection(userName, password);
	}

	/**
	 * Non-XA callers get the XA topic wrapper typed as a TopicConnection.
	 */
	@Override
	public TopicConnection createTopicConnection() throws JMSException {
		return createXATopicConnection();
	}

	@Override
	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return createXATopicConnection(userName, password);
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
	 * Generic JMS entry point, also routed to createXATopicConnection.
	 */
	@Override
	public Connection createConnection() throws JMSException {
		return createXATopicConnection();
	}

	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
		return createXATopicConnection(userName, password);
	}

}
