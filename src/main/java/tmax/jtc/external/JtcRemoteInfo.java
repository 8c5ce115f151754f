/*
 * Serializable snapshot of one remote domain's settings, addresses, services and counters, filled
 * by JtcAdmin through setters and then read back by clients. Most fields are plain values. The
 * backup address, port and interval arrays form three parallel slots indexed together, and the
 * called-service names and counts form two parallel arrays.
 */
package tmax.jtc.external;

import java.io.Serializable;
import java.util.ArrayList;

public class JtcRemoteInfo implements Serializable {
	/**
	 * A fixed serial version means deserialization checks compare this constant rather than one
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = 6623387443471072L;
	
	private String domainName;
	private String localDomainName;
	private String ip;
	private int port;
	private long interval;
	private String status;
	private int callCount;
	private int replyCount;
	private int prepareCount;
	private int commitCount;
	private int rollbackCount;
	/**
	 * No setter exists; resetRunningRequestCount is the only method that changes it.
	 */
	private int runningRequestCount;
	private int timeout;
	private int txtimeout;
	private int readtimeout;
	private int bufsize;
	private int min;
	private int max;
	private String backup;
	private boolean notx;
	/**
	 * Three backup slots, 0 to 2; an index outside that range throws
	 * ArrayIndexOutOfBoundsException in both the getters and the setters.
	 */
	private String[] backupAddr = new String [3];
	private int[] backupPort = new int [3];
	private long[] backupInterval = new long[3];
	private ArrayList serviceList;
	/**
	 * These start as empty arrays rather than null, so readers can iterate before the statistics
	 * are set.
	 */
	private String[] callSvcList = new String[0];
	private Integer[] callSvcCountList = new Integer[0];

	/**
	 * Every constructor creates serviceList, so getServiceList and addService never see it null.
	 */
	public JtcRemoteInfo() {
		serviceList = new ArrayList();
	}
	public JtcRemoteInfo(String domainName) {
		this.domainName = domainName;
		this.serviceList = new ArrayList();
	}
	public JtcRemoteInfo(String domainName, String localName) {
		this.domainName = domainName;
		this.localDomainName = localName;
		this.serviceList = new ArrayList();
	}
	
	public int getCallCount() { return this.callCount; }
	public int getCommitCount() { return this.commitCount; }
	public int getRollbackCount() { return this.rollbackCount; }
	public String getDomainName() { return this.domainName; }
	public String getLocalDomainName() { return this.localDomainName; }
	public String getIP() { return this.ip; }
	public int getPort() { return this.port; }
	public int getPrepareCount() { return this.prepareCount; }
	public int getReplyCount() { return this.replyCount; }
	public int getRunningRequestCount() { return this.runningRequestCount; }
	public String getStatus() { return this.status; }

	/**
	 * Joins with commas and no spaces, in insertion order; for example ["A","B"] gives "A,B".
	 */
	public String getServiceList() {
		if(this.serviceList.size() == 0) return "";
		String ret = (String)serviceList.get(0);
		for(int i=1 ; i<this.serviceList.size() ; i++) {
			ret += ("," + serviceList.get(i));
		}
		return ret;
	}
	public void addService(String service) {
		// contains is a linear scan, so a repeated service is dropped and keeps its first
		// position.
		if(!this.serviceList.contains(service)) {
			this.serviceList.add(service);
		}
	}

	public void setDomainName(String domainName) { this.domainName = domainName; }
	public void setIP(String IP) { this.ip = IP; }
	public void setPort(int port) { this.port = port; }
	public void setStatus(String status) { this.status = status; }
	
	public int getReadtimeout() {
		return readtimeout;
	}
	public int getTimeout() {
		return timeout;
	}
	public int getTxtimeout() {
		return txtimeout;
	}
	public void setReadtimeout(int timeout) {
		this.readtimeout = timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setTxtimeout(int timeout) {
		this.txtimeout = timeout;
	}
	
	public synchronized void resetRunningRequestCount() {
		this.runningRequestCount = 0;
	}
	
	public int getBufferSize() { return this.bufsize; }
	public void setBufferSize(int bufsize) { this.bufsize = bufsize; }
	
	public int getThreadMin() { return this.min; }
	public int getThreadMax() { return this.max; }
	public void setThreadMin(int min) { this.min = min; }
	public void setThreadMax(int max) { this.max = max; }
	
	public boolean getNotx() { return this.notx; }
	public String getBackup() { return this.backup; }
	/**
	 * The index is the slot number, which is the mirror entry number minus one.
	 */
	public String getBackupAddr(int index) {
		return this.backupAddr[index];
	}
	public int getBackupPort(int index) {
		return this.backupPort[index];
	}
	public long getBackupInterval(int index) {
		return this.backupInterval[index];
	}
	public void setNotx(boolean notx) { this.notx = notx; }
	public void setBackup(String backup) { this.backup = backup; }
	public void setBackupAddr(String addr, int index) {
		this.backupAddr[index] = addr;
	}
	public void setBackupPort(int port, int index) {
		this.backupPort[index] = port;
	}
	public void setBackupInterval(long interval, int index) {
		this.backupInterval[index] = interval;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	/**
	 * These setters feed the *Count getters under different names; for example, setRequest sets
	 * the value that getCallCount returns.
	 */
	public void setRequest(int req) { this.callCount = req; }
	public void setReply(int rep) { this.replyCount = rep; }
	public void setPrepare(int pre) { this.prepareCount = pre; }
	public void setCommit(int com) { this.commitCount = com; }
	public void setRollback(int rol) { this.rollbackCount = rol; }
	
	public long getInterval() { return this.interval; }
	
	/**
	 * The array reference is stored as given, not copied, and it pairs by index with the array
	 * passed to setCallSvcCount.
	 */
	public void setCallSvcList(String[] callSvcList) {
		this.callSvcList = callSvcList;
	}
	
	public void setCallSvcCount(Integer[] callSvcCountList) {
		this.callSvcCountList = callSvcCountList;
	}
	
	public String[] getCallSvcList() {
		return this.callSvcList;
	}
	
	public Integer[] getCallSvcCountList() {
		return this.callSvcCountList;
	}
}
