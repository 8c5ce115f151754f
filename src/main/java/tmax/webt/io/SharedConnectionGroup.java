/*
 * Pools WebtConnections to the data source's host address, each falling back to the backup address
 * when the host refuses. Connections are handed out and taken back under the group's own lock.
 * getConnection first waits out any WebtConnectionPool hold, then takes the newest idle
 * connection, opens more up to maxCapacity, or waits until release or close wakes it.
 * WebtConnection.close calls release, and close marks the group closed for good. The pool monitor
 * calls checkConnections to drop dead idle connections, move connections back from the backup
 * address, and close old ones above initCapacity. getDataSourceReference turns the settings into a
 * naming Reference.
 */
package tmax.webt.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.WebtTimer;

/**
 * A pool of connections to one server address (with its backup). Idle connections are kept
 * oldest first; getConnection takes the newest.
 */
public class SharedConnectionGroup extends WebtConnectionGroup
{
    /**
     * Parallel to EVENT_FLAGS: the name at index i goes with the flag at index i, so broadcast is
     * 2 and acall is 0x10.
     */
    private static final String[] EVENT_NAMES = {"broadcast", "notify", "sendtocli", "acall"};
    private static final int[] EVENT_FLAGS = {2, 4, 8, 0x10};

    private final WebtXADataSource dataSource;
    /**
     * New and returned connections are added at the end, so index 0 is the oldest; every
     * connection in this list has an entry in idleSince.
     */
    private final List<WebtConnection> idle = new ArrayList<WebtConnection>();
    private final Map<WebtConnection, Long> idleSince = new HashMap<WebtConnection, Long>();
    /**
     * Connections given out and not yet released; a connection is in idle or used, never both.
     */
    private final List<WebtConnection> used = new ArrayList<WebtConnection>();
    private final Journal logger = WebtLogger.getDefaultLogger();
    /**
     * Once set it is never cleared; getConnection refuses and release disconnects from then on.
     */
    private boolean closed;

    public SharedConnectionGroup(String groupName, WebtXADataSource dataSource)
    {
        super(groupName, "shared");
        this.dataSource = dataSource;
        // With provision on, initCapacity connections are opened now. A failure is only logged,
        // and connections opened before it stay in the pool.
        if (dataSource.getProvision()) {
            try {
                open(dataSource.getInitCapacity());
            } catch (IOException e) {
                logger.log("connection group " + name + " : initial connections failed", e);
            }
        }
    }

    private void open(int count) throws IOException
    {
        for (int i = 0; i < count; i++) {
            // Each connection may land on the backup address when the host refuses.
            WebtConnection conn = newConnection(dataSource.getHostBackupAddr());
            idle.add(conn);
            idleSince.put(conn, System.currentTimeMillis());
            if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("connection group " + name + " : opened " + conn);
        }
    }

    private WebtConnection newConnection(String backupAddr) throws IOException
    {
        // connectTimeout is in seconds; the socket connect takes milliseconds.
        return new WebtConnection(this, dataSource.getHostAddr(), dataSource.getHostPort(),
            backupAddr, dataSource.getHostBackupPort(), dataSource.getConnectTimeout() * 1000);
    }

    public WebtConnection getConnection()
    {
        // The connect timeout doubles as the time to wait for a free connection.
        return getConnection(dataSource.getConnectTimeout() * 1000L);
    }

    /**
     * Waits up to timeout ms for a free connection, opening incrementRate more while the group
     * is below maxCapacity.
     */
    public WebtConnection getConnection(long timeout)
    {
        WebtTimer timer = new WebtTimer(timeout);
        // While a reconfiguration hold lasts longer than timeout, the request fails with error 28
        // before touching the pool.
        if (!WebtConnectionPool.waitHold(timeout)) {
            throw new WebtException(28, "connection group " + name + " is held for reconfiguration");
        }
        timer.elapsed();
        synchronized (this) {
            while (true) {
                // Checked on every pass, including after close wakes waiters, so they fail with
                // error 28 instead of waiting on.
                if (closed) throw new WebtException(28, "connection group " + name + " is removed");
                while (!idle.isEmpty()) {
                    // Takes from the end, the most recently returned connection, so the older ones
                    // keep aging and checkConnections can trim them.
                    WebtConnection conn = idle.remove(idle.size() - 1);
                    idleSince.remove(conn);
                    // With check on, a dead connection is closed and the next idle one tried,
                    // until one is alive or none are left.
                    if (dataSource.getCheck() && !conn.isAlive()) {
                        if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("connection group " + name + " : dropped closed " + conn);
                        conn.disconnect();
                        continue;
                    }
                    used.add(conn);
                    return conn;
                }
                // Idle is empty here, so used alone is the group's size. With max 10, 8 used and
                // rate 5, two are opened; a rate of 0 or less still opens 1.
                int room = dataSource.getMaxCapacity() - used.size();
                if (room > 0) {
                    try {
                        // Connects run under the group lock, so other callers and release block
                        // until they finish.
                        open(Math.min(Math.max(1, dataSource.getIncrementRate()), room));
                    } catch (IOException e) {
                        // If some connections opened before the failure, the loop hands one of
                        // them out; only when none opened does the caller get error 28.
                        if (idle.isEmpty()) {
                            throw new WebtException(28, "connection group " + name + " : can't connect", e);
                        }
                    }
                    continue;
                }
                // The group is full and nothing is idle: fail with error 28 once the time is used
                // up, else wait for release or close.
                if (timer.elapsed() == 0) {
                    throw new WebtException(28, "connection group " + name + " : no free connection in " + timeout + " ms");
                }
                try {
                    wait(timer.remaining());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before failing, so the caller can still see
                    // it.
                    Thread.currentThread().interrupt();
                    throw new WebtException(28, "connection group " + name + " : interrupted", e);
                }
            }
        }
    }

    /**
     * Takes back a connection that getConnection gave out; WebtConnection.close calls it.
     */
    public synchronized void release(WebtConnection conn)
    {
        // A connection this group didn't give out, or one already released, is ignored, so closing
        // twice never puts it in idle twice.
        if (!used.remove(conn)) return;
        if (closed) {
            // After close, returned connections are disconnected instead of pooled.
            conn.disconnect();
            return;
        }
        idle.add(conn);
        idleSince.put(conn, System.currentTimeMillis());
        // Wakes every waiter in getConnection; each one rechecks the idle list under the lock.
        notifyAll();
    }

    /**
     * Closes the idle connections now and the used ones when they come back.
     */
    public synchronized void close()
    {
        closed = true;
        // Only idle connections can be closed now; the used ones are disconnected by release as
        // they come back.
        for (int i = 0; i < idle.size(); i++) {
            idle.get(i).disconnect();
        }
        idle.clear();
        idleSince.clear();
        // Wakes waiters so they see closed and throw.
        notifyAll();
    }

    public synchronized int getUsedCount()
    {
        return used.size();
    }

    /**
     * The monitor's work on the idle connections.
     */
    public synchronized void checkConnections(boolean checkAlive, boolean failback)
    {
        // A closed group has nothing left to check.
        if (closed) return;
        if (checkAlive) {
            int dropped = 0;
            for (Iterator<WebtConnection> it = idle.iterator(); it.hasNext();) {
                WebtConnection conn = it.next();
                // A dead idle connection is closed and removed from both idle structures.
                if (!conn.isAlive()) {
                    logger.info("connection group " + name + " : peer closed " + conn);
                    conn.disconnect();
                    idleSince.remove(conn);
                    it.remove();
                    dropped++;
                }
            }
            // Replaces only as many as needed to get back to initCapacity: with min 5, 2 dropped,
            // 1 idle and 2 used, it opens min(2, 2) = 2. When the group is already at min or
            // above, lack is zero or less and nothing opens.
            int lack = Math.min(dropped, getMin() - idle.size() - used.size());
            try {
                // Connections opened before a failure stay; the failure is only logged.
                open(lack);
            } catch (IOException e) {
                logger.info("connection group " + name + " : reconnect failed", e);
            }
        }
        if (failback) {
            for (int i = 0; i < idle.size(); i++) {
                WebtConnection conn = idle.get(i);
                // Only idle connections on the backup address are moved; used ones stay as they
                // are.
                if (!conn.isBackup()) continue;
                WebtConnection main;
                try {
                    // A null backup address makes the connect fail rather than land on the backup
                    // again.
                    main = newConnection(null);
                } catch (IOException e) {
                    if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("connection group " + name + " : main address still down");
                    // The first failure ends this pass; the rest are tried on the next monitor
                    // run.
                    break;
                }
                conn.disconnect();
                idle.set(i, main);
                // The new connection takes over the old one's idle time, so failback doesn't reset
                // its age for trimming.
                idleSince.put(main, idleSince.remove(conn));
                logger.info("connection group " + name + " : failed back " + main);
            }
        }
        long now = System.currentTimeMillis();
        // Walks from the oldest. The size check comes before each step, so the group is never
        // trimmed below initCapacity: with min 2, 4 idle connections all old and 0 used, the first
        // two are closed and the loop stops.
        for (Iterator<WebtConnection> it = idle.iterator(); it.hasNext();) {
            if (idle.size() + used.size() <= getMin()) break;
            WebtConnection conn = it.next();
            // A maxIdleTime of 0 closes every idle connection above the minimum on each pass.
            if (now - idleSince.get(conn) >= getIdleTime()) {
                if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("connection group " + name + " : closed idle " + conn);
                conn.disconnect();
                idleSince.remove(conn);
                it.remove();
            }
        }
    }

    /**
     * The settings by index: 0 group name, 1 hostAddr, 2 hostPort, 3 hostBackupAddr,
     * 4 hostBackupPort, 5 userName, 6 userPasswd, 7 domainName, 8 domainPasswd, 9 tpTimeout,
     * 10 txTimeout, 11 txBlockTimeout, 12 enableEvent, 13 event flag, 14 event names,
     * 15 eventHandler, 16 connectTimeout, 17 header type index, 18 encryption, 19 check.
     */
    public Reference getDataSourceReference()
    {
        WebtXADataSource ds = dataSource;
        // The reference names WebtXADataSource as its class; every setting is stored as a string
        // address under its property name.
        Reference ref = new Reference(WebtXADataSource.class.getName());
        ref.add(new StringRefAddr("groupName", name));
        ref.add(new StringRefAddr("hostAddr", ds.getHostAddr()));
        ref.add(new StringRefAddr("hostPort", String.valueOf(ds.getHostPort())));
        ref.add(new StringRefAddr("hostBackupAddr", ds.getHostBackupAddr()));
        ref.add(new StringRefAddr("hostBackupPort", String.valueOf(ds.getHostBackupPort())));
        ref.add(new StringRefAddr("userName", ds.getUserName()));
        ref.add(new StringRefAddr("userPasswd", ds.getUserPasswd()));
        ref.add(new StringRefAddr("domainName", ds.getDomainName()));
        ref.add(new StringRefAddr("domainPasswd", ds.getDomainPasswd()));
        ref.add(new StringRefAddr("tpTimeout", String.valueOf(ds.getTpTimeout())));
        ref.add(new StringRefAddr("txTimeout", String.valueOf(ds.getTxTimeout())));
        ref.add(new StringRefAddr("txBlockTimeout", String.valueOf(ds.getTxBlockTimeout())));
        ref.add(new StringRefAddr("enableEvent", String.valueOf(ds.getEnableEvent())));
        ref.add(new StringRefAddr("eventFlag", String.valueOf(ds.getEventFlag())));
        // Derived from the flag rather than stored: for example, flag 6 gives "broadcast,notify".
        ref.add(new StringRefAddr("eventSvcType", getEventNames(ds.getEventFlag())));
        ref.add(new StringRefAddr("eventHandler", ds.getEventHandler()));
        ref.add(new StringRefAddr("connectTimeout", String.valueOf(ds.getConnectTimeout())));
        ref.add(new StringRefAddr("headerType", String.valueOf(ds.getHeaderType())));
        ref.add(new StringRefAddr("encryption", String.valueOf(ds.getEncryption())));
        ref.add(new StringRefAddr("check", String.valueOf(ds.getCheck())));
        return ref;
    }

    /**
     * The eventSvcType names of a flag, as the properties file gives them; null for no event.
     */
    private static String getEventNames(int flag)
    {
        // 0x7f is tested first and gives "all". Otherwise the names of the matching bits are
        // joined in array order, so 0x1a gives "broadcast,sendtocli,acall".
        if (flag == 0x7f) return "all";
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < EVENT_FLAGS.length; i++) {
            if ((flag & EVENT_FLAGS[i]) == 0) continue;
            if (names.length() > 0) names.append(',');
            names.append(EVENT_NAMES[i]);
        }
        // A flag with none of the four bits, such as 1, gives null.
        return names.length() == 0 ? null : names.toString();
    }

    public boolean getProvision()
    {
        return dataSource.getProvision();
    }

    public int getMin()
    {
        return dataSource.getInitCapacity();
    }

    public int getMax()
    {
        return dataSource.getMaxCapacity();
    }

    public int getRate()
    {
        return dataSource.getIncrementRate();
    }

    /**
     * maxIdleTime in milliseconds.
     */
    public long getIdleTime()
    {
        // The multiplication is done in long, so a large maxIdleTime doesn't overflow int.
        return dataSource.getMaxIdleTime() * 1000L;
    }

    /**
     * Synchronized so the idle and used sizes are read together.
     */
    public synchronized String toString()
    {
        return "shared connection group [" + name + "] " + dataSource.getHostAddr() + ":" + dataSource.getHostPort()
            + (dataSource.getHostBackupAddr() == null ? "" : " backup " + dataSource.getHostBackupAddr() + ":" + dataSource.getHostBackupPort())
            + " min " + getMin() + " max " + getMax() + " rate " + getRate()
            + " idle " + idle.size() + " used " + used.size();
    }
}
