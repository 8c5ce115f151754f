/*
 * Sends a completion control message carrying the xid through a connection of the remote domain
 * and checks that a done message comes back. Only then does the domain forget the branch and count
 * the commit or rollback. Send and reply failures are turned into XAException codes.
 */
package tmax.jtc.jeus;

import javax.transaction.xa.XAException;

import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.webt.WebtException;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtTimer;

/**
 * Completes an outbound transaction branch at a remote domain: commit (9) or rollback (12), then
 * done (10) is awaited within the transaction timeout.
 */
public class TuxXAResource
{
    private final TuxedoRemoteDomain remote;

    public TuxXAResource(TuxedoRemoteDomain remote)
    {
        this.remote = remote;
    }

    public void commit(TuxedoXid xid, boolean onePhase) throws XAException
    {
        complete(9, xid);
        // Reached only when complete returns normally, so failed completions are not counted.
        remote.incrementCommitCount();
    }

    public void rollback(TuxedoXid xid) throws XAException
    {
        complete(12, xid);
        remote.incrementRollbackCount();
    }

    private void complete(int messageType, TuxedoXid xid) throws XAException
    {
        TuxBuffer request = new TuxControlBuffer(messageType, 0);
        request.getHeader().setXid(xid);
        TuxBuffer reply;
        try {
            // The default transaction timeout, in seconds, becomes a millisecond budget shared by
            // acquiring the connection and the call; for example, 30 gives 30000 ms.
            WebtTimer timer = new WebtTimer(remote.getDefaultTxTimeout() * 1000L);
            reply = remote.acquireConnection(timer.remaining()).call(request, timer);
        } catch (WebtException e) {
            XAException xae = new XAException(XAException.XAER_RMFAIL);
            xae.initCause(e);
            throw xae;
        }
        if (reply.getHeader().getMessageType() != 10) {
            // A control message in reply gives XAER_RMFAIL; any other message that is not done
            // gives XAER_RMERR.
            throw new XAException(reply instanceof TuxControlBuffer ? XAException.XAER_RMFAIL : XAException.XAER_RMERR);
        }
        remote.completed(xid);
    }
}
