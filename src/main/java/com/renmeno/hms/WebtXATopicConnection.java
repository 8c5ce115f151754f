/*
 * Adds the XA topic connection interface over the topic connection; both XA session methods return
 * null, and all state and closing come from WebtConnection.
 */
package com.renmeno.hms;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class WebtXATopicConnection extends WebtTopicConnection implements XATopicConnection {

    public WebtXATopicConnection(tmax.webt.WebtConnection connection, String hms) {
        super(connection, hms);
    }

    public XASession createXASession() throws JMSException {
        return null;
    }

    public XATopicSession createXATopicSession() throws JMSException {
        return null;
    }
}
