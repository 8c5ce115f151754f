/*
 * Adapts a Webt connection group to the generic JMS ConnectionFactory. createConnection takes a
 * connection from the group with the inherited getConnection() and wraps it, along with the hms
 * field, in a WebtConnection from this package. The constructor passes the type and group name
 * straight to AbstractWebtConnectionGroup. The overridden pool methods only forward to the
 * superclass, so pooling, checking and destroying behave exactly as inherited.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;

public class WebtConnectionFactory extends AbstractWebtConnectionGroup implements ConnectionFactory {

	/**
	 * Given to each WebtConnection built by createConnection; it has package access and is not set
	 * by the constructor.
	 */
	String hms;

	public WebtConnectionFactory(String type, String groupname) {
		super(type, groupname);
	}

	public Connection createConnection() throws JMSException {
		return new WebtConnection(getConnection(), hms);
	}

	/**
	 * The username and password are ignored, so the result equals the no-argument form.
	 */
	public Connection createConnection(String username, String password) throws JMSException {
		return new WebtConnection(getConnection(), hms);
	}

	@Override
	public int available() {
		return super.available();
	}

	@Override
	public void checkConnections(boolean checkAlive, boolean failback) {
		super.checkConnections(checkAlive, failback);
	}

	@Override
	public void checkConnections(boolean failback) {
		super.checkConnections(failback);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public tmax.webt.WebtConnection getConnection(long timeout) throws WebtException {
		return super.getConnection(timeout);
	}

	@Override
	public WebtConnectionPoolInfo getConnectionPoolInfo() {
		return super.getConnectionPoolInfo();
	}

	@Override
	public tmax.webt.WebtConnection peekConnection(long timeout) throws WebtException {
		return super.peekConnection(timeout);
	}

	@Override
	public tmax.webt.WebtConnection peekConnection() throws WebtException {
		return super.peekConnection();
	}

	@Override
	public void putConnection(WebtManagedConnection pcon) {
		super.putConnection(pcon);
	}

	@Override
	public void removeConnection(WebtManagedConnection pcon) {
		super.removeConnection(pcon);
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public void unregisterConnection(WebtManagedConnection pcon) {
		super.unregisterConnection(pcon);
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
