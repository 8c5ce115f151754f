/*
 * Serves, as a management bean, read-only views of the TuxedoManager singleton's log settings,
 * local and remote domains, clusters and transaction counters, plus one call that reloads
 * configuration. The class has no fields, so every method asks TuxedoManager.getManager() afresh
 * and returns what the manager holds at that moment. The remote-domain path walks every registered
 * remote domain and builds one JtcRemoteInfo for each. It fills that object in a fixed sequence of
 * helpers: basic settings, addresses, matching service table entries, counters, then per-service
 * call statistics.
 */
package tmax.jtc.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tmax.common.util.logging.Journal;
import tmax.jtc.DomainAddress;
import tmax.jtc.TuxedoClusteredDomainInfo;
import tmax.jtc.TuxedoManager;
import tmax.jtc.TuxedoRemoteDomain;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtProperties;

public class JtcAdmin implements JtcAdminMBean {

	/**
	 * The manager's map is returned as is; the wildcard types leave key and value types to the
	 * manager.
	 */
	public Map<?, ?> getLocalDomainsList() {
		return TuxedoManager.getManager().getLocalList();
	}
	
	public String getLogDir() {
		Journal logger = TuxedoManager.getManager().getLogger();
		// Only a WebtJournal exposes these settings; any other Journal yields the literal text
		// "null", not a null reference, so callers always receive a printable string.
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getDir();
		}
		return "null";
	}
	
	public String getLogFile() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getFileName();
		}
		return "null";
	}
	
	public String getLogLevel() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getLogLevelString();
		}
		return "null";
	}
	public int getLogBufferSize() {
		Journal logger = TuxedoManager.getManager().getLogger();
		// Numeric log settings fall back to 0 rather than "null" when the logger is not a
		// WebtJournal.
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getLogBufSize();
		}
		return 0;
	}
	public String getLogDateFormat() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getLogDateFormat();
		}
		return "null";
	}
	public int getLogValidDays() {
		Journal logger = TuxedoManager.getManager().getLogger();
		if(logger instanceof WebtJournal) {
			return ((WebtJournal)logger).getLogValidDays();
		}
		return 0;
	}
	
	public String getRemoteDomainList(String localName) {
		ArrayList<String> domains = TuxedoManager.getManager()
			.getLocalDomain(localName).getDomainList();
		// A null or empty list gives the text "not defined" instead of an empty string.
		if(domains == null || domains.isEmpty()) {
			return "not defined";
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 0, size = domains.size();
				i < size; ++i) {
				sb.append(domains.get(i));
				// The separator goes only between entries: for three names A, B, C it is appended
				// after i=0 and i=1 but not i=2, giving "A, B, C".
				if(i + 1 < size) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Encodes all clusters as "name1:r1,r2|name2:r3": a colon after the cluster name, commas with
	 * no space between remotes, and a pipe between clusters, in the map's key iteration order. A
	 * null or empty cluster map gives "".
	 */
	public String getClusterInfoList() {
		
		Map<String, TuxedoClusteredDomainInfo> clusters = TuxedoManager.getManager()
		.getClusterList();
		String ret = "";
		if(clusters == null || clusters.isEmpty()) {
			return ret;
		} else {
			int j = 0;
			for (Iterator<String> itr = clusters.keySet().iterator(); itr.hasNext();) {
				TuxedoClusteredDomainInfo clusterInfo = clusters.get(itr.next());
				ArrayList list = clusterInfo.getRemoteList();
				String remotes = "";
				// A cluster whose remote list is empty still appears, as "name:".
				for (int i = 0; i < list.size(); i++) {
					if (i == 0) {
						remotes += list.get(0);
					} else {
						remotes += ("," + list.get(i));
					}
				}
				// j counts the clusters already written, so only the first one is written without
				// a leading "|".
				if (j == 0) 
				    ret += (clusterInfo.getClusterName() + ":" + remotes);
				else 
					ret += ("|" + clusterInfo.getClusterName() + ":" + remotes);

				j++;
			}
			return ret;
		}
	}
	
	public ArrayList getJtcRemoteInfo() {
		// A null local name means remote domains of every local domain are included.
		return _getJtcRemoteInfo(null);
	}
	
	public ArrayList getJtcRemoteInfo(String localName) {
		return _getJtcRemoteInfo(localName);
	}
	
	/**
	 * Each domain is handled inside its own try block, so any exception while reading one domain
	 * prints a stack trace and skips only that domain. The returned list can therefore hold fewer
	 * entries than there are registered domains.
	 */
	private ArrayList _getJtcRemoteInfo(String localName) {
		boolean isAll = (localName == null);
		ArrayList result = new ArrayList();
		Map domains =
			TuxedoManager.getManager().getDomains();
		Iterator iter = domains.keySet().iterator();
		while(iter.hasNext()) {
			String name = (String)iter.next();
			try {
				TuxedoRemoteDomain domain =
					(TuxedoRemoteDomain)domains.get(name);
				// When a local name is given, domains attached to another local domain are
				// skipped.
				if(!isAll && !domain.getLocalDomainName().equals(localName)) {
					continue;
				}
				JtcRemoteInfo jtcinfo =
					new JtcRemoteInfo(domain.getDomainName(), domain.getLocalDomainName());
				fillJtcRemoteBasicInfo(domain, jtcinfo);
				//set backup/mirror address
				fillJtcRemoteAddressInfo(domain, jtcinfo);
				//set service list which is in table of domain
				fillJtcRemoteSvcTableInfo(domain, jtcinfo);
				//set count value
				jtcinfo.setRequest(domain.getHandler().getInnerConnection().getCallCount());
				// Request and reply counts come from the handler's inner connection, while commit,
				// prepare and rollback counts come from the domain object itself.
				jtcinfo.setReply(domain.getHandler().getInnerConnection().getReplyCount());
				jtcinfo.setCommit(domain.getCommitCount());
				jtcinfo.setPrepare(domain.getPrepareCount());
				jtcinfo.setRollback(domain.getRollbackCount());
				fillJtcRemoteSvcStat(domain, jtcinfo);
				result.add(jtcinfo);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Splits the per-service statistics map into two parallel arrays. keySet and values of one
	 * unmodified HashMap iterate in the same order, so name i matches count i. A value that is not
	 * an Integer makes toArray throw ArrayStoreException, which the caller catches.
	 */
	private void fillJtcRemoteSvcStat(TuxedoRemoteDomain domain,
										JtcRemoteInfo jtcinfo) {
		
		HashMap svcStat = domain.getHandler().getInnerConnection().getSvcStat();
		String[] callSvcList = (String[])svcStat.keySet().toArray(new String[0]);
		Integer[] callSvcCountList = (Integer[])svcStat.values().toArray(new Integer[0]);
		jtcinfo.setCallSvcList(callSvcList);
		jtcinfo.setCallSvcCount(callSvcCountList);
		
	}
	
	/**
	 * Scans the whole global service table, which maps service name to remote domain name, and
	 * keeps the services mapped to this domain. addService drops repeats.
	 */
	private void fillJtcRemoteSvcTableInfo(TuxedoRemoteDomain domain,
											JtcRemoteInfo jtcinfo) {
		Map svctable = 
			TuxedoManager.getManager().getRemoteServiceTable();
		Iterator iter2 = svctable.keySet().iterator();
		while(iter2.hasNext()) {
			String svcname = (String)iter2.next();
			// A value that is not a String throws ClassCastException here, which skips this domain
			// in the caller.
			if(((String)svctable.get(svcname)).equals(domain.getDomainName())) {
				jtcinfo.addService(svcname);
			}
		}
	}
	
	/**
	 * The first mirror entry becomes the primary address, and entry i after it goes to backup slot
	 * i-1. Only four entries fit: a fifth (i=4) targets slot 3, outside the three-slot arrays, and
	 * throws.
	 */
	private void fillJtcRemoteAddressInfo(TuxedoRemoteDomain domain,
											JtcRemoteInfo jtcinfo) {
		List mirrors =
			domain.getMirros();
		Iterator listiter = mirrors.iterator();
		int i = 0;
		while(listiter.hasNext()) {
			DomainAddress domaddr = (DomainAddress)listiter.next();
			if(i == 0) {
				jtcinfo.setIP(domaddr.getAddress());
				jtcinfo.setPort(domaddr.getPort());
				jtcinfo.setInterval(domaddr.getInterval());
			} else {
				jtcinfo.setBackupAddr(domaddr.getAddress(), i-1);
				jtcinfo.setBackupPort(domaddr.getPort(), i-1);
				jtcinfo.setBackupInterval(domaddr.getInterval(), i-1);
			}
			i++;
		}
	}
	
	
	private void fillJtcRemoteBasicInfo(TuxedoRemoteDomain domain,
										JtcRemoteInfo jtcinfo) {
		jtcinfo.setBufferSize(domain.getBufferSize());
		jtcinfo.setTimeout(domain.getTpTimeout());
		jtcinfo.setTxtimeout(domain.getTxTimeout());
		jtcinfo.setReadtimeout(domain.getReadTimeout());
		// Thread bounds are read from the inner connection, while the other settings come from the
		// domain.
		jtcinfo.setThreadMin(domain.getHandler().getInnerConnection().getThreadMin());
		jtcinfo.setThreadMax(domain.getHandler().getInnerConnection().getThreadMax());
		jtcinfo.setNotx(domain.isNotx());
		jtcinfo.setBackup(domain.getBackup());
		jtcinfo.setStatus(domain.getStatusString());
		jtcinfo.setDomainName(domain.getDomainName());
	}
	
	/**
	 * These counters are looked up by local domain name in the manager, unlike the per-remote
	 * counts set in getJtcRemoteInfo.
	 */
	public int getPrepareCount(String localName) {
		return TuxedoManager.getManager().getPrepare(localName);
	}
	public int getCommitCount(String localName) {
		return TuxedoManager.getManager().getCommit(localName);
	}
	public int getRollbackCount(String localName) {
		return TuxedoManager.getManager().getRollback(localName);
	}
	public int getCallCount(String localName, String svcname) {
		return TuxedoManager.getManager().getCallCount(localName, svcname);
	}
	public ConcurrentHashMap<String, int[]> getCallCountMap(String localName) {
		return TuxedoManager.getManager().getCallCountMap(localName);
	}
	
	public void changeConfiguration(String name) {
		// The name is passed straight through; what it denotes is decided by reconfigJTC.
		WebtProperties.reconfigJTC(name);
	}
	
	/* default charset */
	public String getDefaultCharSet(){
		return TuxedoManager.getManager().getDefaultCharSet();
	}
	
	public String getDefaultTable(){
		String fmlTable = TuxedoManager.getManager().getFMLTableString();
		// The FML table getters report "NONE" when the manager holds no value, rather than
		// returning null.
		return fmlTable == null? "NONE":fmlTable;
	}

	public String getDefaultTableFile(){
		String fmlTableFile = TuxedoManager.getManager().getFMLTableFileString();
		return fmlTableFile == null? "NONE":fmlTableFile;
	}
	
	public String getDefaultTableFile16(){
		String fmlTableFile16 = TuxedoManager.getManager().getFMLTableFile16String();
		return fmlTableFile16 == null? "NONE":fmlTableFile16;
	}
	
}
