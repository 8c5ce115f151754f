/*
 * Serves each accepted socket on a pooled thread that reads request buffers in a loop and
 * dispatches each by message type. A request becomes a named service call, an XA prepare, commit
 * or rollback through XATerminator, a ping echo, or a step in the recover exchange, and the reply
 * goes back carrying the request's magic. Before a new connection is handed to the pool, it
 * reports in-doubt transactions, grouped by format id. When the IRT period is positive, failures
 * of EJB services whose module is not registered get a flagged error reply and the EJB name is
 * recorded; a daemon ServiceMonitor polls and sends one notice once any recorded EJB exists.
 * initialize must run before execute, since it creates the executor, counter, monitor and XA
 * terminator that execute and Executable use.
 */
package tmax.jtmax.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.management.ObjectName;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.io.WebtControlBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtInputStream;
import tmax.webt.io.WebtLogger;
import tmax.webt.io.WebtOutputStream;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.util.SynchronizedInt;
import tmax.webt.util.WebtConnectionID;

public class WorkManager {

	private String contextName;

	/**
	 * Checked at the top of every Executable loop iteration; shutdown clears it, but each new
	 * Executable sets it back to true.
	 */
	private boolean running;

	private JeusServices services;

	/**
	 * Shared by Executables and the ServiceMonitor so each stream pair gets its own connection
	 * sequence number.
	 */
	private SynchronizedInt counter;

	private JTmaxPooledExecutor executor;

	private XATerminator xaResource;

	private int totalRequests;

	private Journal logger;

	/**
	 * Incremented in execute and decremented by threadStop when an Executable's run loop ends.
	 */
	private SynchronizedInt activeThreadCnt;
	
	private Executable worker;
	
	private ServiceMonitor monitor = null;

	private Thread monitorThread;

	/**
	 * Zero or negative disables both the monitor thread and the undeployed-EJB reply path in
	 * Executable.execute.
	 */
	private long monitoringIrtPeriod;
	
	/**
	 * Counts of non-null replies, prepares, commits (one- and two-phase) and rollbacks, exposed
	 * through the getters below.
	 */
	private int workmanager_reply;
	
	private int workmanager_prepare;
	
	private int workmanager_commit;
	
	private int workmanager_rollback;

	// call count per service name
	private HashMap callcount = new HashMap();

	/**
	 * Used as the J2EEServer key of the MBean query in ejbExists.
	 */
	private String containerName;
	
	/**
	 * EJB names whose services failed while not deployed; its lock also serializes the sends made
	 * while adding to or clearing it.
	 */
	private HashSet irtEjbSet = new HashSet();

	public WorkManager(String contextName, JeusServices services) {
		this.contextName = contextName;
		this.services = services;
		this.logger = WebtLogger.getLogger(contextName);
		this.activeThreadCnt = new SynchronizedInt(0);
	}

	/**
	 * min threads are created at once and max caps the pool; ServiceMonitor raises a positive
	 * irtPeriod below 5000 to 5000.
	 */
	public void initialize(int min, int max, long period, long irtPeriod) throws StartingException {
		xaResource = new XATerminator(contextName);
		executor = new JTmaxPooledExecutor("JTMAX", max, true);
		containerName = WebtMBeanServerRegister.getContainerName();
		monitoringIrtPeriod = irtPeriod; 
		monitor = new ServiceMonitor(irtPeriod);
		counter = new SynchronizedInt(0);
		executor.createThreads(min);
		running = true;
		if (logger.isLoggable(WebtLogger.INFO)) {
			logger.log("JTmaxPooledExecutor > min=" + min + ",max=" + max);
		}
	}

	/**
	 * Recovery runs on the caller's thread before the worker is queued, so recover messages
	 * precede any reply from the worker's loop. The monitor is rebound to the newest socket on
	 * every call, but its thread is started only once.
	 */
	public void execute(Socket socket) throws IOException, InterruptedException {
		worker = new Executable(socket, this);
		worker.recover();
		activeThreadCnt.increment();
		if(monitoringIrtPeriod > 0){
			monitor.setSocket(socket);
			if (monitorThread == null) {
				monitorThread = new Thread(monitor);
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}		
		executor.execute(worker);
		if (logger.isLoggable(WebtLogger.INFO)) {
			logger.log("JTmaxPooledExecutor[size:"+activeThreadCnt.get()+"] add > [" + worker.getConnID() + "]");			
		}
	}
	
	public int getCurrentActiveThreadCnt(){
		return activeThreadCnt.get();
		
	}
	
	public int getThreadCnt(){
		return executor.getTotalThreadCount();
	}

	public int getTotalRequests() {
		return totalRequests;
	}
	
	public void shutdown(){
		running = false;
		executor.shutdownNow();
	}

	public int getReply() {
		return workmanager_reply;
	}
	
	public int getCommit() {
		return workmanager_commit;
	}
	
	public int getPrepare() {
		return workmanager_prepare;
	}
	
	public int getRollback() {
		return workmanager_rollback;
	}

	/**
	 * Names that have never been called return 0.
	 */
	public int getCallCount(String svcname) {
		if(callcount.containsKey(svcname))
			return ((Integer)callcount.get(svcname)).intValue();
		else return 0;
	}
	
    /**
     * One per connection; owns its socket streams and runs request/reply cycles until an error or
     * shutdown.
     */
    public class Executable implements Runnable {
		
		public static final int WAIT = 0;

		public static final int WORK = 1;

		public static final int OCCUPIED = 2;
		
		public static final int DEAD = 255;
		
		private WebtConnectionID connectionID;
	
		private Socket socket;

		private WebtInputStream input;

		private WebtOutputStream output;

		private WorkManager parent;
		
		public Executable(Socket socket, WorkManager parent) throws IOException {
			this.socket = socket;
			// The ID combines the context name with the next shared counter value.
			connectionID = new WebtConnectionID(contextName, counter.increment());
			input = new WebtInputStream(connectionID, socket.getInputStream());
			output = new WebtOutputStream(connectionID, socket.getOutputStream());
			running = true;
			this.parent = parent;
		}

		/**
		 * A null result means the recover call failed and nothing is sent; an empty array yields
		 * no groups and also sends nothing.
		 */
		public void recover() {
			Xid[] xids = xaResource.xaRecover();
			if (xids == null) {
				return;
			}
			Hashtable tmaxXid =  getTmaxXID(xids);
			processRecover(tmaxXid);
		}
		
		// sends one recover message per format id with the pending xids
		private void processRecover(Hashtable tmaxXid){
			// Each group becomes one control buffer whose payload holds, per xid, its decision,
			// the serialized xid and a zero int; the return code carries the count, so three xids
			// of one format give return code 3. An IOException drops this and every remaining
			// group.
			Enumeration e = tmaxXid.keys();
			while(e.hasMoreElements()){
				Vector xidGroup = (Vector)tmaxXid.get(e.nextElement());
				
				WebtControlBuffer msg = new WebtControlBuffer(173);
				msg.getHeader().setMagic(-1875566462);
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(value);
				for(int i=0; i< xidGroup.size(); i++){
					TmaxXid xid = (TmaxXid)xidGroup.get(i);
					msg.getHeader().setEtc(xid.getFormatId());
					try{
						out.writeInt(xid.getDecision());
						xid.serialize(out);
						out.writeInt(0);
					}catch(IOException ioe){
						logger.info("write recover msg", ioe);
						return;
					}
				}
				msg.getHeader().setReturnCode(xidGroup.size());
				msg.setBytes(value.toByteArray());
				sendResult(msg);
			}
		}
		
		// groups the recovered xids by format id
		private Hashtable getTmaxXID(Xid[] xids) {
			// Only xids whose global id and branch qualifier are exactly 4 bytes are kept; each
			// array is packed into an int for TmaxXid.
			Hashtable tmaxXid = new Hashtable();
			for(int i=0; i<xids.length; i++){
				logger.info("recover xid["+i+"]"+xids[i]);
				Integer format = new Integer(xids[i].getFormatId());
				byte[] gtid = xids[i].getGlobalTransactionId();
				byte[] bqno = xids[i].getBranchQualifier();
				if(gtid.length != 4 || bqno.length != 4) continue;
				
				TmaxXid tXid = 
					new TmaxXid(xids[i].getFormatId(), parseInt(gtid), parseInt(bqno));
				
				Vector nclhnoGroup = (Vector)tmaxXid.get(format);
				if(nclhnoGroup == null){
					nclhnoGroup = new Vector();
					tmaxXid.put(format, nclhnoGroup);
				}
				nclhnoGroup.add(tXid);
			}
			
			return tmaxXid;
		}

		/**
		 * Big-endian packing with masking to stop sign extension: {0,0,1,2} gives 258, and a byte
		 * 0xFF counts as 255, not -1.
		 */
		private int parseInt(byte[] src) {
			return 
		    	(((src[0] & 0xff) << 24) +
		    	((src[1] & 0xff) << 16) +
		    	((src[2] & 0xff) << 8 ) +
		    	(src[3] & 0xff));
		}
		
	    /**
	     * A null reply means execute already sent its answer or none is due; any Throwable,
	     * including a WebtIOException rethrown by execute, closes the socket and ends the loop,
	     * after which threadStop is called.
	     */
	    public void run() {
			while (running) {
				try {
					WebtBuffer request = input.readBuffer();

					// Saved first because the reply may be a new buffer or a modified request.
					int magic = request.getHeader().getMagic();
					WebtBuffer reply = execute(request);
					if(reply == null) continue;

					reply.getHeader().setMagic(magic);
					sendResult(reply);
				} 
				catch (Throwable t) {
					if (logger.isLoggable(WebtLogger.INFO)) {
						logger.log("failure occurred", t);
					}
					try {
						socket.close();
					} catch(Throwable th) {

					}
					break;
				}
			}	
			try {
				socket.close();
			} catch(Throwable th) {
			}
			parent.threadStop();
			if (logger.isLoggable(WebtLogger.INFO)) {
				logger.log(connectionID + " shutdowned");
			}		
		}

		/**
		 * Call counts are bumped only on the success path, even when the reply is null.
		 * WebtIOException is rethrown so run drops the connection; other WebtExceptions become
		 * error replies whose user code comes from an SQLException found directly, as an
		 * EJBException's cause, or under RemoteException then EJBException.
		 */
		public WebtBuffer execute(WebtBuffer request) throws WebtException {
			++totalRequests;
			WebtHeader reqHeader = request.getHeader();
			logger.debug("[Executable/execute] request : " + reqHeader.toString());
			int magic = reqHeader.getMagic();
			try{
			WebtBuffer reply = service(request);
			if (reply != null) {
				logger.debug("[Executable/execute] reply : "+ reply.toString());
				workmanager_reply++;
			}
        
			synchronized (callcount) {
			if(callcount.containsKey(reqHeader.getSvciNameString()))
        		callcount.put(reqHeader.getSvciNameString(),new Integer(((Integer)callcount.get(reqHeader.getSvciNameString())).intValue()+1)); 
        	else 
        		callcount.put(reqHeader.getSvciNameString(),new Integer(1));
			}

			return reply;
			} catch(WebtIOException we) {
				throw we;
			} catch(WebtException we) {
				if(logger.isLoggable(WebtLogger.INFO)) {
					logger.log("service failed", we);
				}
				
				int urcode = 0;
				Throwable rootCause = we.getRootCause();
				if(rootCause instanceof SQLException) {
					urcode = ((SQLException) rootCause).getErrorCode();
				} else if (rootCause instanceof EJBException) {
					Exception e = ((EJBException) rootCause).getCausedByException();
					if(e instanceof SQLException){
						urcode = ((SQLException)e).getErrorCode();
					}
				} else if (rootCause instanceof RemoteException) {
					Throwable remoteCause = ((RemoteException) rootCause).getCause();
					if (remoteCause instanceof EJBException) {
						Throwable ejbCause = remoteCause.getCause();
						if (ejbCause instanceof SQLException) {
							urcode = ((SQLException)ejbCause).getErrorCode();
						}
						if (ejbCause instanceof WebtServiceFailException) {
							// A WebtServiceFailException under RemoteException and EJBException
							// returns its own buffer with flags 11.
							return returnErrorResult(request, 11, (WebtServiceFailException)ejbCause);
						}
					}
				}
				
				int tperrno = we.getTPError();
				
				// Adding the name and sending happen under one lock, so the monitor cannot send
				// its notice and clear the set in between; null stops run from sending again.
				JtmaxService service = services.getService(request.getHeader().getSvciNameString());
				if (service instanceof JtmaxEJBService) {
					JtmaxEJBService ejbService = (JtmaxEJBService)service;
					String ejbName = ejbService.getEjbName();
					// EJB not deployed yet: reply directly and let the monitor report when it is back
					if(monitoringIrtPeriod > 0 && !ejbExists(ejbName)){
						WebtBuffer result = 
							returnErrorResult(request, we.getTPError(), urcode, true);
						result.getHeader().setMagic(magic);
						synchronized (irtEjbSet) {			
							irtEjbSet.add(ejbName);
							sendResult(result);
						}
						return null;
					}
				} 
				return returnErrorResult(request, tperrno, urcode, false);
			}
		}

		/**
		 * Reuses the exception's receive buffer, sets message type to request's plus 2000, and
		 * copies sequence number, service name and xid fields from the request.
		 */
		private WebtBuffer returnErrorResult(WebtBuffer request, int f_tperror, WebtServiceFailException e) {
			WebtBuffer response = e.getReceiveBuffer();
			WebtHeader resHeader = response.getHeader();
			resHeader.setMessageType(request.getHeader().getMessageType()+ 2000);
			resHeader.setSvciFlags(f_tperror);
			resHeader.setReturnCode(e.getUrcode());
			resHeader.setSequenceNumber(request.getHeader().getSequenceNumber());
			resHeader.setSvciName(request.getHeader().getSvciName());
			resHeader.setXidNclhno(request.getHeader().getXidNclhno());
			resHeader.setXidSeqno(request.getHeader().getXidSeqno());
			resHeader.setXidBqualno(request.getHeader().getXidBqualno());
			return response;
		}		
		/**
		 * The xid is built from the header's nclhno, seqno and bqualno, and is used by both
		 * service and XA cases.
		 */
		private WebtBuffer service(WebtBuffer request) {
			WebtHeader reqHeader = request.getHeader();
			int msgtype = reqHeader.getMessageType();
			int flags = reqHeader.getSvciFlags();
			int nclhno = reqHeader.getXidNclhno();
			int seqno = reqHeader.getXidSeqno();
			int bqualno = reqHeader.getXidBqualno();
			TmaxXid xid = new TmaxXid(nclhno, seqno, bqualno);
			WebtBuffer buf;

			logger.debug("[Executable/service] request msgType : " + msgtype);
			switch (msgtype) {
			case 3 :
			case 4 :
				WebtBuffer reply;
				// both transaction flags set: run the service inside the global transaction
				if((flags & 0x2000000) != 0 &&
					 (flags & 0x8000000) != 0) {
					xaResource.xaStart(xid);
				}
				reply = executeService(request);
				if((flags & 0x2000000) != 0 &&
					 (flags & 0x8000000) != 0) {
					xaResource.xaEnd(xid);
				}
				return reply;
			// 112 prepares, 113 commits two-phase, 114 and 115 roll back, 116 commits one-phase;
			// each bumps its counter and answers through returnXAResult.
			case 112 :
				int xaResult = xaResource.xaPrepare(xid);
				buf = returnXAResult(reqHeader, xaResult);
				workmanager_prepare++;
				return buf;
			case 113 :
				xaResult = xaResource.xaCommit(xid, false);
				buf = returnXAResult(reqHeader, xaResult);
				workmanager_commit++;
				return buf;
			case 114 :
			case 115 :
				xaResult = xaResource.xaRollback(xid);
				buf = returnXAResult(reqHeader, xaResult);
				workmanager_rollback++;
				return buf;
			case 116 :
				xaResult = xaResource.xaCommit(xid, true);
				buf = returnXAResult(reqHeader, xaResult);
				workmanager_commit++;
				return buf;

			case 203 :
				return returnPingResult(request);
          	// 174 reruns recovery on this connection, 1173 applies returned decisions, 2173 only
          	// logs; all return null so run sends nothing further.
          	case 174 :
           		recover();
           		return null;
			case 1173 :
				xaRecoverReply(request); 
				return null;

			case 2173 :
				logger.info("recover reply fail. when next msg call, will try recover");
				return null;
			default : 
				// Unknown types raise code 10, which execute turns into an error reply.
				throw new WebtException(10, " invalid msg type : " + msgtype);
			}
		}

		// applies the decisions sent back for the recovered xids
		private void xaRecoverReply(WebtBuffer request) {
			// The payload mirrors processRecover's layout: decision, serialized xid, trailing int.
			// Parsing stops once fewer than 4 bytes remain or on an IOException; 113 and 116 both
			// commit two-phase and the XA result codes are ignored.
			if (request.getBytes().length <= 0) {
				return;
			}
			
			ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes());
			DataInputStream ins = new DataInputStream(in);
			while(true){
				try{
					if(ins.available() < Integer.SIZE/Byte.SIZE){
						return;
					}
					int decision = ins.readInt();
					TmaxXid xid = new TmaxXid(0,0,0);
					xid.deserialize(ins);
					ins.readInt();
					switch(decision){
					case 116 :
					case 113 :
						xaResource.xaCommit(xid, false);
						break;
					case 114 :
					case 115 :
						xaResource.xaRollback(xid);
						break;
					default:
						logger.info("Unkown xa decision ["+xid.toString()+":"+decision+"]");
						break;
					}
				} catch(IOException e){
					logger.info("xa recover reply error", e);
					return;
				}
			}
		}
		
		private WebtBuffer returnPingResult(WebtBuffer request) {
			// Echoes the request itself, payload included, with only the message type changed.
			request.getHeader().setMessageType(1203);
			return request;
		}

		/**
		 * An unknown service raises code 6. The header is copied before the call so the reply type
		 * uses the original request type: 3 yields 1003.
		 */
		private WebtBuffer executeService(WebtBuffer request) throws WebtException {
			WebtHeader reqHeader = request.getHeader();
			String serviceName = reqHeader.getSvciNameString();
			logger.debug("[Executable/executeService] serviceName : " + serviceName);
			JtmaxService service = services.getService(serviceName);
			if(service == null) {
				if(logger.isLoggable(WebtLogger.INFO)) {
					logger.log("service not found : " + serviceName);
				}
				throw new WebtException(6, "service not found : " + serviceName);
			}
			WebtHeader header = request.getHeader().copy();
			WebtBuffer result = (WebtBuffer) service.service(request);
			result.getHeader().setMessageType(header.getMessageType() + 1000);
			return result;
		}

		/**
		 * 0 and 3 match XAResource.XA_OK and XA_RDONLY and count as success (type plus 1000, flags
		 * 0); any other result gives type plus 2000, flags 11, and the code as return code, so
		 * prepare 112 with result 3 replies 1112.
		 */
		private WebtBuffer returnXAResult(WebtHeader reqHeader, int xaResult) {
			WebtBuffer reply = new WebtControlBuffer(reqHeader);
			WebtHeader header = reply.getHeader();
			if (xaResult != 0 && xaResult != 3) {
				header.setMessageType(header.getMessageType() + 2000);
				header.setSvciFlags(11);
				header.setReturnCode(xaResult);
			} else {
				header.setMessageType(header.getMessageType() + 1000);
				header.setSvciFlags(0);
				header.setReturnCode(xaResult);
			}
			return reply;
		}		
		private WebtBuffer returnErrorResult(
			WebtBuffer request, int tperrno, int urcode, boolean cssvr_noready) {
			// The not-ready form keeps the request's payload and sets reserved bit 0x20000000; the
			// other form builds a fresh control buffer with svciLen 0.
			if(cssvr_noready){
				//request를 변형한다.
				WebtHeader header = request.getHeader();
				int msgtype = header.getMessageType();
				int reserved = header.getReserved();
				header.setMessageType(msgtype+2000);
				header.setSvciFlags(tperrno);
				header.setReturnCode(urcode);
				header.setReserved(reserved | 0x20000000);
				return request;
			}
			WebtBuffer response = new WebtControlBuffer(request.getHeader());
			WebtHeader resHeader = response.getHeader();
			resHeader.setMessageType(
				resHeader.getMessageType() + 2000);
			resHeader.setSvciFlags(tperrno);
			resHeader.setReturnCode(urcode);

			resHeader.setSvciLen(0);
			return response;
		}

		private void sendResult(WebtBuffer response)
			throws WebtException {
			WebtHeader resHeader = response.getHeader();
			logger.debug("[Executable/sendResult] " + resHeader.toString());

			output.writeBuffer(response);
			if (logger.isLoggable(WebtLogger.INFO)) {
				logger.log( "[Executable/sendResult] (" + response.getServiceName()
						+ ") end. XID = " + resHeader.getXidNclhno()
						+ ":" + resHeader.getXidSeqno() 
						+ ":" + resHeader.getXidBqualno());
			}
		}
		public String getConnID(){
			// Concatenates the group name and connection number with no separator.
			return connectionID.getGroupName() + connectionID.getConnectionID();
		}
	}

	private class ServiceMonitor implements Runnable{
		/**
		 * Positive intervals below this are raised to it: 1000 becomes 5000, 8000 stays.
		 */
		private final int MIN_INTERVAL = 5000;
		
		private String containerName;
		private long interval;
		private WebtConnectionID connectionID;
		private WebtInputStream input;
		private WebtOutputStream output;
		
		private ServiceMonitor(long interval) {
			if(interval <= 0){
				this.interval = 0;
			}else{ 
				this.interval = Math.max(MIN_INTERVAL, interval);
			}
		}

		/**
		 * Opens its own stream pair with a separate connection ID on the given socket; replaced on
		 * every WorkManager.execute call.
		 */
		private void setSocket(Socket socket) throws IOException{
			connectionID = new WebtConnectionID(contextName, counter.increment());
			input = new WebtInputStream(connectionID, socket.getInputStream());
			output = new WebtOutputStream(connectionID, socket.getOutputStream());					
		}
		
		/**
		 * Interruption ends the thread silently.
		 */
		public void run() {
			try{
				while(true){
					Thread.sleep(interval);
					changeStatus();	
				}
			}catch(InterruptedException e){
			}catch(Throwable e){
				throw e;
			}
		}
		
		// notifies once any of the waiting EJBs is deployed again
		public void changeStatus(){
			HashSet irtEjbSet_copied;
			synchronized (irtEjbSet) {
				irtEjbSet_copied = (HashSet)irtEjbSet.clone();
			}
			Iterator iter = irtEjbSet_copied.iterator();
			while(iter.hasNext()){
				String ejbname = (String)iter.next();
				boolean objExists = false;
		        try {
		        	objExists = ejbExists(ejbname);
		        	if(!objExists) continue;
		        	WebtBuffer buffer = new WebtControlBuffer(179);
		        	synchronized (irtEjbSet) {
						sendResult(buffer);
						irtEjbSet.clear();
					}
		        	break;
		        } catch(Exception e){
		        	e.printStackTrace();
		        }
			}
		}
		
		
		private void sendResult(WebtBuffer response)
		throws WebtException {
			WebtHeader _resHeader = response.getHeader();
			logger.debug("[Monitor/sendResult] " + _resHeader.toString());			
			output.writeBuffer(response);
		}		
	}

	public int getMaximumCnt() {
		return executor.getMaximumPoolSize();
	}
	
	/**
	 * Called once at the end of each Executable.run.
	 */
	public void threadStop() {
		activeThreadCnt.decrement();
	}
	
	/**
	 * True only when exactly one EJBModule MBean matches the container and EJB name; any
	 * exception, such as a malformed ObjectName, yields false.
	 */
	public boolean ejbExists(String ejbname){
		try {
			Set objnames = WebtMBeanServerRegister.getMBeanServer().queryNames(new ObjectName("JEUS:j2eeType=EJBModule,J2EEServer="+containerName+",name="+ejbname+",*"), null);
			return (objnames.size()==1);
		} catch (Exception e) {
			return false;
		}
	}
}
