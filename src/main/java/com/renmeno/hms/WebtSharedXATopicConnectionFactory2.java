/*
 * Works like the data-source XA topic factory, but the shared WebT group is configured from
 * primary and backup host and port pairs and a boolean flag passed to SharedConnectionGroup. Every
 * connection method delegates to one of the two createXATopicConnection overloads. As a result,
 * each connection is a WebtXATopicConnection around a connection from getConnection plus the hms
 * name.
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

public class WebtSharedXATopicConnectionFactory2 extends SharedConnectionGroup implements XATopicConnectionFactory {
    String hms;

    public WebtSharedXATopicConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean ac, String hmsname) {
        // The address pairs and ac flag are forwarded unchanged; no validation happens here.
        super(groupname, hostAddr, hostPort, backupAddr, backupPort, ac);
        this.hms = hmsname;
    }
    
    public XATopicConnection createXATopicConnection() throws JMSException {
        return new WebtXATopicConnection(this.getConnection(), hms);
    }

    /**
     * userName and password are ignored; the group supplies the connection exactly as for the
     * no-argument form.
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
	 * Returns the XA wrapper typed as a plain TopicConnection.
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

	@Override
	public Connection createConnection() throws JMSException {
		return createXATopicConnection();
	}

	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
		return createXATopicConnection(userName, password);
	}

}
