/*
 * Variant of the shared XA queue factory whose connection group is configured from primary and
 * backup host and port pairs plus a boolean flag instead of a data source. Every connection method
 * returns a WebtXAQueueConnection wrapping a connection from getConnection and the hms name.
 * Unlike the data-source variant, the no-argument createXAConnection, createQueueConnection and
 * createConnection each build the wrapper themselves. The credential overloads instead route
 * through createXAQueueConnection(userName, password). A change to connection construction
 * therefore has to be repeated in each of those places.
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

import tmax.webt.io.SharedConnectionGroup;

public class WebtSharedXAQueueConnectionFactory2 extends SharedConnectionGroup implements XAQueueConnectionFactory {
    String hms;

    public WebtSharedXAQueueConnectionFactory2(String groupname, String hostAddr, int hostPort, String backupAddr, int backupPort, boolean ac, String hmsname) {
        // Host, port, backup and ac values go to SharedConnectionGroup unchanged.
        super(groupname, hostAddr, hostPort, backupAddr, backupPort, ac);
        this.hms = hmsname;
    }
    
    public XAQueueConnection createXAQueueConnection() throws JMSException {
        return new WebtXAQueueConnection(this.getConnection(), hms);
    }

    /**
     * userName and password are dropped, so the result equals the no-argument form.
     */
    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
        return new WebtXAQueueConnection(this.getConnection(), hms);  
    }

    /**
     * Builds the wrapper directly rather than calling createXAQueueConnection, so the two must be
     * kept in step by hand.
     */
    public XAConnection createXAConnection() throws JMSException {
        return new WebtXAQueueConnection(this.getConnection(), hms);
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        return createXAQueueConnection(userName, password);
    }

	@Override
	public QueueConnection createQueueConnection() throws JMSException {
		return new WebtXAQueueConnection(this.getConnection(), hms);
	}

	@Override
	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return createXAQueueConnection(userName, password);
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
	 * Also builds its own wrapper; only the credential overload below delegates.
	 */
	@Override
	public Connection createConnection() throws JMSException {
		return new WebtXAQueueConnection(this.getConnection(), hms);
	}

	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
        return createXAQueueConnection(userName, password);
	}

}
