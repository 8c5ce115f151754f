/*
 * Manages one remote domain's link, swapping sessions in and out while keeping call statistics
 * across them. prepareSession exchanges session-start messages on a new socket, installs a Session
 * under the object lock and starts its reader thread. call and inboundRecoverSend take the
 * installed session, stamp a fresh descriptor and write through its transceiver; call then blocks
 * on the session's queue for the reply. The session field, the descriptor counter and the
 * statistics are all guarded by this object's monitor. The reader thread also takes that monitor
 * when it ends, so only the session still installed reports the link as closed to the remote
 * domain.
 */
package tmax.jtc.io;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.queue.TuxQueue;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtTimer;

/**
 * The link of a remote domain. It lives as long as the domain and runs one session at a time:
 * a socket whose messages a reader thread hands to the session's queue. The counters outlive
 * the sessions.
 */
public class TuxInnerConnection
{
    private final TuxedoRemoteDomain remote;
    private final String localName;
    /**
     * Stored only to be reported by getThreadMin and getThreadMax; nothing else here reads min or
     * max.
     */
    private final int min;
    private final int max;
    private final int compressThreshold;
    /**
     * Passed unchanged to each session's TuxInputStream.
     */
    private final int inLogging, inLoggingStart, inLoggingEnd;
    /**
     * Passed unchanged to each session's TuxTransceiver.
     */
    private final int outLogging, outLoggingStart, outLoggingEnd;
    private final Journal logger = WebtLogger.getLogger("$JTCLOG$");

    /**
     * The installed session, or null; replaced by prepareSession and cleared by close or by the
     * reader thread when its own link ends, always under this object's lock.
     */
    private Session session;
    /**
     * Last descriptor handed out, shared by call and inboundRecoverSend so that each new message
     * takes the next value.
     */
    private int nextCd;
    private int callCount;
    private int replyCount;
    /**
     * Requests sent by call that have not yet returned a reply or failed.
     */
    private int running;
    /**
     * Service name to the number of type-1 requests sent; handed out only as a copy through
     * getSvcStat.
     */
    private final HashMap svcStat = new HashMap();

    public TuxInnerConnection(TuxedoRemoteDomain remote, String localName, int min, int max, int compressThreshold,
                              int inLogging, int inLoggingStart, int inLoggingEnd,
                              int outLogging, int outLoggingStart, int outLoggingEnd)
    {
        this.remote = remote;
        this.localName = localName;
        this.min = min;
        this.max = max;
        this.compressThreshold = compressThreshold;
        this.inLogging = inLogging;
        this.inLoggingStart = inLoggingStart;
        this.inLoggingEnd = inLoggingEnd;
        this.outLogging = outLogging;
        this.outLoggingStart = outLoggingStart;
        this.outLoggingEnd = outLoggingEnd;
    }

    /**
     * Reader thread of one socket: each message it reads goes to this session's queue, where call
     * waits for replies; as a daemon it does not keep the JVM alive.
     */
    private class Session extends Thread
    {
        final Socket socket;
        final TuxInputStream input;
        final TuxTransceiver transceiver;
        final TuxQueue queue;

        Session(Socket socket, TuxInputStream input, TuxTransceiver transceiver)
        {
            super(remote.getDomainName() + "-Reader");
            setDaemon(true);
            this.socket = socket;
            this.input = input;
            this.transceiver = transceiver;
            // The queue belongs to this session alone, so a new session starts with a queue of its
            // own.
            this.queue = new TuxQueue(remote, transceiver);
        }

        public void run()
        {
            try {
                TuxBuffer buffer;
                while ((buffer = input.read()) != null) {
                    try {
                        // A RuntimeException while handling one message is logged and the loop
                        // goes on, so a single bad message does not end the link.
                        queue.enqueue(buffer);
                    } catch (RuntimeException e) {
                        logger.info("fail to handle " + buffer.getHeader(), e);
                    }
                }
            } catch (IOException e) {
                // An IOException ends the loop just like a clean end of stream; a local close of
                // the socket also ends up here, so it is logged only at debug level.
                if (logger.isLoggable(WebtLogger.DEBUG)) {
                    logger.debug(remote.getDomainName() + " link read ends", e);
                }
            }
            queue.shutdown();
            boolean current;
            // If prepareSession or close has already replaced or cleared session, this thread is
            // stale and must neither clear the new session nor report the link closed.
            synchronized (TuxInnerConnection.this) {
                current = session == this;
                if (current) {
                    session = null;
                }
            }
            closeSocket(socket);
            // Only the session still installed when its link ended tells the remote domain; a
            // replaced or locally closed one ends quietly.
            if (current) {
                logger.info(remote.getDomainName() + " link is closed by the peer");
                remote.closed();
            }
        }
    }

    /**
     * Starts a session on the socket. Both sides send a session start carrying their local domain
     * name; the dialing side waits for the acceptor's answer.
     */
    public void prepareSession(Socket socket, boolean isAccepted, TuxBuffer startBuffer)
    {
        // Any failure from here on closes the socket before rethrowing, so a refused handshake
        // leaves no open socket behind.
        try {
            TuxTransceiver transceiver = new TuxTransceiver(socket.getOutputStream(), compressThreshold,
                                                            outLogging, outLoggingStart, outLoggingEnd);
            TuxInputStream input = new TuxInputStream(localName, socket.getInputStream(),
                                                      inLogging, inLoggingStart, inLoggingEnd);
            // When isAccepted is true, startBuffer is the peer's start that the caller has already
            // read, and here it only supplies the peer's domain name for the log.
            TuxBuffer start = new TuxControlBuffer(Tux.SESSION_START, 0);
            start.getHeader().setDomain(localName);
            transceiver.sendOnly(start);
            // Only the dialing side reads the answer; an end of stream or any other message type
            // refuses the session and ends as WebtException 28 through the IOException handler.
            if (!isAccepted) {
                startBuffer = input.read();
                if (startBuffer == null || startBuffer.getHeader().getMessageType() != Tux.SESSION_START) {
                    throw new IOException("session is refused by " + remote.getDomainName());
                }
            }
            // Zero turns off the read timeout, so whatever timeout applied during the handshake,
            // the reader thread now blocks until a message arrives or the link ends.
            socket.setSoTimeout(0);
            Session started = new Session(socket, input, transceiver);
            // close and the assignment share one locked block, so the old reader, which checks
            // session under the same lock, sees itself replaced and does not report the link
            // closed.
            synchronized (this) {
                close();
                session = started;
            }
            // Started only after the session is installed, so call can already reach it by the
            // time the reader runs.
            started.start();
            logger.info(localName + " session with " + startBuffer.getHeader().getDomain() + " is started on " + socket);
        } catch (IOException e) {
            closeSocket(socket);
            throw new WebtException(28, "fail to start a session with " + remote.getDomainName(), e);
        } catch (WebtException e) {
            // A WebtException, such as error 28 from sendOnly, is passed on unchanged once the
            // socket is closed.
            closeSocket(socket);
            throw e;
        }
    }

    /**
     * Throws WebtException 28 when no session is installed; callers keep this snapshot, so a
     * session swapped in later does not affect a call already under way.
     */
    private synchronized Session current()
    {
        if (session == null) {
            throw new WebtException(28, remote.getDomainName() + " is not connected");
        }
        return session;
    }

    /**
     * Sends a request and waits for its reply until the timer runs out; the call descriptor and
     * the sequence number are set equal, so that the reply finds its call.
     */
    public TuxBuffer call(TuxBuffer request, WebtTimer timer)
    {
        // Fetched before any counter changes, so a disconnected link fails with error 28 and
        // leaves the statistics untouched.
        Session current = current();
        TuxHeader header = request.getHeader();
        boolean isCall = header.getMessageType() == 1;
        // Descriptor and counters change under one lock; with nextCd at 41 the request gets
        // descriptor and sequence number 42, and a second type-1 request to the same service
        // raises its svcStat entry from 1 to 2.
        synchronized (this) {
            int cd = ++nextCd;
            header.setSvciCd(cd);
            header.setSequenceNumber(cd);
            running++;
            if (isCall) {
                callCount++;
                Integer count = (Integer) svcStat.get(header.getServiceName());
                svcStat.put(header.getServiceName(), Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            }
        }
        header.setDomain(localName);
        header.setMetaType(0);
        try {
            // The reply slot is registered before the request is written, so a reply that the
            // reader thread picks up at once still finds its call.
            TuxCallDescripter call = current.queue.expectMessage(request);
            current.transceiver.sendOnly(request);
            TuxBuffer reply = current.queue.get(call, timer.elapsed());
            // Only a reply to a type-1 request that is not a control message counts; a control
            // message in answer leaves replyCount as it is.
            if (isCall && !(reply instanceof TuxControlBuffer)) {
                synchronized (this) {
                    replyCount++;
                }
            }
            return reply;
        } finally {
            // running drops whether the reply came, the wait ran out or the send failed, so it
            // counts only requests still in flight.
            synchronized (this) {
                running--;
            }
        }
    }

    /**
     * Sends the stored state of an inbound transaction again: a message of type stateIndex
     * carrying the xid, with the value in the svci flags.
     */
    public void inboundRecoverSend(TuxedoXid xid, int formatId, int stateIndex)
    {
        TuxBuffer message = new TuxControlBuffer(stateIndex, 0);
        TuxHeader header = message.getHeader();
        header.setXid(xid);
        header.setSvciFlags(formatId);
        header.setDomain(localName);
        // nextCd is read back inside the same lock, so the descriptor and the sequence number
        // match even while call runs on other threads.
        synchronized (this) {
            header.setSvciCd(++nextCd);
            header.setSequenceNumber(nextCd);
        }
        // Throws WebtException 28 when no session is installed; unlike call, this touches none of
        // the counters and waits for no answer.
        current().transceiver.sendOnly(message);
    }

    public synchronized void close()
    {
        // Closing the socket ends the reader thread's read; since session is already null by the
        // time that thread checks it, the thread does not report the link closed.
        if (session != null) {
            closeSocket(session.socket);
            session = null;
        }
    }

    /**
     * Errors on close are ignored, so cleanup paths can call this without a try of their own.
     */
    private static void closeSocket(Socket socket)
    {
        try {
            socket.close();
        } catch (IOException e) {}
    }

    public synchronized int getRunningRequest() { return running; }
    public synchronized int getCallCount() { return callCount; }
    public synchronized int getReplyCount() { return replyCount; }
    /**
     * The copy is taken under the lock, so callers may iterate over it while calls keep updating
     * the counts.
     */
    public synchronized HashMap getSvcStat() { return new HashMap(svcStat); }
    public int getThreadMin() { return min; }
    public int getThreadMax() { return max; }
}
