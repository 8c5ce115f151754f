/*
 * Gives the WebT-backed connection the point-to-point JMS interface; the link, started flag,
 * client ID and close all come from WebtConnection, and both queue-specific methods return null as
 * its session methods do.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;

public class WebtQueueConnection extends WebtConnection implements QueueConnection {

    public WebtQueueConnection(tmax.webt.WebtConnection connection, String hms) {
        super(connection, hms);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }
}
