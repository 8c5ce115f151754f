/*
 * Spreads connection requests over member shared groups in round robin. Each call starts one
 * member later than the last and tries every member in turn, giving each one timeout seconds. Only
 * when all of them fail does it go to the backup cluster, which repeats the same process with its
 * own members and backup. The member list is changed and snapshotted under this object's lock, but
 * the connects themselves run outside it.
 */
package tmax.webt.io;

import java.util.ArrayList;
import java.util.List;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtException;

/**
 * Shared groups taken in turn; when none of them gives a connection, the backup group is asked.
 */
public class ClusteredWebtConnectionGroup extends WebtConnectionGroup
{
    private final List<String> names = new ArrayList<String>();
    /**
     * Kept in step with names: index i of both lists is the same member.
     */
    private final List<SharedConnectionGroup> groups = new ArrayList<SharedConnectionGroup>();
    private final Journal logger = WebtLogger.getDefaultLogger();
    private ClusteredWebtConnectionGroup backupGroup;
    private int timeout;
    /**
     * The member index the next call starts from.
     */
    private int next;

    public ClusteredWebtConnectionGroup(String groupName)
    {
        super(groupName, "clustered");
    }

    public synchronized void addConnectionGroup(String name, WebtConnectionGroup group)
    {
        names.add(name);
        // Only shared groups can be members; any other group fails this cast with
        // ClassCastException.
        groups.add((SharedConnectionGroup) group);
    }

    /**
     * Seconds each member group may wait for a free connection.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setBackupGroup(ClusteredWebtConnectionGroup backupGroup)
    {
        this.backupGroup = backupGroup;
    }

    public synchronized List<String> getClusterList()
    {
        return new ArrayList<String>(names);
    }

    public WebtConnection getConnection()
    {
        SharedConnectionGroup[] members;
        int start;
        synchronized (this) {
            // Copied under the lock so the connects below run without it; a member added meanwhile
            // is used from the next call on.
            members = groups.toArray(new SharedConnectionGroup[groups.size()]);
            start = next;
            // With three members, successive calls start at 0, 1, 2, 0 and so on; a call that
            // starts at 1 tries 1, 2, then 0.
            next = members.length == 0 ? 0 : (next + 1) % members.length;
        }
        for (int i = 0; i < members.length; i++) {
            SharedConnectionGroup group = members[(start + i) % members.length];
            try {
                // Seconds are turned into milliseconds for the member's wait.
                return group.getConnection(timeout * 1000L);
            } catch (WebtException e) {
                // Only a WebtException moves on to the next member; any other exception reaches
                // the caller.
                if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("cluster " + name + " : skipped " + group.getName() + " : " + e.getMessage());
            }
        }
        if (backupGroup != null) {
            if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("cluster " + name + " : using backup " + backupGroup.getName());
            // The backup is itself clustered, so it tries its own members and may in turn go to
            // its own backup.
            return backupGroup.getConnection();
        }
        // Error 28 is the same code that shared groups use when they have no connection.
        throw new WebtException(28, "cluster " + name + " : no connection from " + getClusterList());
    }

    public String toString()
    {
        return "clustered connection group [" + name + "] " + getClusterList()
            + (backupGroup == null ? "" : " backup " + backupGroup.getName()) + " timeout " + timeout;
    }
}
