/*
 * Exposes a clustered Webt connection group as a JMS topic connection factory. Each create call
 * takes a connection from the inherited group through getConnection(). It wraps that connection,
 * together with the hms string fixed at construction, in a new WebtTopicConnection. The generic
 * createConnection forms delegate to the topic-specific ones, so both paths yield the same kind of
 * object.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import tmax.webt.io.ClusteredWebtConnectionGroup;

public class WebtClusteredTopicConnectionFactory extends ClusteredWebtConnectionGroup implements TopicConnectionFactory {
	String hms;

	public WebtClusteredTopicConnectionFactory(String groupname, String hms) {
		super(groupname);
		this.hms = hms;
	}

	public TopicConnection createTopicConnection() throws JMSException {
		return new WebtTopicConnection(getConnection(), hms);
	}

	/**
	 * The username and password are not used, so the connection is obtained and wrapped just as in
	 * the no-argument form.
	 */
	public TopicConnection createTopicConnection(String username, String password) throws JMSException {
		return new WebtTopicConnection(getConnection(), hms);
	}

	public Connection createConnection() throws JMSException {
		return createTopicConnection();
	}

	public Connection createConnection(String username, String password) throws JMSException {
		return createTopicConnection(username, password);
	}

	public JMSContext createContext() {
		return null;
	}

	public JMSContext createContext(int sessionMode) {
		return null;
	}

	public JMSContext createContext(String userName, String password) {
		return null;
	}

	public JMSContext createContext(String userName, String password, int sessionMode) {
		return null;
	}
}
