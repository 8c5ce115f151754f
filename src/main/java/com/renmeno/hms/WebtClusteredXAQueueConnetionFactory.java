/*
 * Exposes a clustered Webt connection group as a JMS XA queue connection factory. Every plain,
 * queue and XA connection request funnels into createXAQueueConnection. That method takes a
 * connection from the inherited group with getConnection() and wraps it with the construction-time
 * hms string in a new WebtXAQueueConnection. Callers asking for a non-XA connection therefore
 * still get the XA wrapper.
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

import tmax.webt.io.ClusteredWebtConnectionGroup;

public class WebtClusteredXAQueueConnetionFactory extends ClusteredWebtConnectionGroup implements XAQueueConnectionFactory {

	String hms;

	public WebtClusteredXAQueueConnetionFactory(String groupname, String hms) {
		super(groupname);
		this.hms = hms;
	}

	public XAQueueConnection createXAQueueConnection() throws JMSException {
		return new WebtXAQueueConnection(getConnection(), hms);

	}

	/**
	 * The credentials are not forwarded, so this builds the same WebtXAQueueConnection as the
	 * no-argument form.
	 */
	public XAQueueConnection createXAQueueConnection(String username, String password) throws JMSException {
		return new WebtXAQueueConnection(getConnection(), hms);
	}

	public XAConnection createXAConnection() throws JMSException {
		return createXAQueueConnection();
	}

	public XAConnection createXAConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
	}

	/**
	 * Handing back the XA connection here satisfies the return type because, in the JMS API,
	 * XAQueueConnection extends QueueConnection, which in turn extends Connection.
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		return createXAQueueConnection();
	}

	public QueueConnection createQueueConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
	}

	public Connection createConnection() throws JMSException {
		return createXAQueueConnection();
	}

	public Connection createConnection(String username, String password) throws JMSException {
		return createXAQueueConnection(username, password);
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
