/*
 * Keeps a process-wide singleton that holds the remote and local domain tables, cluster
 * definitions, the routing maps from service names to domains, and per-local-domain transaction
 * and call counters. init() creates the instance, and configuration setters fill it in. start()
 * then stores the remote table and launches a STARTUP thread. That thread schedules every remote
 * connection and starts every local listener, and an optional alive-monitor thread pings each
 * remote periodically. Service routing tries cluster-bound services, then domain-bound services,
 * then the default remote. Reconfiguration stages new maps through initNewServiceInfo and the add
 * methods with isNew true, then swaps them in with changeNewServiceInfo.
 */
package tmax.jtc;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.jeus.TuxXAResource;
import tmax.jtc.util.TuxFieldGen;
import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtTimer;

/**
 * Tuxedo client main manager<br />
 * 
 */
public class TuxedoManager implements Runnable {
	/**
	 * Result codes of commitTransaction and rollbackTransaction.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = -1;
	public static final int NOT_ACTIVE = -2;

	public static final String DEFAULT_JTC_LOG_KEY = "$JTCLOG$";

	/**
	 * Replaced on every init(); getManager() returns null until init() has run.
	 */
	private static TuxedoManager singleton;

	private Map<String, TuxedoLocalDomain> locals;

	/**
	 * Remote domain name to TuxedoRemoteDomain, assigned only by start(); methods that read it
	 * expect start() to have been called.
	 */
	private Map domains;
	/**
	 * Logical service name to cluster name, filled by addRemoteClusterService.
	 */
	private Map services;

	/*
	 * key = logical service name, value = remote domain name
	 */
	private Map remoteServices;

	/*
	 * key = dmname(logical name), value = TuxedoClusteredDomainInfo
	 */
	private Map clusters;
	/**
	 * Staging maps that stay null until initNewServiceInfo() runs, so the add methods with isNew
	 * true require that call first.
	 */
	private Map newServices;
	private Map newRemoteServices;

	private String defaultDomain;
	private Timer timer;
	/**
	 * Volatile so the monitor thread sees shutdown() clear it; the monitor exits once this no
	 * longer refers to itself.
	 */
	private volatile Thread aliveMonitorThread;

	private Map<String, String> logicalServiceMap;
	private Map<String, String> newLogicalServiceMap;

	private Map<String, Integer> prepare;
	private Map<String, Integer> commit;
	private Map<String, Integer> rollback;

	/**
	 * Local domain name to service name to a two-slot array: index 0 counts calls, index 1 counts
	 * failures.
	 */
	private Map<String, ConcurrentHashMap<String, int[]>> callCounts;
	private String pingSvcname;

	private int aliveInterval = 0;
	/**
	 * Passed unchanged to the ping tpcall; stays -1 unless setAliveMonitor sets it.
	 */
	private int timeout = -1;

	private int default_bufferSize;
	private int default_txTimeout;
	private int default_tpTimeout;
	private int default_readTimeout;
	private int default_inboundThreadPoolSize;

	private String defaultCharSet;

	private String stringFMLTable;
	private String stringFMLTableFile16;
	private String stringFMLTableFile;

	private TuxFieldTable table;

	private Journal logger;

	public static TuxedoManager init() {
		singleton = new TuxedoManager();
		return singleton;
	}

	/**
	 * Must precede start(), which creates the monitor only when interval is above zero; the
	 * monitor multiplies interval by 1000.
	 */
	public void setAliveMonitor(String svcname, int interval, int timeout) {
		pingSvcname = svcname;
		aliveInterval = interval;
		this.timeout = timeout;
	}

	public static TuxedoManager getManager() {
		return singleton;
	}

	public boolean hasDomainName(String dmname) {
		return clusters.containsKey(dmname);
	}

	public Map getRemoteServiceTable() {
		return this.remoteServices;
	}

	public Map getClusterTable() {
		return this.clusters;
	}

	/**
	 * The constructor leaves domains and the three staging maps null.
	 */
	private TuxedoManager() {
		this.locals = new LinkedHashMap<String, TuxedoLocalDomain>();
		this.services = new ConcurrentHashMap();
		this.remoteServices = new ConcurrentHashMap();
		this.clusters = new LinkedHashMap();
		this.timer = new Timer(true);
		this.callCounts = new ConcurrentHashMap<String, ConcurrentHashMap<String, int[]>>();

		this.prepare = new ConcurrentHashMap<String, Integer>();
		this.commit = new ConcurrentHashMap<String, Integer>();
		this.rollback = new ConcurrentHashMap<String, Integer>();

		this.logicalServiceMap = new ConcurrentHashMap<String, String>();

		this.logger = WebtLogger.getLogger(DEFAULT_JTC_LOG_KEY);
	}

	public TuxedoLocalDomain getLocalDomain(String localName) {
		return this.locals.get(localName);
	}

	/** getter/setter */
	public int getTpTimeout() {
		return this.default_tpTimeout;
	}

	public int getTxTimeout() {
		return this.default_txTimeout;
	}

	public int getReadTimeout() {
		return this.default_readTimeout;
	}

	public int getBufferSize() {
		return this.default_bufferSize;
	}

	public void setTpTimeout(int tpTimeout) {
		this.default_tpTimeout = tpTimeout;
	}

	public void setTxTimeout(int txTimeout) {
		this.default_txTimeout = txTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.default_readTimeout = readTimeout;
	}

	public void setBufferSize(int bufferSize) {
		this.default_bufferSize = bufferSize;
	}

	public void setDefaultRemote(String value) {
		this.defaultDomain = value;
	}

	public void setLocalList(LinkedHashMap<String, TuxedoLocalDomain> localList) {
		this.locals = localList;
	}

	public Map<String, TuxedoLocalDomain> getLocalList() {
		return this.locals;
	}

	public void setClusterList(LinkedHashMap<String, TuxedoClusteredDomainInfo> clusterList) {
		this.clusters = clusterList;
	}

	public int getPoolSize() {
		return default_inboundThreadPoolSize;
	}

	public void setPoolSize(int inboundThreadPoolSize) {
		default_inboundThreadPoolSize = inboundThreadPoolSize;
	}

	public int getClusteringCount(String dmname) {
		TuxedoClusteredDomainInfo cinfo = (TuxedoClusteredDomainInfo) clusters.get(dmname);

		// unknown domain
		if (cinfo == null) {
			return 0;
		}

		// return cluster node count
		return cinfo.getRemoteList().size();
	}

	/**
	 * Loads the class by name and calls its static no-argument start() if it exists. Any failure
	 * there is swallowed, and the name is recorded only when start() succeeds. The class is then
	 * instantiated as the field table; load, instantiation or cast failures are wrapped with error
	 * code 4.
	 */
	public void setFMLTable(String fml) throws WebtException {
		try {
			Class clazz = Class.forName(fml);
			try {
				Method method = clazz.getMethod("start", null);
				method.invoke(null, null);
				this.setFMLTableString(fml);
			} catch (Exception e) {
			}
			table = (TuxFieldTable) clazz.newInstance();
		} catch (Exception e) {
			throw new WebtException(4, "failed to initialize FML table " + fml, e);
		}
	}

	private void setFMLTableString(String fml) {
		this.stringFMLTable = fml;
	}

	public String getFMLTableString() {
		return this.stringFMLTable;
	}

	public TuxFieldTable getFMLTable() {
		return table;
	}

	/**
	 * Records the path in the FML32 or the 16-bit slot, depending on isFML32, then builds the
	 * table from that file.
	 */
	public void setFMLTableFromFile(String filepath, boolean isFML32) {
		if (isFML32)
			this.setFMLTableFileString(filepath);
		else
			this.setFMLTableFile16String(filepath);
		this.table = TuxFieldGen.createFieldTableFromFile(filepath, isFML32);
	}

	private void setFMLTableFileString(String stringFMLTableFile) {
		this.stringFMLTableFile = stringFMLTableFile;
	}

	public String getFMLTableFileString() {
		return stringFMLTableFile;
	}

	private void setFMLTableFile16String(String stringFMLTableFile16) {
		this.stringFMLTableFile16 = stringFMLTableFile16;
	}

	public String getFMLTableFile16String() {
		return stringFMLTableFile16;
	}

	/** control */
	public void start(LinkedHashMap<String, TuxedoRemoteDomain> domainTable) {
		this.domains = domainTable;

		// only one remote - set as default remote
		if (this.defaultDomain == null && domainTable.size() == 1) {
			this.defaultDomain = domainTable.keySet().iterator().next();
		}

		// Connecting and listening happen on a separate thread, so start() returns without waiting
		// for them.
		Thread thread = new Thread(this, "STARTUP");
		thread.start();

		if (this.aliveInterval > 0) {
			aliveMonitorThread = new Thread(new TuxedoAliveMonitor(this.pingSvcname, this.aliveInterval,
					this.timeout), "ALIVEMONITOR");
			aliveMonitorThread.setDaemon(true);
			aliveMonitorThread.start();
		}
	}

	/**
	 * Each remote receives this manager before scheduleAll runs. Remotes are scheduled before
	 * local listeners start.
	 */
	public void run() {
		// for remote domain table, connect
		Iterator it = this.domains.values().iterator();
		while (it.hasNext()) {
			TuxedoRemoteDomain domain = (TuxedoRemoteDomain) it.next();

			domain.setManager(this);
			domain.scheduleAll(true, false);
		}

		// for local domain table, start listen
		Iterator it2 = this.locals.values().iterator();
		while (it2.hasNext()) {
			TuxedoLocalDomain local = (TuxedoLocalDomain) it2.next();

			local.startListen();
		}
	}

	public TuxedoRemoteDomain getDomain(String domainName) throws WebtException {
		return getDomain(domainName, null);
	}

	/**
	 * Cluster names take precedence: a name found in the cluster table is resolved through its
	 * cluster info using the remote table and serviceName. A non-cluster value under that key
	 * throws. Other names are looked up directly and yield null when unknown.
	 */
	public TuxedoRemoteDomain getDomain(String domainName, String serviceName) throws WebtException {
		if (clusters != null && clusters.containsKey(domainName)) {
			Object obj = clusters.get(domainName);

			if (obj == null || !(obj instanceof TuxedoClusteredDomainInfo)) {
				throw new WebtException("Invalid cluster object [expect:TuxedoClusteredDomainInfo, object:" + obj
						+ "]");
			}

			TuxedoClusteredDomainInfo cinfo = (TuxedoClusteredDomainInfo) obj;

			return cinfo.getRemoteDomain(domains, serviceName);
		}

		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);

		if (domain == null) {
			return null;
		}

		return domain;
	}

	/** recovery */
	public void outboundComplete(String domainName, TuxedoXid jxid, int opcode) {
		/* 동일하다면 검증할 필요가 없다. */
		int decision = jxid.getDecision();

		if (opcode != decision) {
			if (logger.isLoggable(WebtLogger.INFO)) {
				logger.log("*** HEURISTIC DECISION BY TUXEDO ***");
				logger.log("check transaction : " + jxid);
				logger.log("jeus : " + decision + " , tuxedo : " + opcode);
			}
		}
	}

	/**
	 * Returns true regardless of what recover does.
	 */
	public boolean outboundRecover(TuxedoRemoteDomain domain, TuxedoXid jxid) {
		domain.recover(jxid);

		return true;
	}

	/** shutdown */
	public void shutdown() {
		aliveMonitorThread = null;
		// stop domainConnectors
		Iterator it = domains.values().iterator();
		while (it.hasNext()) {
			TuxedoRemoteDomain info = (TuxedoRemoteDomain) it.next();

			info.shutdown();
		}
	}

	/**
	 * Local domain names are checked first, so a name used both locally and remotely reports the
	 * local domain.
	 */
	public String getDomainInfo(String domainName) throws WebtException {
		if (locals.containsKey(domainName)) {
			return locals.get(domainName).toString();
		} else {
			TuxedoRemoteDomain domain = getDomain(domainName);
			if (domain == null) {
				throw new WebtException("unknown domain " + domainName);
			}
			return domain.toString();
		}
	}

	/**
	 * The array is sized as the sum of both tables; local names come first, then remote names, and
	 * a name present in both appears twice.
	 */
	public String[] getDomainNames() {
		String[] names = new String[locals.size() + domains.size()];
		int i = 0;
		for (Iterator it = locals.keySet().iterator(); it.hasNext();) {
			names[i++] = (String) it.next();
		}

		for (Iterator it = domains.keySet().iterator(); it.hasNext();) {
			names[i++] = (String) it.next();
		}

		return names;
	}

	public TuxedoXid[] getActiveTransactions(String domainName) {
		Object domain = domains.get(domainName);

		if (domain == null)
			return new TuxedoXid[0];

		TuxedoRemoteDomain remoteDomain = (TuxedoRemoteDomain) domain;

		return remoteDomain.getActiveOutboundJxids();
	}

	/**
	 * NOT_ACTIVE covers both an unknown domain and an xid that is not an active outbound
	 * transaction. Any Throwable from commit maps to FAIL.
	 */
	public int commitTransaction(String domainName, TuxedoXid xid) {
		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);

		if (domain == null)
			return NOT_ACTIVE;

		TuxXAResource resource = new TuxXAResource(domain);

		if (domain.checkActiveOutboundJxid(xid)) {
			try {
				resource.commit(xid, false);
			} catch (Throwable xae) {
				return FAIL;
			}

			return SUCCESS;
		} else {
			return NOT_ACTIVE;
		}
	}

	public int rollbackTransaction(String domainName, TuxedoXid xid) {
		TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);

		if (domain == null)
			return NOT_ACTIVE;

		TuxXAResource resource = new TuxXAResource(domain);

		if (domain.checkActiveOutboundJxid(xid)) {
			try {
				resource.rollback(xid);
			} catch (Throwable xae) {
				return FAIL;
			}

			return SUCCESS;
		} else {
			return NOT_ACTIVE;
		}
	}

	/** configuration control */
	public void addRemoteClusterService(String svcName, String clusterName, boolean isNew) {
		// The logical-to-physical entry goes to the staged or live logical map to match isNew.
		String logicalSvcName = this.parsingPhysicalService(svcName, isNew ? newLogicalServiceMap : logicalServiceMap);

		if (isNew) {
			this.newServices.put(logicalSvcName, clusterName);
		} else {
			this.services.put(logicalSvcName, clusterName);
		}
	}

	public void addRemoteDomainService(String svcName, String domainName, boolean isNew) {
		String logicalSvcName = this.parsingPhysicalService(svcName, isNew ? newLogicalServiceMap : logicalServiceMap);

		if (isNew) {
			this.newRemoteServices.put(logicalSvcName, domainName);
		} else {
			this.remoteServices.put(logicalSvcName, domainName);
		}
	}

	/**
	 * Splits on colons. For example, "LSVC:PSVC" maps LSVC to PSVC and returns LSVC, "SVC" maps
	 * SVC to itself, and "A:B:C" throws. Uniqueness is enforced only when a physical part is
	 * given, so a plain name overwrites silently. An empty or all-colon name makes nextToken throw
	 * NoSuchElementException.
	 */
	private String parsingPhysicalService(String svcName, Map<String, String> logicalServiceMap) {
		String logicalSvcName = null;
		String physicalSvcName = null;
		StringTokenizer tokenizer = new StringTokenizer(svcName, ":");
		logicalSvcName = tokenizer.nextToken().trim();

		if (tokenizer.hasMoreTokens()) {
			physicalSvcName = tokenizer.nextToken().trim();

			if (tokenizer.hasMoreTokens()) {
				throw new WebtConfigException("logical(" + logicalSvcName + ") TUXEDO service "
						+ "must be able to have only one physical service name");
			}

			if (logicalServiceMap.containsKey(logicalSvcName)) {
				throw new WebtConfigException("logical(" + logicalSvcName + ") TUXEDO service must be unique");
			}
		} else {
			physicalSvcName = logicalSvcName;
		}

		logicalServiceMap.put(logicalSvcName, physicalSvcName);

		return logicalSvcName;
	}

	/**
	 * When neither map knows the service, the default remote is returned, which may be null.
	 */
	public String getServiceDomain(String svcname) {
		String dmname = (String) this.services.get(svcname);

		if (dmname == null) {
			dmname = (String) this.remoteServices.get(svcname);

			if (dmname == null) {
				return defaultDomain;
			}
		}

		return dmname;
	}

	/**
	 * Runs on the single daemon Timer created in the constructor, so tasks execute one after
	 * another.
	 */
	public void schedule(TimerTask connector, long timeout) {
		timer.schedule(connector, timeout);
	}

	/**
	 * always returns null
	 * 
	 * @return String
	 */
	public String configuration() {
		return null;
	}

	public Map getDomains() {
		return domains;
	}

	/**
	 * Synchronized so that concurrent read-increment-write sequences are not lost; the first call
	 * for a name stores 1.
	 */
	public synchronized void addPrepare(String localName) {
		if (prepare.isEmpty() || !prepare.containsKey(localName)) {
			prepare.put(localName, 1);
		} else {
			prepare.put(localName, prepare.get(localName) + 1);
		}
	}

	public synchronized void addCommit(String localName) {
		if (commit.isEmpty() || !commit.containsKey(localName)) {
			commit.put(localName, 1);
		} else {
			commit.put(localName, commit.get(localName) + 1);
		}
	}

	public synchronized void addRollback(String localName) {
		if (rollback.isEmpty() || !rollback.containsKey(localName)) {
			rollback.put(localName, 1);
		} else {
			rollback.put(localName, rollback.get(localName) + 1);
		}
	}

	/**
	 * Reading an unknown name also inserts a zero entry for it.
	 */
	public synchronized int getPrepare(String localName) {
		if (prepare.isEmpty() || !prepare.containsKey(localName)) {
			prepare.put(localName, 0);

			return 0;
		} else {
			return prepare.get(localName);
		}
	}

	public synchronized int getCommit(String localName) {
		if (commit.isEmpty() || !commit.containsKey(localName)) {
			commit.put(localName, 0);

			return 0;
		} else {
			return commit.get(localName);
		}
	}

	public synchronized int getRollback(String localName) {
		if (rollback.isEmpty() || !rollback.containsKey(localName)) {
			rollback.put(localName, 0);

			return 0;
		} else {
			return rollback.get(localName);
		}
	}

	/**
	 * Mode 0 registers the service without changing existing counts, mode 1 adds a call, and any
	 * other mode adds a failure. For example, {3,1} with mode 1 becomes {4,1}. A fresh array is
	 * stored each time instead of mutating the old one.
	 */
	public synchronized void addCallCount(String localName, String svcname, int mode) {
		if (callCounts.isEmpty() || !callCounts.containsKey(localName)) {
			callCounts.put(localName, new ConcurrentHashMap<String, int[]>());
		}

		ConcurrentHashMap<String, int[]> callcount = callCounts.get(localName);

		int[] count = callcount.get(svcname);

		if (count == null) {
			count = new int[] { 0, 0 };
		}

		if (mode == 0) {
			callcount.put(svcname, count);
		} else if (mode == 1) {
			callcount.put(svcname, new int[] { count[0] + 1, count[1] });
		} else {
			callcount.put(svcname, new int[] { count[0], count[1] + 1 });
		}
	}

	/**
	 * localName must already be registered, for instance by initJeusSvcMBean; otherwise the outer
	 * lookup returns null and this throws NullPointerException.
	 */
	public int getCallCount(String localName, String svcname) {
		int[] ret = callCounts.get(localName).get(svcname);

		if (ret == null) {
			return 0;
		} else {
			return ret[0];
		}
	}

	public int getFailCount(String localName, String svcname) {
		int[] ret = callCounts.get(localName).get(svcname);

		if (ret == null) {
			return 0;
		} else {
			return ret[1];
		}
	}

	public ConcurrentHashMap<String, int[]> getCallCountMap(String localName) {
		return callCounts.get(localName);
	}

	public Journal getLogger() {
		return logger;
	}

	/**
	 * The interval is taken only from setAliveMonitor.
	 */
	public void setAliveInterval(int interval) {
		// no-op
	}

	/**
	 * Loops forever: waits one interval, checks that it is still the current monitor, then pings
	 * every remote domain with a one-character string buffer through the configured ping service.
	 */
	private class TuxedoAliveMonitor implements Runnable {
		private long interval;
		private String svcname;
		private WebtTimer timer;
		private int timeout;

		public TuxedoAliveMonitor(String svcname, int interval, int timeout) {
			this.svcname = svcname;
			this.interval = interval * 1000;
			this.timer = new WebtTimer();
			this.timeout = timeout;
		}

		public void run() {
			while (true) {
				timer.start(interval);

				// Repeats until the timer has fully run out.
				while (timer.remaining() > 0) {
					timer.elapsWhile(interval);
				}
				if (aliveMonitorThread != Thread.currentThread()) {
					return;
				}

				Iterator it = domains.keySet().iterator();

				while (it.hasNext()) {
					String domainName = (String) it.next();
					TuxService pingService = new TuxService(domainName, svcname);
					TuxedoRemoteDomain domain = (TuxedoRemoteDomain) domains.get(domainName);

					try {
						TuxBuffer buf = pingService.createStringBuffer();
						buf.setString("a");

						if (logger.isLoggable(WebtLogger.DEBUG)) {
							logger.debug(domainName + " ping start. timeout : " + timeout);
						}

						pingService.tpcall(buf, timeout);
					} catch (WebtException we) {
						// only these two error codes count as a failed ping
						if (we.getTPError() == 13 || we.getTPError() == 28) {
							if (logger.isLoggable(WebtLogger.DEBUG)) {
								logger.debug(domainName + " ping failed.");
							}

							// Only TP errors 13 and 28 close the domain; any other WebtException
							// is logged as a successful ping.
							domain.closed();
						} else {
							if (logger.isLoggable(WebtLogger.DEBUG)) {
								logger.debug(domainName + " ping success.");
							}
						}
					} catch (Throwable t) {
						if (logger.isLoggable(WebtLogger.INFO)) {
							logger.info(MessageUtil.getText(domainName, 8607), t);
						}
					}
				}
			}
		}
	}

	/** for dynamic configuration */
	public void initNewServiceInfo() {
		this.newRemoteServices = new Hashtable<String, String>();
		this.newServices = new Hashtable<String, String>();
		this.newLogicalServiceMap = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Swaps references only, so the staged maps become live. Further isNew additions then change
	 * the live maps unless initNewServiceInfo is called again.
	 */
	public void changeNewServiceInfo() {
		this.remoteServices = this.newRemoteServices;
		this.services = this.newServices;
		this.logicalServiceMap = this.newLogicalServiceMap;
	}

	public String[] getClusterDomainNames() {
		String[] result = new String[0];

		if (clusters != null) {
			result = (String[]) clusters.keySet().toArray(new String[0]);
		}

		return result;
	}

	/**
	 * Registers every beans and EJB service of the local domain with zero counts, using mode 0, so
	 * the count getters find an entry for them.
	 */
	public void initJeusSvcMBean(String localDomainName) {
		JeusServices svcs = getLocalDomain(localDomainName).getServices();

		for (int i = 0; i < svcs.getBeansServiceList().length; i++) {
			addCallCount(localDomainName, svcs.getBeansServiceList()[i].getServiceName(), 0);
		}

		for (int i = 0; i < svcs.getEJBServiceList().length; i++) {
			addCallCount(localDomainName, svcs.getEJBServiceList()[i].getServiceName(), 0);
		}
	}

	/**
	 * Lists cluster-bound services first, then domain-bound services, one tab-separated line each,
	 * followed by their total.
	 */
	public String servicestoString() {
		StringBuffer result = new StringBuffer();

		result.append("\n");

		result.append("\t>>>>> Tuxedo Outbound Service(s) <<<<<\n");

		Map[] svcMap = new Map[] { services, remoteServices };

		int count = 0;

		for (int i = 0; i < svcMap.length; i++) {
			Iterator keys = svcMap[i].keySet().iterator();

			while (keys.hasNext()) {
				String svcName = (String) keys.next();
				String domainName = (String) svcMap[i].get(svcName);

				result.append("\t" + svcName + "\t:" + domainName + "\n");

				count++;
			}
		}

		result.append("\t>>>>> count : " + count + " <<<<<\n");

		return result.toString();
	}

	/**
	 * Returns false for names that are not in the cluster table.
	 */
	public boolean isAcallRetry(String dmname) {
		TuxedoClusteredDomainInfo cinfo = (TuxedoClusteredDomainInfo) clusters.get(dmname);

		// unknown domain
		if (cinfo == null) {
			return false;
		}

		return cinfo.isAcallRetry();
	}

	/**
	 * Returns null when the logical name was never registered.
	 */
	public String getPhysicalServiceName(String serviceName) {
		if (logicalServiceMap.containsKey(serviceName)) {
			return logicalServiceMap.get(serviceName);
		}

		return null;
	}

	public String getDefaultCharSet() {
		return this.defaultCharSet;
	}

	public void setDefaultCharSet(String defaultChar) {
		this.defaultCharSet = defaultChar;
	}

	public Map<String, TuxedoClusteredDomainInfo> getClusterList() {
		return clusters;
	}
}
