/*
 * Keeps every connection group in one static table by name and builds shared groups from their
 * settings. It runs a monitor thread that checks the shared groups at a fixed interval and is
 * replaced each time it is started. It also lets a reconfiguration hold new acquisitions:
 * startWait sets the hold and polls the used count of every shared group, and
 * SharedConnectionGroup.getConnection blocks in waitHold until endWait clears the hold. All state
 * is static and shared by every caller.
 */
package tmax.webt;

import java.util.Enumeration;
import java.util.Hashtable;

import tmax.common.util.logging.Journal;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.WebtXADataSource;
import tmax.webt.util.WebtTimer;

import com.renmeno.hms.WebtSharedTopicConnectionFactory;
import com.renmeno.hms.WebtSharedXAQueueConnectionFactory;
import com.renmeno.hms.WebtSharedXATopicConnectionFactory;

/**
 * The connection groups by name, the one monitor thread, and the hold of acquisitions during a
 * reconfiguration.
 */
public class WebtConnectionPool
{
    /**
     * Hashtable methods are synchronized, so lookups and puts from many threads need no further
     * lock.
     */
    private static final Hashtable<String, WebtConnectionGroup> groups = new Hashtable<String, WebtConnectionGroup>();
    private static final Object holdLock = new Object();
    /**
     * Read and written only while holdLock is held; it stays true from startWait until endWait,
     * whatever startWait returns.
     */
    private static boolean hold;
    private static Monitor monitor;

    public static WebtConnectionGroup createGroup(String groupName, String hostAddr, int hostPort,
            String hostBackupAddr, int hostBackupPort, boolean encryption, String userName,
            String userPasswd, String domainName, String domainPasswd, int initCapacity,
            int maxCapacity, int incrementRate, int maxIdleTime, boolean provision,
            int connectTimeout, int tpTimeout, int txTimeout, int txBlockTimeout,
            int checkAliveTimeout, String headerType, boolean check, boolean enableEvent,
            int eventFlag, String eventHandler, boolean autoClose, String jmsName,
            String jmsType, boolean singleThread)
    {
        // The header type name is turned into its index here; the group keeps this data source for
        // all later connects.
        WebtXADataSource dataSource = new WebtXADataSource(hostAddr, hostPort, hostBackupAddr,
            hostBackupPort, encryption, userName, userPasswd, domainName, domainPasswd,
            initCapacity, maxCapacity, incrementRate, maxIdleTime, provision, connectTimeout,
            tpTimeout, txTimeout, txBlockTimeout, WebtHeader.getHeaderTypeIndex(headerType),
            check, enableEvent, eventFlag, eventHandler);

        // Without a JMS name this is a plain shared group; otherwise jmsType picks the factory,
        // ignoring case. Any other type, null included, throws error 32 and nothing is registered.
        SharedConnectionGroup group;
        if (jmsName == null) {
            group = new SharedConnectionGroup(groupName, dataSource);
        } else if ("topic".equalsIgnoreCase(jmsType)) {
            group = new WebtSharedTopicConnectionFactory(groupName, dataSource, jmsName);
        } else if ("xaqueue".equalsIgnoreCase(jmsType)) {
            group = new WebtSharedXAQueueConnectionFactory(groupName, dataSource, jmsName);
        } else if ("xatopic".equalsIgnoreCase(jmsType)) {
            group = new WebtSharedXATopicConnectionFactory(groupName, dataSource, jmsName);
        } else {
            throw new WebtException(32, " hms type is not set ");
        }
        // A group already under this name is replaced in the table; its connections are not closed
        // here.
        putConnectionGroup(groupName, group);
        return group;
    }

    public static void putConnectionGroup(String name, WebtConnectionGroup group)
    {
        groups.put(name, group);
    }

    /**
     * Null for an unknown name.
     */
    public static WebtConnectionGroup getGroup(String name)
    {
        return groups.get(name);
    }

    public static Hashtable<String, WebtConnectionGroup> getGroupList()
    {
        // A copy, so callers may iterate or change it while groups are added or removed.
        return new Hashtable<String, WebtConnectionGroup>(groups);
    }

    /**
     * Removes the named groups, or every group for null, closing their connections.
     */
    public static void removeGroup(String[] names)
    {
        // For null, the names are copied to an array first, so removing entries doesn't disturb
        // the loop.
        if (names == null) names = groups.keySet().toArray(new String[0]);
        for (int i = 0; i < names.length; i++) {
            WebtConnectionGroup group = groups.remove(names[i]);
            // Unknown names give null and are skipped. Only shared groups have connections to
            // close; any other group is just dropped from the table.
            if (group instanceof SharedConnectionGroup) ((SharedConnectionGroup) group).close();
        }
    }

    /**
     * Replaces the running monitor; interval is in seconds.
     */
    public static synchronized void startMonitor(int interval, boolean checkAlive, boolean failback)
    {
        // startMonitor and stopMonitor are synchronized on the class, so the old thread has been
        // stopped before the new one is created.
        stopMonitor();
        monitor = new Monitor(interval, checkAlive, failback);
        monitor.start();
    }

    public static synchronized void stopMonitor()
    {
        if (monitor == null) return;
        // Clearing running stops the group loop between groups, and the interrupt ends a sleep at
        // once. join then waits for the thread to finish.
        monitor.running = false;
        monitor.interrupt();
        try {
            monitor.join();
        } catch (InterruptedException e) {
            // If this thread is interrupted while joining, the flag is restored and the reference
            // is still cleared; the old thread ends on its own because running is false.
            Thread.currentThread().interrupt();
        }
        monitor = null;
    }

    /**
     * Holds new acquisitions and waits up to timeout ms for the used connections to come back;
     * false when some are still out.
     */
    public static boolean startWait(long timeout)
    {
        synchronized (holdLock) {
            // Set before polling, so new acquisitions block in waitHold while the used connections
            // drain back.
            hold = true;
        }
        WebtTimer timer = new WebtTimer(timeout);
        // Rechecks the total of used connections, with timer.elapsWhile(100) between checks, until
        // it reaches zero or timer.elapsed() is no longer positive.
        while (getUsedCount() > 0 && timer.elapsed() > 0) {
            timer.elapsWhile(100);
        }
        // The hold stays on even when this returns false; the caller must still call endWait or
        // every getConnection times out in waitHold.
        return getUsedCount() == 0;
    }

    public static void endWait()
    {
        synchronized (holdLock) {
            hold = false;
            // Wakes every thread blocked in waitHold so it can go on at once.
            holdLock.notifyAll();
        }
    }

    /**
     * Waits up to timeout ms while startWait holds acquisitions; false when still held.
     */
    public static boolean waitHold(long timeout)
    {
        synchronized (holdLock) {
            WebtTimer timer = new WebtTimer(timeout);
            // holdLock.wait releases the lock, so endWait can get in and clear the hold. The loop
            // rechecks hold after each wake-up, including spurious ones.
            while (hold && timer.elapsed() > 0) {
                try {
                    holdLock.wait(timer.remaining());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored and the wait ends early; the result then
                    // reflects whether the hold happens to be clear.
                    break;
                }
            }
            return !hold;
        }
    }

    private static int getUsedCount()
    {
        int count = 0;
        for (Enumeration<WebtConnectionGroup> e = groups.elements(); e.hasMoreElements();) {
            WebtConnectionGroup group = e.nextElement();
            // Each group's count is read under that group's own lock, so the total is a sum of
            // separate snapshots.
            if (group instanceof SharedConnectionGroup) count += ((SharedConnectionGroup) group).getUsedCount();
        }
        return count;
    }

    private static class Monitor extends Thread
    {
        private final int interval;
        private final boolean checkAlive;
        private final boolean failback;
        /**
         * Volatile because stopMonitor clears it from another thread.
         */
        private volatile boolean running = true;

        Monitor(int interval, boolean checkAlive, boolean failback)
        {
            super("WebtConnectionPool-Monitor");
            // A daemon thread, so a running monitor doesn't keep the JVM alive.
            setDaemon(true);
            this.interval = interval;
            this.checkAlive = checkAlive;
            this.failback = failback;
        }

        public void run()
        {
            Journal logger = WebtLogger.getDefaultLogger();
            if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("pool monitor started: interval " + interval + " checkAlive " + checkAlive + " failback " + failback);
            while (running) {
                try {
                    // Sleeps before the first check, so nothing is checked until one interval
                    // after start. The interval is widened to long before multiplying; zero makes
                    // the checks run back to back.
                    sleep(interval * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt from stopMonitor ends the thread here.
                    break;
                }
                // Only shared groups have connections to check.
                for (Enumeration<WebtConnectionGroup> e = groups.elements(); e.hasMoreElements() && running;) {
                    WebtConnectionGroup group = e.nextElement();
                    if (!(group instanceof SharedConnectionGroup)) continue;
                    try {
                        ((SharedConnectionGroup) group).checkConnections(checkAlive, failback);
                    } catch (Throwable t) {
                        // A failing group is logged and the next one is still checked, so one bad
                        // group never stops the monitor.
                        logger.log("pool monitor: check of " + group.getName() + " failed", t);
                    }
                }
            }
            if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("pool monitor stopped");
        }
    }
}
