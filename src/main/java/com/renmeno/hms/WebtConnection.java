/*
 * Adapts a pooled WebT connection to the JMS Connection interface while keeping only local state:
 * start and stop set a flag, the client ID and exception listener are held exactly as set, and
 * close goes straight to the wrapped connection. Within this class the started flag and the hms
 * name are read only by toString. The queue, topic and XA subclasses add their interfaces on top
 * and reuse this state through the protected fields and the constructor.
 */
package com.renmeno.hms;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A JMS connection over one WebT connection of a pool, tagged with the hms name. Closing it gives
 * the WebT connection back to its pool. Sessions and consumers are not made here: those methods
 * return null, as the factories' createContext methods do.
 */
public class WebtConnection implements Connection {
    /**
     * Fixed at construction, so every close on this object reaches the same WebT connection.
     */
    protected final tmax.webt.WebtConnection connection;
    protected final String hms;
    private String clientID;
    private ExceptionListener exceptionListener;
    /**
     * False until start; start and stop only set it, so they may be called in any order and any
     * number of times.
     */
    private boolean started;

    public WebtConnection(tmax.webt.WebtConnection connection, String hms) {
        this.connection = connection;
        this.hms = hms;
    }

    public void close() throws JMSException {
        connection.close();
    }

    public void start() throws JMSException {
        started = true;
    }

    public void stop() throws JMSException {
        started = false;
    }

    public String getClientID() throws JMSException {
        return clientID;
    }

    /**
     * No check is made here: null, or an ID another connection already uses, is kept as given.
     */
    public void setClientID(String clientID) throws JMSException {
        this.clientID = clientID;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        this.exceptionListener = listener;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return null;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return null;
    }

    public Session createSession(int sessionMode) throws JMSException {
        return null;
    }

    public Session createSession() throws JMSException {
        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return null;
    }

    /**
     * Example: hms "H1" after start gives "WebtConnection[H1 " plus the WebT connection's text
     * plus " started]"; before start, or after stop, the " started" part is left out.
     */
    public String toString() {
        return "WebtConnection[" + hms + " " + connection + (started ? " started" : "") + "]";
    }
}
