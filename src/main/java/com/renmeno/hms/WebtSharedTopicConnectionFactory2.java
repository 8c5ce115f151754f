/*
 * Works like the data-source topic factory, except that the shared WebT connection group is
 * configured from a primary host and port, a backup host and port, and a boolean flag, all passed
 * straight to SharedConnectionGroup. Every connection method ends in a WebtTopicConnection around
 * a connection from getConnection plus the hms name.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import tmax.webt.io.SharedConnectionGroup;

public class WebtSharedTopicConnectionFactory2 extends SharedConnectionGroup implements TopicConnectionFactory {
    String hms;

    public WebtSharedTopicConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean ac, String hmsname) {
        // The address pairs and the ac flag go to the superclass as given; nothing here checks
        // them.
        super(groupname, hostAddr, hostPort, backupAddr, backupPort, ac);
        this.hms = hmsname;
    }
    
    public TopicConnection createTopicConnection() throws JMSException {
        return new WebtTopicConnection(this.getConnection(), hms);
    }

    /**
     * userName and password are ignored; each call asks the group for a connection just as the
     * no-argument form does.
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
