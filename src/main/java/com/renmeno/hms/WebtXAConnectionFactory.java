/*
 * Adapts an AbstractWebtConnectionGroup, created from a type and a group name, to the JMS
 * XAConnectionFactory interface. Each createXAConnection call takes a connection from the pool
 * with the no-timeout getConnection and wraps it in a WebtXAConnection along with the hms field.
 * The pool-management overrides only forward to the superclass, so availability, health checks,
 * borrowing, returning and teardown behave exactly as in AbstractWebtConnectionGroup.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;

import tmax.webt.WebtException;
import tmax.webt.WebtManagedConnection;
import tmax.webt.io.AbstractWebtConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;

public class WebtXAConnectionFactory extends AbstractWebtConnectionGroup implements XAConnectionFactory {
    /**
     * Passed to every WebtXAConnection this factory creates.
     */
    String hms;

    public WebtXAConnectionFactory(String type, String groupname) {
        super(type, groupname);
    }   

    public XAConnection createXAConnection() throws JMSException {
        // Uses the no-timeout getConnection; getConnection(long) further down takes an explicit
        // timeout instead.
        tmax.webt.WebtConnection wconn = this.getConnection();
        return new WebtXAConnection(wconn, hms);
    }

    /**
     * The credentials are ignored; this behaves exactly as createXAConnection().
     */
    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        tmax.webt.WebtConnection wconn = this.getConnection();
        return new WebtXAConnection(wconn, hms);
    }

	@Override
	public int available() {
		return super.available();
	}

	/**
	 * Forwards both flags; the one-argument overload below passes only failback.
	 */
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

	/**
	 * putConnection, removeConnection and unregisterConnection leave all handling of the
	 * WebtManagedConnection to the group.
	 */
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

	@Override
	public XAJMSContext createXAContext() {
		return null;
	}

	@Override
	public XAJMSContext createXAContext(String userName, String password) {
		return null;
	}
	
}
