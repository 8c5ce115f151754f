/*
 * Picks one remote domain for a clustered domain name from an ordered list of domain names, using
 * either round robin or least running request. Each list entry is looked up in the caller's map.
 * An entry qualifies only if it is present, its status is CONNECTED, and getAvailable(serviceName,
 * noentTime) returns true. Both strategies read and advance the same index cursor. getRemoteDomain
 * is the synchronized entry point. The two strategy methods are public but not synchronized, and
 * they also change index.
 */
package tmax.jtc;

import java.util.ArrayList;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.WebtLogger;

public class TuxedoClusteredDomainInfo {

    String domainName;
    /**
     * Must hold only String domain names. Any other element makes both selection methods throw
     * WebtException when they reach it.
     */
    ArrayList remoteList;
    int loadbalancing;
    /**
     * Cursor into remoteList shared by both strategies. It may run one past the end and is wrapped
     * back to 0 before its next use.
     */
    int index;
    Journal logger;

    /**
     * Passed to every getAvailable check, together with the service name.
     */
    long noentTime;
    boolean acallRetry;

    public static final int ROUND_ROBIN = 0;
    public static final int LEAST_RUNNING_REQUEST = 1;

    public TuxedoClusteredDomainInfo(String domainName, ArrayList remoteList, int loadbalancing,
            long noentTime, boolean acallRetry) {
        this.domainName = domainName;
        this.remoteList = remoteList;
        this.loadbalancing = loadbalancing;
        this.index = 0;
        this.logger = WebtLogger.getLogger("$JTCLOG$");

        this.noentTime = noentTime;
        this.acallRetry = acallRetry;
    }

    public ArrayList getRemoteList() {
        return remoteList;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        String loadbalancing = null;

        // Any value other than ROUND_ROBIN is labelled as least running request here, even though
        // getRemoteDomain rejects values other than 0 and 1.
        if (this.loadbalancing == ROUND_ROBIN) {
            loadbalancing = "Round-robin";
        } else {
            loadbalancing = "Least running request";
        }

        buf.append("remoteList : ").append(remoteList).append(" LoadBalancing : ")
                .append(loadbalancing).append(" noentry time : ").append(noentTime);

        return buf.toString();
    }

    public TuxedoRemoteDomain getRemoteDomainByRoundRobin(Map domains, String serviceName) {
        int size = remoteList.size();
        TuxedoRemoteDomain domain = null;
        Object obj = null;

        // Tries at most size entries, starting at the cursor and wrapping. For example, with size
        // 3 and index 2 it checks 2, 0, then 1. An empty list returns null and leaves index
        // unchanged.
        for (int i = 0; i < size; i++) {
            if (index >= size)
                index = 0;

            obj = remoteList.get(index);

            if (obj instanceof String) {
                domain = (TuxedoRemoteDomain) domains.get((String) obj);
            } else {
                throw new WebtException(
                        "Invalid remote list object [[expect:String, object:" + obj + "]");
            }
            // use the first connected domain that can serve the service
            if (domain != null && domain.getStatus() == DomainStatus.CONNECTED.value()
                    && domain.getAvailable(serviceName, noentTime)) {
                // Moves the cursor past the chosen entry, so the next call starts with the
                // following domain.
                index++;
                return domain;
            }
            index++;
        }
        return null;
    }

    public TuxedoRemoteDomain getRemoteDomainByLeastRunningRequest(Map domains, String serviceName) {
        int size = remoteList.size();
        int mincall = Integer.MAX_VALUE; // integer max
        Object obj = null;
        TuxedoRemoteDomain resultDomain = null;

        TuxedoRemoteDomain domain = null;

        // select to min running request count from domain list
        for (int i = 0; i < size; i++) {
            if (index >= size)
                index = 0;

            obj = remoteList.get(index);

            if (obj instanceof String) {
                domain = (TuxedoRemoteDomain) domains.get((String) obj);
            } else {
                throw new WebtException(
                        "Invalid remote list object [expect:String, object:" + obj + "]");
            }

            // The strict comparison keeps the first qualifying domain in scan order on ties. For
            // example, counts 2, 1, 1 scanned from index 0 select the entry at index 1.
            if (domain != null
                    && domain.getRunningRequestCount() < mincall
                    && domain.getStatus() == DomainStatus.CONNECTED.value()
                    && domain.getAvailable(serviceName, noentTime)) {
                mincall = domain.getRunningRequestCount();
                resultDomain = domain;
            }
            index++;
        }

        // Null means no entry qualified.
        if (resultDomain != null) {
            return resultDomain;
        } else {
            return null;
        }
    }

    /**
     * Synchronized so concurrent callers do not interleave their updates to index. An unknown
     * loadbalancing value throws WebtServiceException. A null result is only logged and is still
     * returned to the caller.
     */
    public synchronized TuxedoRemoteDomain getRemoteDomain(Map domains, String serviceName) {
        TuxedoRemoteDomain resultDomain = null;

        if (loadbalancing == ROUND_ROBIN) {
            resultDomain = getRemoteDomainByRoundRobin(domains, serviceName);
        } else if (loadbalancing == LEAST_RUNNING_REQUEST) {
            resultDomain = getRemoteDomainByLeastRunningRequest(domains, serviceName);
        } else {
            throw new WebtServiceException("not available load balancer : " + domainName);
        }

        if (resultDomain == null) {
            logger.log("not available remote domain for clustered domain : " + domainName);
        }

        return resultDomain;
    }

    public String getClusterName() {
        return domainName;
    }
    
    public boolean isAcallRetry() {
    	return acallRetry;
    }
}
