/*
 * Routes buffers arriving from one remote domain by message type. Replies to calls made from this
 * side are matched by Key to call descriptors held in a Hashtable. Requests and transaction
 * messages from the peer run as InboundWork on the local domain's work pool, and their answers go
 * back through the transceiver. A caller registers a descriptor with expectMessage, then blocks in
 * get(call, remain). Unmatched replies of types 2, 3, 5 or 6 go to a blocking queue that get(long)
 * drains while waiting on this object's monitor, and shutdown and checkTimeout empty the
 * descriptor table.
 */
package tmax.jtc.io.queue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import tmax.common.util.logging.Journal;
import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxedoLocalDomain;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.jtc.io.Key;
import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxTransceiver;
import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.engine.XATerminator;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

public final class TuxQueue {
    /**
     * Pending call descriptors keyed by their Key; Hashtable methods are synchronized, so the
     * receiving thread, waiting callers and checkTimeout can put and remove entries concurrently.
     */
    private final Hashtable table;
    /**
     * Unmatched replies awaiting get(long); handleOutboundMessage adds to it and notifies under
     * this object's monitor, the same monitor get(long) waits on.
     */
    private final Queue rcvdatas;
    private TuxedoLocalDomain local;
    private String localDomainName;
    private TuxedoRemoteDomain remote;
    private TuxTransceiver transceiver;

    boolean direction;
    /**
     * Set from index by the four-argument constructor; the two-argument constructor leaves it at
     * -1.
     */
    int convid;
    int subseqno = -1;
    private Journal logger;

    /**
     * Creates a queue for a remote domain with no conversation id.
     */
    public TuxQueue(TuxedoRemoteDomain domain, TuxTransceiver transceiver) {
        this.remote = domain;
        this.transceiver = transceiver;
        this.local = domain.getLocalDomain();
        this.localDomainName = this.local.getDomainName();
        this.logger = WebtLogger.getLogger("$JTCLOG$");
        this.table = new Hashtable(23);
        this.rcvdatas = new LinkedBlockingQueue();
        this.convid = -1;
    }

    public TuxQueue(int index, TuxedoRemoteDomain domain, TuxTransceiver transceiver, boolean direc) {
        this.remote = domain;
        this.transceiver = transceiver;
        this.local = domain.getLocalDomain();
        this.localDomainName = this.local.getDomainName();
        this.logger = WebtLogger.getLogger("$JTCLOG$");
        this.table = new Hashtable(23);
        this.convid = index;
        this.rcvdatas = new LinkedBlockingQueue();
    }

    /**
     * Post-increment returns the value before advancing it, so on a new queue the first call
     * returns -1, the next 0, then 1.
     */
    public int getSubseqNo() {
        return this.subseqno++;
    }

    public TuxCallDescripter expectMessage(TuxBuffer buf) {
        return this.expectMessage(buf, null, -1, null);
    }

    /**
     * Registers a call descriptor that waits for the reply to the given buffer.
     */
    public TuxCallDescripter expectMessage(TuxBuffer buf,
                                           TuxAsyncMsgListener listener, long timeout, String domainName) {
        // The descriptor is built from the request header and the request's field table;
        // handleOutboundMessage later puts that field table on an FML16 or FML32 reply.
        TuxCallDescripter call = new TuxCallDescripter(
                buf.getHeader(), buf.getFieldTable(), listener, timeout, domainName);

        if( logger.isLoggable(WebtLogger.DEBUG) )
            logger.debug(MessageUtil.getText(remote.getDomainName(),
                    1905, call.getKey()));

        // Registering before the request goes out matters, because handleOutboundMessage only
        // finds descriptors already in the table; a reply with no descriptor is queued, ignored or
        // only logged instead of reaching this caller.
        table.put(call.getKey(), call);
        return call;
    }

    /**
     * Dispatches a received buffer by its message type.
     */
    public void enqueue(TuxBuffer buffer) {
        if( logger.isLoggable(WebtLogger.DEBUG) )
            logger.debug(MessageUtil.getText(remote.getDomainName(),
                    1902, buffer.getHeader()));

        // Types 1 and 7 take the inbound path and the reply-like types the outbound path, while 9
        // and 12 depend on which side tracks the transaction id.
        final int opcode = buffer.getHeader().getMessageType();
        switch (opcode) {
            case 1:
            case 7:
                this.handleInboundMessage(buffer);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 10:
            case 15:
                handleOutboundMessage(buffer, opcode);
                return;
            case 9:
            case 12:
                TuxHeader header = buffer.getHeader();
                TuxedoXid jxid = header.getXid();
                // The inbound check comes first, so an xid that remote tracks on both sides is
                // handled inbound.
                if ( remote.checkActiveInboundJxid(jxid)) {
                    handleInboundMessage(buffer);
                    return;
                } else if( remote.checkActiveOutboundJxid(jxid) ) {
                    handleOutboundMessage(buffer, opcode);
                    return;
                } else {
                    // When neither side tracks the xid, the received buffer itself becomes type 10
                    // and is sent straight back, with no XA call and no descriptor lookup.
                    buffer.getHeader().setMessageType(10);
                    this.transceiver.sendOnly(buffer);
                    if( logger.isLoggable(WebtLogger.DEBUG) )
                        logger.debug("[TuxQueue/enqueue] message return to only done : " +
                                header);
                }
                break;
            case 14: {
                TuxHeader rcvheader = buffer.getHeader();
                // Type 14 is answered on this thread with a new type 15 control buffer whose
                // sequence number echoes the sender's svciCd, as InboundWork.run does for service
                // replies.
                buffer = new TuxControlBuffer(15, 0);
                TuxHeader newheader = buffer.getHeader();
                newheader.setSequenceNumber(rcvheader.getSvciCd());
                newheader.setDomain(localDomainName);
                this.transceiver.sendOnly(buffer);
            }
            break;
            default:
                // Any other type is dropped, and nothing is sent back.
                if( logger.isLoggable(WebtLogger.DEBUG) )
                    logger.debug("[TuxQueue/enqueue2] message discard : " +
                            buffer.getHeader());
                break;
        }
    }

    /**
     * Runs an inbound request on the work pool; if the pool refuses it, requests
     * run on the calling thread and other messages are handed to executeWork.
     */
    private void handleInboundMessage(TuxBuffer input) {
        if( logger.isLoggable(WebtLogger.DEBUG) )
            logger.debug(MessageUtil.getText(remote.getDomainName(),
                    1903, input));

        Runnable work = new InboundWork(input);
        try {
            // When the pool refuses, a type 1 request runs on the calling thread, so enqueue does
            // not return until the service reply has been sent.
            if( !local.executeWorkPool(work) ) {
                if( input.getHeader().getMessageType() == 1 )
                    work.run();
                else
                    local.executeWork(work);
            }
        } catch (InterruptedException e) {
            // If interrupted during the hand-off, the message is logged and dropped, and no reply
            // is sent.
            logger.info(MessageUtil.getText(remote.getDomainName(),
                    1953, input), e);
        }
    }

    /**
     * Hands a reply to the waiting call descriptor, or handles it here when
     * nobody waits for it.
     * @param buf     received buffer
     * @param opcode  message type of the buffer
     */
    private void handleOutboundMessage(TuxBuffer buf, final int opcode) {
        TuxHeader header = buf.getHeader();

        Key key = new Key(header);
        if( logger.isLoggable(WebtLogger.DEBUG) )
            logger.debug(MessageUtil.getText(remote.getDomainName(),
                    1904, key));

        TuxCallDescripter cd = (TuxCallDescripter) table.remove(key);

        // On a miss with a key that is not a common type, the lookup is retried with the type
        // flipped; flipping it back keeps key as received for the log message in the default
        // branch below.
        if (cd == null && !key.isCommonType()) {
            key.flipType();
            cd = (TuxCallDescripter) table.remove(key);
            key.flipType();
        }

        if (cd == null) {
            TuxedoXid jxid = header.getXid();
            switch (opcode) {
                case 2:
                case 3:
                case 5:
                case 6:
                    // replies without a waiting descriptor go to the receive queue
                    synchronized (this) {
                        // The add and notifyAll run under the same monitor get(long) holds between
                        // its poll and its wait, so a waiter cannot miss this notify.
                        rcvdatas.add(buf);
                        this.notifyAll();
                    }
                    break;
                case 8:
                    if( logger.isLoggable(WebtLogger.DEBUG) )
                        logger.debug("------ ready for not active jxid ignore. jeus will decision" +
                                jxid.toString());
                    break;
                case 9:
                case 12:
                    try {
                        // Records the undecided xid with remote together with its message type; an
                        // XAException here is only logged at debug level.
                        remote.registerXid( jxid , opcode) ;
                    } catch( XAException e ) {
                        logger.debug("outbounds xid mapper file save fail" , e) ;
                    }
                    if( logger.isLoggable(WebtLogger.DEBUG) )
                        logger.debug("*** NOT WAITED TX-DECISION-MESSAGE.. " +
                                "ignore. jeus will decision" + jxid.toString());

                    break;
                default:
                    if( logger.isLoggable(WebtLogger.INFO) )
                        logger.log(MessageUtil.getText(localDomainName,
                                1901, key.toString()));
                    //ignore - pass to caller will decided intended operation.
            }
        } else {
            int bufType = buf.getBufferType();
            // For FML16 and FML32 buffers the reply gets the field table captured from the request
            // buffer in expectMessage.
            if( bufType == TuxBuffer.FML16 ||
                    bufType == TuxBuffer.FML32 ) {
                TuxFieldTable table = cd.getTable();
                if (table != null)
                    buf.setFieldTable(table);
            }
            // The descriptor was already removed from the table above, so the reply is delivered
            // once, to the thread blocked on this descriptor.
            cd.arrived(buf);
        }
    }

    /**
     * Waits for the reply of the given call and removes its descriptor afterwards.
     * A null call yields a failure buffer.
     * @param call  call descriptor to wait on
     * @param remain  time to wait
     */
    public TuxBuffer get(TuxCallDescripter call, long remain) {
        // A null call gets control buffer (3, 2) at once, without waiting.
        if( call == null )
            return new TuxControlBuffer(3, 2);

        WebtTimer timer = new WebtTimer(remain);
        try {
            // The finally removes the descriptor whether the reply came, the wait was interrupted
            // or the timer ran out, so a late reply for this key is treated as unmatched in
            // handleOutboundMessage.
            return call.waitReply(timer);
        } catch (InterruptedException e) {
            return new TuxControlBuffer(3, 15);
        } finally {
            table.remove(call.getKey());
        }
    }

    /**
     * Takes the next buffer from the receive queue, waiting up to the given time.
     */
    public synchronized TuxBuffer get(long remain) {
        WebtTimer timer = new WebtTimer(remain);
        try {
            TuxBuffer rcvData;

            // wait until data arrives or the timer runs out
            while( (rcvData = (TuxBuffer)rcvdatas.poll()) == null &&
                    timer.remaining() > 0 ) {
                // wait releases this object's monitor so handleOutboundMessage can add; after each
                // wake-up the loop polls again, and waits again while timer.remaining() is still
                // positive.
                this.wait(timer.remaining());
                timer.elapsed();
            }
            WebtLogger.getDefaultLogger().dev("exit wait reply");
            // A buffer found by the last poll is returned even if the timer had run out; only an
            // empty queue yields control buffer (3, 13).
            return ((rcvData != null) ? rcvData : new TuxControlBuffer(3,
                    13));

        } catch (InterruptedException e) {
            return new TuxControlBuffer(3, 15);
        }
    }

    /**
     * Fails every pending call and clears the table.
     */
    public void shutdown() {
        // Holding the Hashtable's own lock keeps other threads' puts and removes out while
        // iterating; each pending caller receives a (3, 13) buffer, the same one get(long) returns
        // when its timer runs out.
        synchronized (table) {
            Iterator it = table.values().iterator();
            TuxCallDescripter cd;
            while (it.hasNext()) {
                cd = (TuxCallDescripter) it.next();
                cd.arrived(new TuxControlBuffer(3,13));
                it.remove();
            }
        }
        table.clear();
        logger.dev("TuxQueue shutdown success!!");
    }

    /**
     * Processes an inbound request or transaction message and sends the reply.
     */
    private class InboundWork implements Runnable {
        private TuxBuffer request;
        private XATerminator xaResource;

        private InboundWork(TuxBuffer request) {
            this.request = request;
            // Each InboundWork gets its own XATerminator for the local domain, used for every XA
            // call made while serving this one message.
            this.xaResource = new XATerminator(localDomainName);
        }

        public void run() {
            TuxHeader input = this.request.getHeader();
            TuxBuffer result = service(this.request);

            TuxHeader output = result.getHeader();
            // Set after service returns, so it covers every buffer service can return, including
            // the request buffer reused on XA failure.
            output.setSequenceNumber(input.getSvciCd());
            output.setDomain(localDomainName);
            output.setMetaType(1);
            if( logger.isLoggable(WebtLogger.DEBUG) )
                logger.debug("[Executable/run] send service reply : " + result.toString());

            transceiver.sendOnly(result);
        }

        /**
         * Returns the buffer to send back: the service reply for type 1, and a control buffer from
         * returnXAResult for types 7, 9 and 12; any other type throws WebtException, which run
         * does not catch.
         */
        private TuxBuffer service(TuxBuffer request) {
            TuxHeader reqHeader = request.getHeader();
            final int msgtype = reqHeader.getMessageType();
            final TuxedoXid xid = reqHeader.getXid();


            if( logger.isLoggable(WebtLogger.DEBUG) )
                logger.debug("[Executable/service] request msgType : " + Tux.msg[msgtype]);

            switch( msgtype ) {
                case 1:
                    //TPTRAN을 체크한다.
                    if( reqHeader.isUseTx() ) {
                        //xid를 받았고, 트랜젝션을 시작한다.
                        int xaResult = xaResource.xaStart(xid);
                        // On an XA start failure the request buffer itself becomes the answer, as
                        // type 3 with diag code 14, and the service is never called.
                        if( xaResult != XAResource.XA_OK ) {
                            request.getHeader().setMessageType(3);
                            request.getHeader().setDiagCode(14);
                            return request;
                        } else {
                            try {
                                // Records the xid with remote as inbound with state 0 and type 12;
                                // if this throws, the answer is the same as for a failed start.
                                remote.inboundXidAdd(xid, 0, 12);
                            } catch( XAException e ) {
                                logger.info("fail inbound add " + e);
                                request.getHeader().setMessageType(3);
                                request.getHeader().setDiagCode(14);
                                return request;
                            }
                        }
                    }
                    String svcname = request.getHeader().getServiceName();
                    if( WebtProperties.LOG_SVCINFO ) {
                        logger.info("inbound service name : " + svcname);
                        if( reqHeader.isUseTx() )
                            logger.info("inbound xid :" + xid.toString());
                    }
                    TuxBuffer reply = this.doService(svcname);
                    if( WebtProperties.JTC_TEST_RECOVER ) {
                        logger.dev("xid:" + xid.toString() + ",data:" + request.toString());
                    }
                    if( reqHeader.isUseTx() ) {
                        // xaEnd runs even when the service failed, and an end failure replaces the
                        // service reply with the type 3, diag 14 request buffer.
                        int xaResult = xaResource.xaEnd(xid);
                        if( xaResult != XAResource.XA_OK ) {
                            request.getHeader().setMessageType(3);
                            request.getHeader().setDiagCode(14);
                            return request;
                        }
                    }
                    // doService sets type 2 only on success, so the call count goes under 1 for a
                    // success and under 2 for any other reply.
                    if( reply.getHeader().getMessageType() == 2 ) {
                        TuxedoManager.getManager().
                                addCallCount(localDomainName, svcname, 1);
                    } else {
                        TuxedoManager.getManager().
                                addCallCount(localDomainName, svcname, 2);
                    }
                    return reply;
                case 7:
                    // A read-only or OK vote is recorded with type 8 and any other result with
                    // type 12; if recording a read-only or OK vote throws, the exception's
                    // errorCode replaces the vote, so the reply reports failure.
                    int xaResult = xaResource.xaPrepare(xid);

                    if( xaResult == XAResource.XA_RDONLY ) {
                        try {
                            remote.inboundXidAdd(xid, XAResource.XA_RDONLY, 8);
                        } catch(XAException e) {
                            logger.info("fail inbound add XA_RDONLY " + e);
                            xaResult = e.errorCode;
                        }
                    } else if( xaResult == XAResource.XA_OK ) {
                        try {
                            remote.inboundXidAdd(xid, xaResult, 8);
                        } catch( XAException e ) {
                            e.printStackTrace();
                            xaResult = e.errorCode;
                        }

                    } else {
                        try {
                            remote.inboundXidAdd(xid, xaResult, 12);
                        } catch( XAException e ) {
                            e.printStackTrace();
                        }
                    }

                    TuxedoManager.getManager().addPrepare(localDomainName);
                    return returnXAResult(reqHeader, 8, xaResult);
                case 9:
                    int xaResult2;
                    logger.dev("TPCOMMIT inbound check : "+ remote.inboundXidGet(xid));
                    // A transaction recorded as read-only at prepare has no commit to run, so the
                    // commit is skipped and counted as XA_OK.
                    if( remote.inboundXidGet(xid) != XAResource.XA_RDONLY ) {
                        xaResult2 = xaResource.xaCommit(xid, false); //Non-OnePhase
                    } else {
                        xaResult2 = XAResource.XA_OK;
                    }

                    // The record is dropped on success and on XAER_NOTA, where the resource no
                    // longer knows the xid; any other failure keeps it.
                    if( (xaResult2 == XAResource.XA_OK) ||
                            (xaResult2 == XAException.XAER_NOTA) ) {
                        remote.inboundXidRemove(xid);
                    }

                    TuxedoManager.getManager().addCommit(remote.getLocalDomainName());
                    return returnXAResult(reqHeader, 10, xaResult2);
                case 12:
                    int xaResult3;
                    if( remote.inboundXidGet(xid) != XAResource.XA_RDONLY ) {
                        xaResult3 = xaResource.xaRollback(xid);
                        // Only XA_OK and XAER_NOTA drop the record; any other rollback result
                        // keeps it, and returnXAResult reports it as type 3.
                        if( xaResult3 == XAResource.XA_OK ) {
                            remote.inboundXidRemove(xid);
                        }

                        if( xaResult3 == XAException.XAER_NOTA ) {
                            logger.info("already rollback or commit. " +
                                    "check transaction : " + xid);
                            remote.inboundXidRemove(xid);
                        }
                    } else {
                        // A read-only transaction has nothing to roll back, so its record is
                        // dropped and XA_OK is reported without calling xaRollback.
                        logger.info("Can't rollback this transaction. " +
                                "already is prepared[XA_RDONLY] : " + xid);
                        remote.inboundXidRemove(xid);
                        xaResult3 = XAResource.XA_OK;
                    }

                    TuxedoManager.getManager().addRollback(localDomainName);
                    return returnXAResult(reqHeader, 10, xaResult3);
                default:
                    throw new WebtException(10, " invalid msg type : " + msgtype);
            }
        }

        /**
         * Maps an XA result onto the reply type. For example, a prepare (messageType 8) that
         * returns XAER_NOTA (-4) yields type 12 with info 96, while a commit (messageType 10) that
         * returns XAER_NOTA keeps type 10. XA_OK (0) and XA_RDONLY (3) keep the requested type.
         */
        private TuxBuffer returnXAResult( final TuxHeader reqHeader,
                                          final int messageType, final int xaResult) {
            TuxBuffer reply = new TuxControlBuffer(reqHeader);
            TuxHeader header = reply.getHeader();

            logger.dev("xa result [" + xaResult + "]");

            header.setDomain(localDomainName);
            if( (xaResult == XAResource.XA_OK) ||
                    (xaResult == XAResource.XA_RDONLY) ) {
                header.setMessageType(messageType);
            } else if( xaResult == XAException.XAER_NOTA ) {
                logger.info("can't find transaction");
                if( messageType == 8 ) {
                    header.setInfo(96);
                    header.setMessageType(12);
                } else {
                    header.setMessageType(messageType);
                }
            } else {
                if( messageType == 8 ) {
                    header.setInfo(96);
                    header.setMessageType(12);
                } else {
                    header.setMessageType(3);
                }
            }
            // The raw XA result travels back in the svci flags whatever type was chosen, so the
            // peer sees the exact code.
            header.setSvciFlags(xaResult);
            return reply;
        }

        /**
         * Looks up the service for this request and calls destroy in finally once the lookup
         * returned an object, whether the service returned or threw.
         */
        private TuxBuffer doService(String serviceName) {
            JtmaxService service = null;
            try {
                service = local.getService(serviceName);
                TuxBuffer result =
                        (TuxBuffer) service.service(this.request);
                // Whatever type the service left on its result, a normal return is sent as type 2.
                result.getHeader().setMessageType(2); //forced setting.
                return result;
            } catch( TuxServiceException e ) {
                if( logger.isLoggable(WebtLogger.DEBUG) )
                    logger.debug(MessageUtil.getText(remote.getDomainName(),
                            1950, serviceName), e);

                // Without a receive buffer the answer is control buffer (3, urcode); with one,
                // that buffer is sent as type 3 carrying urcode as its diag code.
                if( e.getReceiveBuffer() == null ) {
                    return new TuxControlBuffer(3, e.getUrcode());
                } else {
                    TuxBuffer result = e.getReceiveBuffer();
                    result.getHeader().setMessageType(3);
                    result.getHeader().setDiagCode(e.getUrcode());
                    return result;
                }
            } catch(Throwable t) {
                // Any other throwable, including a NullPointerException when the lookup returns
                // null, is answered with control buffer (3, 0).
                logger.info(MessageUtil.getText(remote.getDomainName(),
                        1951, serviceName), t);
                return new TuxControlBuffer(3, 0);
            } finally{
                if( service != null ) {
                    try {
                        service.destroy();
                    } catch( Exception e ) {
                        logger.info(MessageUtil.getText(remote.getDomainName(),
                                1952, serviceName), e);
                    }
                }
            }
        }
    }

    /**
     * Removes call descriptors that have timed out.
     */
    public void checkTimeout() {
        // Enumerations from Hashtable.elements() are not fail-fast, so removing entries while
        // enumerating does not throw; unlike shutdown, the removed descriptor is not handed any
        // buffer.
        Enumeration e = table.elements();
        while (e.hasMoreElements()) {
            TuxCallDescripter cd = (TuxCallDescripter) e.nextElement();
            if (cd.isTimeout())
                this.table.remove(cd.getKey());
        }

    }
}
