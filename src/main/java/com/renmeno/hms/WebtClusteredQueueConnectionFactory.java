/*
 * Exposes a clustered Webt connection group as a JMS queue connection factory. Each create call
 * takes a connection from the inherited group through getConnection(). It wraps that connection,
 * together with the hms string given at construction, in a new WebtQueueConnection. The generic
 * createConnection forms route through the queue-specific ones, so both paths build the same kind
 * of object.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import tmax.webt.io.ClusteredWebtConnectionGroup;

public class WebtClusteredQueueConnectionFactory extends ClusteredWebtConnectionGroup implements QueueConnectionFactory {

	String hms;

	public WebtClusteredQueueConnectionFactory(String groupname, String hms) {
		super(groupname);
		this.hms = hms;
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return new WebtQueueConnection(getConnection(), hms);
	}

	/**
	 * The username and password are not passed on, so the result is built exactly as in the
	 * no-argument form.
	 */
	public QueueConnection createQueueConnection(String username, String password) throws JMSException {
		return new WebtQueueConnection(getConnection(), hms);
	}

	public Connection createConnection() throws JMSException {
		return createQueueConnection();
	}

	public Connection createConnection(String username, String password) throws JMSException {
		return createQueueConnection(username, password);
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
