/*
 * Exposes a shared connection group as a management bean by passing each call on to objects it
 * holds. Connection settings such as addresses, credentials, timeouts and XA support come from the
 * data source taken from the group at construction. Pool tuning, address listings and connection
 * checks go to the group itself. The overloads that take a pool name look another group up through
 * WebtConnectionPool's static methods instead of using this one. A statistics holder set through
 * setStatistic is kept in a stats object created along with this bean.
 */
package jeus.management.j2ee.webt;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.servlet.WebtConnectionGroupMo;
import jeus.management.j2ee.statistics.StatisticHolder;

import tmax.webt.WebtConnectionPool;
import tmax.webt.io.AbstractSharedConnectionGroup;
import tmax.webt.io.WebtConnectionPoolInfo;
import tmax.webt.jeus.WebtXADataSource;

public class WebtSharedResource extends WebtConnectionGroupMo implements WebtSharedResourceMBean {
    private final AbstractSharedConnectionGroup target;
    private final WebtXADataSource datasource;
    private final WebtSharedResourceStatsImpl stats;

    /**
     * The data source is read once here, so every getter that uses it reads from that same object;
     * the group passed in must be non-null.
     */
    public WebtSharedResource(AbstractSharedConnectionGroup target, MBeanServer mbeanServer) {
        super(target, mbeanServer);
        this.target = target;
        this.datasource = target.getDataSource();
        this.stats = new WebtSharedResourceStatsImpl();
    }

    public void setStatistic(StatisticHolder statistic) {
        this.stats.setStatistic(statistic);
    }

    public String getMainAddress() {
        return this.datasource.getMainAddress();
    }

    public String getBackupAddress() {
        return this.datasource.getBackupAddress();
    }

    public String getUserName() {
        return this.datasource.getUserName();
    }

    public String getUserPassword() {
        return this.datasource.getUserPassword();
    }

    public String getDomainName() {
        return this.datasource.getDomainName();
    }

    public String getDomainPassword() {
        return this.datasource.getDomainPassword();
    }

    public int getTpTimeout() {
        return this.datasource.getTpTimeout();
    }

    public int getTxTimeout() {
        return this.datasource.getTxTimeout();
    }

    public int getTxBlockTimeout() {
        return this.datasource.getTxBlockTimeout();
    }

    public int getConnectTimeout() {
        return this.datasource.getConnectTimeout();
    }

    public int getEventFlag() {
        return this.datasource.getEventFlag();
    }

    public String getHandlerName() {
        return this.datasource.getHandlerName();
    }

    public boolean isSupportXA() {
        return this.datasource.isSupportXA();
    }

    /**
     * Rate and idle time are read from and written to the held group directly, with no copy kept
     * in this bean.
     */
    public int getRate() {
        return this.target.getRate();
    }

    public void setRate(int rate) {
        this.target.setRate(rate);
    }

    public long getIdleTime() {
        return this.target.getIdleTime();
    }

    public void setIdleTime(long idleTime) {
        this.target.setIdleTime(idleTime);
    }

    public List webtConAddressPortInfo() {
        return this.target.webtConAddressPortInfo();
    }

    public WebtConnectionPoolInfo getWebtConnectionPooInfo() {
        return this.target.getConnectionPoolInfo();
    }

    /**
     * Failback and shrink both call checkConnections and differ only in the flag: true here, false
     * in webtShrink.
     */
    public void webtFailback() {
        this.target.checkConnections(true);
    }

    public void webtShrink() {
        this.target.checkConnections(false);
    }

    public String getexportName() {
        return this.target.getName();
    }

    /**
     * Looks up the pool by name instead of using this bean's group.
     */
    public WebtConnectionPoolInfo getWebtConnectionPooInfo(String cpname) {
        return WebtConnectionPool.getWebtConnectionPooInfo(cpname);
    }

    public void webtFailback(String cpname) {
        // The group found by name is cast to AbstractSharedConnectionGroup, so a group of another
        // type throws ClassCastException; a null lookup result throws NullPointerException on the
        // next call.
        AbstractSharedConnectionGroup group = (AbstractSharedConnectionGroup) WebtConnectionPool.getGroup(cpname);
        group.checkConnections(true);
    }

    public void webtShrink(String cpname) {
        AbstractSharedConnectionGroup group = (AbstractSharedConnectionGroup) WebtConnectionPool.getGroup(cpname);
        group.checkConnections(false);
    }

    public List webtConAddressPortInfo(String cpname) {
        AbstractSharedConnectionGroup group = (AbstractSharedConnectionGroup) WebtConnectionPool.getGroup(cpname);
        return group.webtConAddressPortInfo();
    }

    public Stats getPoolStats() {
        return null;
    }
}
