/*
 * Adapts a shared WebT connection group, built over an XA data source, to the JMS
 * TopicConnectionFactory interface. Each topic connection wraps a connection taken from the group
 * with getConnection, together with the hms name given at construction. The generic
 * createConnection methods route through the topic methods, so every connection path in this class
 * yields a WebtTopicConnection.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.jeus.WebtXADataSource;

public class WebtSharedTopicConnectionFactory extends SharedConnectionGroup implements TopicConnectionFactory {
    /**
     * Name passed unchanged to every WebtTopicConnection this factory creates; it is set only in
     * the constructor.
     */
    String hms;

    public WebtSharedTopicConnectionFactory(String groupname, WebtXADataSource datasource, String hmsname) {
        super(groupname, datasource);
        this.hms = hmsname;
    }
    
    public TopicConnection createTopicConnection() throws JMSException {
        return new WebtTopicConnection(this.getConnection(), hms);
    }

    /**
     * The credentials are not used; the result is built exactly as in the no-argument form.
     */
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        return new WebtTopicConnection(this.getConnection(), hms);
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
	
	public Connection createConnection() throws JMSException {
		return createTopicConnection();
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		return createTopicConnection(userName, password);
	}

}
