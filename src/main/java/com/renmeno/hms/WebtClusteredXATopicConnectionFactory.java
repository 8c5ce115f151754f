/*
 * Exposes a clustered Webt connection group as a JMS XA topic connection factory. Every plain,
 * topic and XA connection request ends in createXATopicConnection. That method takes a connection
 * from the inherited group through getConnection() and wraps it with the hms string given at
 * construction in a new WebtXATopicConnection. Non-XA callers therefore also receive the XA
 * wrapper.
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

import tmax.webt.io.ClusteredWebtConnectionGroup;

public class WebtClusteredXATopicConnectionFactory extends ClusteredWebtConnectionGroup
		implements XATopicConnectionFactory {
	String hms;

	public WebtClusteredXATopicConnectionFactory(String groupname, String hms) {
		super(groupname);
		this.hms = hms;
	}

	public XATopicConnection createXATopicConnection() throws JMSException {
		return new WebtXATopicConnection(getConnection(), hms);
	}

	/**
	 * The username and password are not used, so the result matches the no-argument form.
	 */
	public XATopicConnection createXATopicConnection(String username, String password) throws JMSException {
		return new WebtXATopicConnection(getConnection(), hms);
	}

	public XAConnection createXAConnection() throws JMSException {
		return createXATopicConnection();
	}

	public XAConnection createXAConnection(String username, String password) throws JMSException {
		return createXATopicConnection(username, password);
	}

	/**
	 * Returning the XA connection works because, in the JMS API, XATopicConnection extends
	 * TopicConnection, which extends Connection.
	 */
	public TopicConnection createTopicConnection() throws JMSException {
		return createXATopicConnection();
	}

	public TopicConnection createTopicConnection(String username, String password) throws JMSException {
		return createXATopicConnection(username, password);
	}

	public Connection createConnection() throws JMSException {
		return createXATopicConnection();
	}

	public Connection createConnection(String username, String password) throws JMSException {
		return createXATopicConnection(username, password);
	}

	public XAJMSContext createXAContext() {
		return null;
	}

	public XAJMSContext createXAContext(String userName, String password) {
		return null;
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
