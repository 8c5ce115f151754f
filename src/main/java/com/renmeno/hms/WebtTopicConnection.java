/*
 * Gives the WebT-backed connection the publish/subscribe JMS interface; the link, started flag,
 * client ID and close all come from WebtConnection, and both topic-specific methods return null as
 * its session methods do.
 */
package com.renmeno.hms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class WebtTopicConnection extends WebtConnection implements TopicConnection {

    public WebtTopicConnection(tmax.webt.WebtConnection connection, String hms) {
        super(connection, hms);
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }
}
