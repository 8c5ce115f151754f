/*
 * Adds the XA queue connection interface over the queue connection; both XA session methods return
 * null, and all state and closing come from WebtConnection.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class WebtXAQueueConnection extends WebtQueueConnection implements XAQueueConnection {

    public WebtXAQueueConnection(tmax.webt.WebtConnection connection, String hms) {
        super(connection, hms);
    }

    public XASession createXASession() throws JMSException {
        return null;
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        return null;
    }
}
