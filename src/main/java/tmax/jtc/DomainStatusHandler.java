package tmax.jtc;

import tmax.jtc.io.TuxInnerConnection;
import tmax.webt.WebtException;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtTimer;

/**
 * The link status of a remote domain and its one connection.
 */
public class DomainStatusHandler
{
    private final TuxedoRemoteDomain remote;
    private final TuxInnerConnection connection;
    private DomainStatus status = DomainStatus.CLOSED;
    private DomainAddress current;
    private boolean newer;
    private boolean stopped;

    public DomainStatusHandler(TuxedoRemoteDomain remote, String localName, int min, int max, int compressThreshold,
                               int inLogging, int inLoggingStart, int inLoggingEnd,
                               int outLogging, int outLoggingStart, int outLoggingEnd)
    {
        this.remote = remote;
        this.connection = new TuxInnerConnection(remote, localName, min, max, compressThreshold,
                                                 inLogging, inLoggingStart, inLoggingEnd,
                                                 outLogging, outLoggingStart, outLoggingEnd);
    }

    public synchronized int getStatus()
    {
        return status.value();
    }

    public synchronized String getStatusString()
    {
        return status.name();
    }

    /**
     * Connecting again ends a shutdown.
     */
    public synchronized void changeStatus(DomainStatus status)
    {
        stopped = stopped && status != DomainStatus.CONNECTING;
        this.status = status;
        notifyAll();
    }

    /**
     * Starts connecting a closed domain; false when it is already connecting or connected.
     */
    public synchronized boolean connecting()
    {
        if (status != DomainStatus.CLOSED) {
            return false;
        }
        changeStatus(DomainStatus.CONNECTING);
        return true;
    }

    /**
     * Closes a connected link; false when it was not connected.
     */
    public synchronized boolean closed()
    {
        if (status != DomainStatus.CONNECTED) {
            return false;
        }
        connection.close();
        current = null;
        changeStatus(DomainStatus.CLOSED);
        return true;
    }

    /**
     * A connected domain takes a new link only from its main address when it runs on a mirror;
     * a domain that was shut down takes none.
     */
    public synchronized boolean connected(DomainAddress address)
    {
        return !stopped && (status != DomainStatus.CONNECTED
            || (address.isMainAddress() && current != null && !current.isMainAddress()));
    }

    public synchronized TuxInnerConnection acquireConnection(long timeout)
    {
        WebtTimer timer = new WebtTimer(timeout);
        while (status != DomainStatus.CONNECTED && timer.remaining() > 0) {
            try {
                wait(timer.remaining());
            } catch (InterruptedException e) {
                break;
            }
            timer.elapsed();
        }
        if (status != DomainStatus.CONNECTED) {
            throw new WebtException(28, remote.getDomainName() + " is not connected");
        }
        return connection;
    }

    public synchronized Object getCurrentAddress()
    {
        return current;
    }

    /**
     * Leaves the mirror link so that the main address can take over.
     */
    public synchronized void failback()
    {
        connection.close();
        current = null;
        changeStatus(DomainStatus.CONNECTING);
    }

    public TuxInnerConnection peekConnection()
    {
        return connection;
    }

    /**
     * The link is up: outbound transactions left from an earlier link are recovered.
     */
    public void success(DomainAddress address)
    {
        synchronized (this) {
            current = address;
            changeStatus(DomainStatus.CONNECTED);
        }
        TuxedoXid[] xids = remote.getActiveOutboundJxids();
        for (int i = 0; i < xids.length; i++) {
            remote.outboundRecover(xids[i]);
        }
    }

    public void failed(DomainAddress address)
    {
        remote.schedule(address, false, false);
    }

    public synchronized void shutdown()
    {
        connection.close();
        current = null;
        changeStatus(DomainStatus.CLOSED);
        stopped = true;
    }

    public TuxInnerConnection getInnerConnection()
    {
        return connection;
    }

    public synchronized boolean isNewer()
    {
        return newer;
    }

    public synchronized void setNewer(boolean newer)
    {
        this.newer = newer;
    }
}
