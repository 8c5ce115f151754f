/*
 * Management interface implemented by JtcAdmin; under standard MBean naming its getters become
 * readable attributes and the rest become operations.
 */
package tmax.jtc.external;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface JtcAdminMBean {
	
	String JTC_TYPE = "JTCConnectionGroup";
	
	String getLogDir();
	String getLogFile();
	String getLogLevel();
	int getLogBufferSize();
	String getLogDateFormat();
	int getLogValidDays();
	
	/**
	 * Raw Map here, which JtcAdmin narrows to Map<?, ?>.
	 */
	Map getLocalDomainsList();
	String getRemoteDomainList(String localName);
	String getClusterInfoList();
	
	/**
	 * Elements are JtcRemoteInfo objects, which are Serializable so they can be sent to remote
	 * clients.
	 */
	ArrayList getJtcRemoteInfo();
	ArrayList getJtcRemoteInfo(String localName);
	
	int getPrepareCount(String localName);
	int getCommitCount(String localName);
	int getRollbackCount(String localName);
	ConcurrentHashMap<String, int[]> getCallCountMap(String localName);
	int getCallCount(String localName, String svcname);
	
	void changeConfiguration(String name);
	
	String getDefaultCharSet();
	String getDefaultTable();
	String getDefaultTableFile();
	String getDefaultTableFile16();
	
}
