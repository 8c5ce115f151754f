/*
 * Manages one remote domain's connection life cycle and its distributed-transaction bookkeeping.
 * scheduleAll and schedule queue timer tasks through the manager, one per configured address. Each
 * task dials the address or takes over a socket handed in by reserveAcceptedSocket, then goes
 * through connected() and establish(), and ends with recoverInbound replaying inbound transaction
 * states. Outbound xids live in one RemoteXidMapper and inbound xids in another. Outstanding
 * outbound xids are rolled back on shutdown() and before failing back to the main address.
 * lockConnect serialises connector tasks with the accepted-socket handoff, while the object
 * monitor guards outbound waits and notifications.
 */
package tmax.jtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.XAException;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxInnerConnection;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtc.remotexidmapper.RemoteXidMapper;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

public class TuxedoRemoteDomain extends TuxedoDomain
{
    /**
     * Shared manager that supplies default timeouts, backup-domain lookup, the timer used for
     * connector tasks and cross-domain outbound completion and recovery.
     */
    private TuxedoManager          manager;
  
    /**
     * Holds status, current address and connection; every status check and connection acquisition
     * in this class goes through it.
     */
    private DomainStatusHandler    handler;
    /**
     * Outbound xids map to a decision value, inbound xids to an xaResult and state. If a mapper's
     * constructor throws IOException the error is only logged and the field stays null.
     */
    private RemoteXidMapper        outbounds;
    private RemoteXidMapper        inbounds;
    /**
     * Ordered DomainAddress list; setMainAddress and addMirrorAddress both append, so position
     * follows call order, and reserveAcceptedSocket uses only the first entry.
     */
    private List                   mirrors;
    /**
     * Name of another domain resolved through the manager on each use; checkBackup clears it when
     * the manager has no such domain.
     */
    private String                 backup;
    private boolean                interop;
    private boolean                notx;
    private Journal                logger;
    private String                 localName;
    
    private int                    prepare;
    private int                    commit;
    private int                    rollback;
    /**
     * Set together with acceptedStartBuffer by reserveAcceptedSocket under lockConnect; the
     * connector task consumes both and nulls them, which ends the reserver's wait loop.
     */
    private Socket                 acceptedSocket;
    private TuxBuffer              acceptedStartBuffer;
    private boolean newer = false;

    /**
     * Separate from the object monitor so connector tasks and the accepted-socket handoff never
     * block on transaction bookkeeping; notifyAll after each task run wakes reserveAcceptedSocket.
     */
    private Object lockConnect = new Object();

    public TuxedoRemoteDomain(String domainName, String localName,
                              int bufferSize, int tpTimeout, int txTimeout, int readTimeout,
                              int min, int max, int compressThreshold,
                              int inLogging, int inLoggingStart, int inLoggingEnd,
                              int outLogging, int outLoggingStart, int outLoggingEnd)
    {
        // A negative timeout or buffer size passed here means the manager's default is used, as
        // the getters below show.
        super(domainName, bufferSize, tpTimeout, txTimeout, readTimeout);
        
        this.localName = localName;
        this.logger    = WebtLogger.getLogger("$JTCLOG$");
        
        // Each mapper is created in its own try so a failure creating one still lets the other be
        // created.
        try {
            this.inbounds = new RemoteXidMapper(domainName, "in");
        } catch (IOException e) {
            logger.info("fail create inbounds file ", e);
        }
        try {
            this.outbounds = new RemoteXidMapper(domainName, "out");
        } catch (IOException e) {
            logger.info("fail create inbounds file", e);
        }
        this.manager = TuxedoManager.getManager();
        this.handler = new DomainStatusHandler(this, localName,
                                               min, max, compressThreshold,
                                               inLogging, inLoggingStart, inLoggingEnd,
                                               outLogging, outLoggingStart, outLoggingEnd);
        this.mirrors = new LinkedList();
    }
    
    public void setMainAddress(String address, int port, int interval)
    {
        mirrors.add(new DomainAddress(address, port, interval, true));        
    }
    
    public void addMirrorAddress(String address, int port, int interval)
    {
        mirrors.add(new DomainAddress(address, port, interval));
    }
    
    public TuxInnerConnection getConnection()
    {
    	return getConnection(null);
    }
    
    public TuxInnerConnection getConnection(WebtTimer timer)
    {
    	// With no timer the default is in seconds and is converted to milliseconds, e.g. 30
    	// becomes 30000; otherwise the value returned by timer.elapsed() is used as the timeout.
    	long timeout;
    	if(timer == null) {
    		timeout = getDefaultTimeout()*1000;
    	} else {
    		timeout = timer.elapsed();
    	}
        try {
            // Outside CONNECTED a configured backup domain is used instead of this one; a
            // WebtException also falls back to the backup, or is rethrown when none is set.
            if (handler.getStatus() == DomainStatus.CONNECTED.value()) {
                return handler.acquireConnection(timeout);
            } else {
                if(backup != null) {
                    return manager.getDomain(backup).acquireConnection(timeout);
                } else {
                    return handler.acquireConnection(timeout);
                }
            }
            
        } catch(WebtException e) {
            if(backup != null) {
                return manager.getDomain(backup).acquireConnection(timeout);
            } else {
                throw e;
            }
        }
    }
   
    public int getStatus()
    {
        return handler.getStatus();
    }
    
    public String getStatusString()
    {
        return handler.getStatusString();
    }
    
    public TuxedoLocalDomain getLocalDomain()
    {
    	return manager.getLocalDomain(localName);
    }

    public String getLocalDomainName()
    {
    	return localName;
    }
    
    public int getDefaultTimeout()
    {
    	// Only a negative value delegates to the manager; zero is returned as is. For example -1
    	// yields manager.getTpTimeout(), 0 yields 0.
    	return tpTimeout < 0 ? manager.getTpTimeout() : tpTimeout;
    }
    
    /**
     * gets default transaction timeout of the specified domain
     */
    public int getDefaultTxTimeout()
    {
    	return txTimeout < 0 ? manager.getTxTimeout() : txTimeout;
    }
    
    /**
     * gets default read timeout of the specified domain
     */
    public int getDefaultReadTimeout()
    {
    	return readTimeout < 0 ? manager.getReadTimeout() : readTimeout;
    }
    
    /**
     * gets buffer size of the specified domain
     */
    public int getBufferSize()
    {
    	return bufferSize < 0 ? manager.getBufferSize() : bufferSize;
    }

    public boolean isInterop()
    {
        return interop;
    }
    
    public void setInterop(boolean f)
    {
        interop = f;
    }

    public void setBackupInfo(String backup)
    {
        this.backup = backup;
    }
    
    
    /**
     * Clearing an unresolved name makes getConnection fall back to this domain's own handler
     * instead of looking up a missing domain.
     */
    public void checkBackup()
    {
        if(backup != null) {
            if(manager.getDomain(backup) == null) {
                backup = null;
            }
        }
    }
    
    public String getBackup()
    {
        return backup;
    }

    public void setNotx(boolean b)
    {
        notx = b;
    }
    
    public boolean isNotx()
    {
        return notx;
    }

    /**
     * The acquired connection is discarded; the call is made only for its effect of acquiring
     * within timeout milliseconds, and any WebtException propagates.
     */
    public void checkConnection(long timeout)
    {
        handler.acquireConnection(timeout);
    }

    /**
     * Unlike getConnection, skips the status check and backup fallback and always uses this
     * domain's handler.
     */
    public TuxInnerConnection acquireConnection()
    {
        return handler.acquireConnection(getDefaultTimeout()*1000);
    }

    public TuxInnerConnection acquireConnection(long timeout)
    {
        return handler.acquireConnection(timeout);
    }

    /**
     * Does nothing unless handler.connecting() returns true; otherwise one connector task per
     * address is scheduled in list order, and handler.connected decides in connected() which
     * address may proceed.
     */
    public void scheduleAll(boolean initial, boolean isDirect)
    {
        if(!handler.connecting())
            return;
        for(Iterator it = mirrors.listIterator();it.hasNext();) {
            DomainAddress address = (DomainAddress) it.next();
            schedule(address, initial, isDirect);
        }
    }

    public void schedule(final DomainAddress address, boolean initial, boolean isDirect)
    {
        long interval = address.getInterval()*1000L;
        // If an accepted socket is pending it takes priority: a CONNECTED session is shut down,
        // and status is forced to CLOSED then CONNECTING before connected() runs. Otherwise the
        // task dials only when status is CLOSED, or CONNECTING with a port other than 99999; in
        // any other state it cancels without connecting.
        TimerTask connector = new TimerTask() {
                public void run() {
                	synchronized (lockConnect) {
	                	try {
		                    if(acceptedSocket != null) {
		                        if(logger.isLoggable(WebtLogger.DEV)) {
		                            logger.dev("before accepted socket create "+ address);
		                        }
		                        if(getStatus() == DomainStatus.CONNECTED.value()) {
		                            if(logger.isLoggable(WebtLogger.INFO)) {
		                                logger.info("connection will be closed (because new connection is accepted)");
		                            }
		                            shutdown();
		                        }
		                        handler.changeStatus(DomainStatus.CLOSED);
		                        handler.changeStatus(DomainStatus.CONNECTING);
		                        connected(address, acceptedSocket, true);
		                        acceptedSocket = null;
		                        acceptedStartBuffer = null;
		                    } else if(handler.getStatus() == DomainStatus.CLOSED.value() ||
		                    		(handler.getStatus() == DomainStatus.CONNECTING.value() && address.getPort() != 99999)) {
		                        if(logger.isLoggable(WebtLogger.DEV)) {
		                            logger.dev("before socket create "+ address);
		                        }
		                        InetAddress iadr = InetAddress.getByName(address.getAddress());
		                        Socket socket = new Socket(iadr, address.getPort());
		                        // The dialed socket gets a 5000 ms read timeout; an accepted
		                        // socket is passed on unchanged.
		                        socket.setSoTimeout(5000);                        
		                        connected(address, socket, false);
		                    }
		                    // Cancelling stops this TimerTask from firing again; any exception
		                    // instead schedules a fresh non-initial, non-direct attempt, so
		                    // retries continue until a pass finishes without an exception.
		                    this.cancel();
		                } catch(Exception ioe) {
		                	schedule(address, false, false);
		                	
		                }
	                	if(logger.isLoggable(WebtLogger.DEV)) {
	                		logger.dev("notify all");
	                	}
	                	// Runs after both success and failure, so reserveAcceptedSocket rechecks
	                	// acceptedSocket after every pass.
	                	lockConnect.notifyAll();
                	}
                }
            };
        // Delay in ms: 1000 when initial, otherwise the interval if non-negative, else 1000.
        // Mirrors add 2000 so the main address goes first, and a direct call forces 1. Example: a
        // mirror with a 10 s interval retrying waits 12000 ms; an initial mirror waits 3000.
        long timeout = initial ? 1000 : (interval >= 0 ? interval : 1000);
        if(!address.isMainAddress()) {
        	timeout += 2000;
        }
        
        if(isDirect) {
            timeout = 1;
        }
        
        manager.schedule(connector, timeout);
        if(logger.isLoggable(WebtLogger.DEBUG)) {
            logger.debug(address +" is scheduled for " + timeout + " msec");
        }
    }

    public void closed()    
    {
        // Reschedules every address with initial delays only when handler.closed() reports true.
        if(handler.closed()) {
            scheduleAll(true, false);
        }
    }

    public void connected(DomainAddress address, Socket socket, boolean isAccepted)
    {
        // A refused address has its socket closed, and the debug message names both it and the
        // handler's current address.
        if(!handler.connected(address)) {
	        if(logger.isLoggable(WebtLogger.DEBUG)) {
	        	logger.debug(MessageUtil.getText(domainName, 8507, address, handler.getCurrentAddress()));
	        }
            closeSocket(socket);
            return;
        }
        // Switching to the main address while CONNECTED first rolls back and drains outstanding
        // outbound transactions.
        if(handler.getStatus() == DomainStatus.CONNECTED.value() && address.isMainAddress()) {
            if(logger.isLoggable(WebtLogger.DEBUG)) {
            	logger.debug(MessageUtil.getText(domainName, 8508, address));
            }
            waitTxCompletion();
        }
        establish(address, socket, isAccepted);
    }
    
    /**
     * Waits on this object; completed() and outboundComplete() call notifyAll whenever an outbound xid is removed. Xids
     * whose rollback failed stay in outbounds and are waited on for at most the transaction
     * timeout, for example 30 s gives 30000 ms. failback runs even if some remain.
     */
    private synchronized void waitTxCompletion()
    {
    	if(logger.isLoggable(WebtLogger.DEBUG)) {
    		logger.debug(MessageUtil.getText(domainName, 8505 ,String.valueOf(outbounds.size())));
    	}
        rollbackAll();
        WebtTimer timer = new WebtTimer(getDefaultTxTimeout()*1000);
        while(!outbounds.isEmpty() && timer.remaining() > 0) {
            try {
                wait(timer.remaining());
            } catch(InterruptedException e){}
            timer.elapsed();
        }
        handler.failback();
    }

    private void establish(DomainAddress address, Socket socket, boolean isAccepted)
    {
        try {
            // The handler's existing connection object is reused for the new socket;
            // acceptedStartBuffer is handed over along with an accepted socket.
            TuxInnerConnection connection = handler.peekConnection();
            connection.prepareSession(socket, isAccepted, acceptedStartBuffer);
            // Success is reported before recoverInbound, which sends through getConnection. An
            // XAException from recovery marks the address failed just like a session
            // WebtException.
            handler.success(address);
            recoverInbound();
            logger.dev("establish end");
        } catch(WebtException e) {
            handler.failed(address);
        } catch (XAException e2) {
            handler.failed(address);
        }
    }
    
    private void recoverInbound() throws XAException
    {
        // Inbound keys with no ExternalXid entry are skipped. For the others the first four bytes
        // of the global transaction id are decoded as a state index and sent with the format id.
        for(Iterator it = inbounds.keySetIterator();it.hasNext();) {
            TuxedoXid key = (TuxedoXid) it.next();
            ExternalXid state = inbounds.getEx(key);
            if(state == null) {
                continue;
            } else {
                int stateIndex = readValue(state.getGlobalTransactionId());
                logger.info("TuxedoRemoteDomain recover inbound {"+ state.getFormatId() +":"+ stateIndex +"} "+ key.toString());
                getConnection().inboundRecoverSend(key, state.getFormatId(), stateIndex);
            }
        }
    }
    
    private int readValue(byte[] target)
    {
        // Big-endian 32-bit decode of the first four bytes. Only the top byte keeps its sign, the
        // rest are masked to 0..255. Example: {0,0,1,2} gives 258. The array must hold at least
        // four bytes.
        return (target[0] << 24) + ((target[1] & 0xFF) << 16) + ((target[2] & 0xFF) << 8)
            + (target[3] & 0xFF);
    }
    
    /**
     * The ExternalXid argument is not stored; the xid is recorded with decision 0 and state 0.
     */
    public synchronized void registerXid(TuxedoXid jxid, ExternalXid exid) throws XAException
    {
    	if(logger.isLoggable(WebtLogger.DEBUG)) {
    		logger.debug(MessageUtil.getText(domainName, 8509, jxid));
    	}

        outbounds.put(jxid, 0, 0);
    }
    
    public synchronized void registerXid(TuxedoXid jxid, int descision) throws XAException
    {
    	if(logger.isLoggable(WebtLogger.DEBUG)) {
    		logger.debug(MessageUtil.getText(domainName, 8509, jxid));
    	}

        // The stored decision is what getDescision later returns for this xid.
        outbounds.put(jxid, descision, 0);
    }
    
    public synchronized void completed(TuxedoXid jxid)
    {
    	if(logger.isLoggable(WebtLogger.DEBUG)) {
    		logger.debug(MessageUtil.getText(domainName, 8510, jxid));
    	}
        outbounds.remove(jxid);
        // Wakes waitTxCompletion so it can re-check whether outbounds is empty.
        notifyAll();
    }
    
    private void closeSocket(Socket socket)
    {
        try {
            socket.close();
        } catch(IOException e) {}
    }
    
    /**
     * Only shuts the handler down; unlike shutdown() it leaves outstanding outbound xids
     * untouched.
     */
    public void shutdowned()
    {
        handler.shutdown();
    }
    
    public synchronized void shutdown()
    {
        // Rolls back outstanding outbound xids before the handler is shut down.
        rollbackAll();        
        handler.shutdown();
    }

    /**
     * Both callers are synchronized, so the iteration runs under the object monitor. An xid is
     * removed only when its rollback succeeds; one that fails stays in outbounds, and the 8504
     * message is logged after every xid either way.
     */
    private void rollbackAll()
    {
    	if(logger.isLoggable(WebtLogger.INFO)) {
    		logger.log(MessageUtil.getText(domainName, 8503));
    	}
        TuxXAResource resource = new TuxXAResource(this);
        for(Iterator it = outbounds.keySetIterator();it.hasNext();) {
            TuxedoXid jxid = (TuxedoXid) it.next();
            if(logger.isLoggable(WebtLogger.INFO)) {
            	logger.log(MessageUtil.getText(domainName, 8500, jxid.toString()));
            }
            try {
                resource.rollback(jxid);
                if(logger.isLoggable(WebtLogger.INFO)) {
                	logger.log(MessageUtil.getText(domainName, 8502));
                }
                it.remove();
            } catch(XAException e) {
                if(logger.isLoggable(WebtLogger.INFO)) {
                	logger.log(MessageUtil.getText(domainName, 8501 ,jxid.toString()));
                }
            }
            if(logger.isLoggable(WebtLogger.INFO)) {
            	logger.log(MessageUtil.getText(domainName, 8504 ,jxid.toString()));
            }
        }
    }

    public void setManager(TuxedoManager m)
    {
        manager = m;
    }
    
    public synchronized void outboundComplete(int opcode, TuxedoXid jxid)
    {
        // notifyAll runs even when nothing was removed. An xid not tracked here is passed to the
        // manager with the local domain name.
        TuxedoXid tx = outbounds.remove(jxid);
        notifyAll();
        if(tx == null) {
            manager.outboundComplete(localName, jxid, opcode);
        } else {
            switch(opcode) {
            default:
                break;
            }
        }
    }
    
    public boolean outboundRecover(TuxedoXid jxid)
    {
        // The manager gets the first chance. Otherwise a locally tracked xid is completed on a
        // separate thread, and true is returned without waiting for it.
        if(manager.outboundRecover(this, jxid)) {
            return true;
        }
        if(outbounds.containsKey(jxid)) {
            recover(jxid);
            return true;
        }
        return false;
    }

    public void recover(TuxedoXid jxid)
    {
        RecoveryThread recover = new RecoveryThread(jxid, this);
        recover.start();
    }

    public boolean checkActiveInboundJxid(TuxedoXid jxid)
    {
    	logger.dev("check Active inbounds "+ jxid.toString());
        return inbounds.containsKey(jxid);
    }
    
    public boolean checkActiveOutboundJxid(TuxedoXid jxid)
    {
        return outbounds.containsKey(jxid);
    }
    
    public TuxedoXid[] getActiveOutboundJxids()
    {
        return (TuxedoXid[]) outbounds.keySet().toArray(new TuxedoXid[0]);
    }

    public void inboundXidAdd(TuxedoXid xid, int xaResult, int state) throws XAException
    {
    	logger.dev("inbounds add "+ xid.toString() +", xaResult : "+ xaResult +", state : "+ state);
       	inbounds.put(xid, xaResult, state);
    }

    public void inboundXidRemove(TuxedoXid xid)
    {
    	logger.dev("inbounds remove "+ xid.toString());
        inbounds.remove(xid);
    }
    
    public int inboundXidGet(TuxedoXid xid)
    {
    	return inbounds.get(xid);
    }
    
    /**
     * Completes one outbound xid on its own thread through a fresh TuxXAResource. Decision 9
     * commits with false as the second argument, any other decision rolls back, and any Throwable
     * is logged rather than propagated.
     */
    private class RecoveryThread extends Thread
    {
        private TuxedoXid         jxid;
        private TuxedoRemoteDomain remote;
        private TuxXAResource    resource;

        public RecoveryThread(TuxedoXid jxid, TuxedoRemoteDomain remote)
        {
            this.jxid     = jxid;
            this.remote   = remote;
            this.resource = new TuxXAResource(this.remote);
        }
        
        public void run()
        {
            try {
                switch(jxid.getDecision()) {
                case 9                   :
                    resource.commit(jxid, false);
                    break;
                default                  :
                    resource.rollback(jxid);
                    break;
                }
            } catch(Throwable t) {
                if(logger.isLoggable(WebtLogger.INFO)) {
                	logger.log("failed to copmlete transaction " +jxid, t);
                }
            }
        }
    }
    
    public int getDescision(TuxedoXid xid)
    {
    	return outbounds.get(xid);
    }
    
    public int hashCode()
    {
        // Identity is the domain name alone, consistent with equals, so two instances with the
        // same name but different addresses are equal.
        return domainName.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        if(!(obj instanceof TuxedoRemoteDomain)) {
            return false;
        }
        TuxedoRemoteDomain another = (TuxedoRemoteDomain) obj;
        return domainName.equals(another.domainName);
    }
    
    public String getName()
    {
        // Includes the handler's current address, so the result changes when the domain fails over
        // between addresses.
        return domainName + ":" + handler.getCurrentAddress();
    }

	public List getMirros() {
		// Returns the live list rather than a copy; changes by a caller affect later scheduling
		// and toString.
		return mirrors;
	}
	
	/**
	 * @return the handler
	 */
	public DomainStatusHandler getHandler() {
		return handler;
	}

	/**
	 * 도메인의 요청 처리 현황
	 */
	public int getRunningRequestCount() {
		// Reads the count from the handler's inner connection at call time.
		return getHandler().getInnerConnection().getRunningRequest();
	}

	/**
	 * @return the prepare
	 */
	public int getPrepareCount() {
		return prepare;
	}

	/**
	 * @return the commit
	 */
	public int getCommitCount() {
		return commit;
	}

	/**
	 * @return the rollback
	 */
	public int getRollbackCount() {
		return rollback;
	}

	/**
	 * increments the preparation count.
	 */
	public synchronized void incrementPrepareCount() {
		prepare++;
	}
	
	/**
	 * increments the commit count.
	 */
	public synchronized void incrementCommitCount() {
		commit++;
	}
	
	/**
	 * increments the rollback count.
	 */
	public synchronized void incrementRollbackCount() {
		rollback++;
	}

    /**
     * Returns the string representation of the object
     * 
     * @return the string representation of the object
     */ 
    public String toString() {
        final int BUFF_SIZE = 1024;
        StringBuffer buf = new StringBuffer(BUFF_SIZE);
        // One indexed line per configured address, appended after the superclass text.
        for(int i=0; i< mirrors.size(); i++) {
            buf.append("\n[" +i+ "]addr               : ")
            .append(mirrors.get(i));
        }
        buf.append("\n");
        
        return super.toString() + buf;
    }

    public void reserveAcceptedSocket(Socket socket, TuxBuffer buffer) {
    	// Holds lockConnect, stores the socket and start buffer, schedules a 1 ms task for the
    	// first address, and waits. wait() releases lockConnect so that task can run, and the loop
    	// repeats, scheduling again, until a task has nulled acceptedSocket.
    	synchronized (lockConnect) {
	        acceptedSocket = socket;
	        acceptedStartBuffer = buffer;
	        do {
	        	try {
		        	logger.info("wait reserveAcceptedSocket");
		        	// only the first address is scheduled for the accepted socket
		        	Iterator it = mirrors.listIterator();
		        	if(it.hasNext()) {
		        		DomainAddress address = (DomainAddress) it.next();
		        		schedule(address, false, true);
			        }
		        	lockConnect.wait();
		        	logger.info("wait end reserveAcceptedSocket "+acceptedSocket);
	        	} catch(InterruptedException ie) {}
	        } while(acceptedSocket != null);
            logger.info("out reserveAcceptedSocket");
    	}
	}

    public boolean isNewer() {
    	return handler.isNewer();
    }

	public void setNewer(boolean newer) {
		handler.setNewer(newer);
	}
	
	/**
	 * Maps each service name to the time in milliseconds of its last setLastNoentTime call;
	 * concurrent so callers need no extra lock.
	 */
	private Map lastNoentTimeMap = new ConcurrentHashMap();
	
	public void setLastNoentTime(String service) {
		long currentTime = System.currentTimeMillis();
		lastNoentTimeMap.put(service, new Long(currentTime));
	}
	
	/**
	 * Returns true for a null service, a non-positive window or no record, and false while inside
	 * the window. Once the window has passed the entry is removed. Example: recorded at time t
	 * with noentTime 5000, this returns false at t+3000, then true at t+5000 and drops the entry.
	 */
	public boolean getAvailable(String service, long noentTime) {
		if(service == null) {
			return true;
		}
		if(noentTime <= 0) {
			return true;
		}
		Long lastNoentTime = (Long) lastNoentTimeMap.get(service);
		if(lastNoentTime == null) {
			return true;
		}
		long currentTime = System.currentTimeMillis();
		if(currentTime - lastNoentTime.longValue() < noentTime) {
			return false;
		}
		lastNoentTimeMap.remove(service);
		return true;
	}
}
