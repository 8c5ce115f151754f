/*
 * Carries the immutable settings for one shared connection group. These cover the primary and
 * backup host, the user and domain credentials, the pool size limits, the timeouts, the header
 * type and the event options. The values are set once in the constructor and are only read back
 * through getters. No validation or defaults are applied here.
 */
package tmax.webt.jeus;

/**
 * The settings of a shared connection group, as WebtConnectionPool.createGroup receives them.
 * Timeouts are in seconds; headerType is the index of WebtHeader.getHeaderTypeIndex.
 */
public class WebtXADataSource
{
    private final String hostAddr;
    private final int hostPort;
    /**
     * The backup host and port are stored next to the primary ones. Nothing here checks that they
     * are set.
     */
    private final String hostBackupAddr;
    private final int hostBackupPort;
    private final boolean encryption;
    private final String userName;
    /**
     * Passwords are held and returned as plain Strings. Object.toString is not overridden, so they
     * do not appear when this object is printed.
     */
    private final String userPasswd;
    private final String domainName;
    private final String domainPasswd;
    /**
     * Nothing here checks that initCapacity is at most maxCapacity or that any capacity is
     * positive.
     */
    private final int initCapacity;
    private final int maxCapacity;
    private final int incrementRate;
    private final int maxIdleTime;
    private final boolean provision;
    private final int connectTimeout;
    private final int tpTimeout;
    private final int txTimeout;
    private final int txBlockTimeout;
    /**
     * The value is an index, for example 1 for "extended" as WebtHeader.getHeaderTypeIndex gives
     * it. It is not a name.
     */
    private final int headerType;
    /**
     * The check flag and the event options are stored unchanged; what they trigger is up to the
     * reader.
     */
    private final boolean check;
    private final boolean enableEvent;
    private final int eventFlag;
    private final String eventHandler;

    /**
     * Many parameters of the same type sit side by side, such as the nine ints from initCapacity
     * to headerType. Swapping two of them compiles without error, so callers must follow this
     * exact order.
     */
    public WebtXADataSource(String hostAddr, int hostPort, String hostBackupAddr, int hostBackupPort,
                            boolean encryption, String userName, String userPasswd, String domainName,
                            String domainPasswd, int initCapacity, int maxCapacity, int incrementRate,
                            int maxIdleTime, boolean provision, int connectTimeout, int tpTimeout,
                            int txTimeout, int txBlockTimeout, int headerType, boolean check,
                            boolean enableEvent, int eventFlag, String eventHandler)
    {
        this.hostAddr = hostAddr;
        this.hostPort = hostPort;
        this.hostBackupAddr = hostBackupAddr;
        this.hostBackupPort = hostBackupPort;
        this.encryption = encryption;
        this.userName = userName;
        this.userPasswd = userPasswd;
        this.domainName = domainName;
        this.domainPasswd = domainPasswd;
        this.initCapacity = initCapacity;
        this.maxCapacity = maxCapacity;
        this.incrementRate = incrementRate;
        this.maxIdleTime = maxIdleTime;
        this.provision = provision;
        this.connectTimeout = connectTimeout;
        this.tpTimeout = tpTimeout;
        this.txTimeout = txTimeout;
        this.txBlockTimeout = txBlockTimeout;
        this.headerType = headerType;
        this.check = check;
        this.enableEvent = enableEvent;
        this.eventFlag = eventFlag;
        this.eventHandler = eventHandler;
    }

    public String getHostAddr() { return hostAddr; }
    public int getHostPort() { return hostPort; }
    public String getHostBackupAddr() { return hostBackupAddr; }
    public int getHostBackupPort() { return hostBackupPort; }
    public boolean getEncryption() { return encryption; }
    public String getUserName() { return userName; }
    public String getUserPasswd() { return userPasswd; }
    public String getDomainName() { return domainName; }
    public String getDomainPasswd() { return domainPasswd; }
    public int getInitCapacity() { return initCapacity; }
    public int getMaxCapacity() { return maxCapacity; }
    public int getIncrementRate() { return incrementRate; }
    public int getMaxIdleTime() { return maxIdleTime; }
    public boolean getProvision() { return provision; }
    public int getConnectTimeout() { return connectTimeout; }
    public int getTpTimeout() { return tpTimeout; }
    public int getTxTimeout() { return txTimeout; }
    public int getTxBlockTimeout() { return txBlockTimeout; }
    public int getHeaderType() { return headerType; }
    public boolean getCheck() { return check; }
    public boolean getEnableEvent() { return enableEvent; }
    public int getEventFlag() { return eventFlag; }
    public String getEventHandler() { return eventHandler; }
}
