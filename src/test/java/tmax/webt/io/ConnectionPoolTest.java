/*
 * Checks shared and clustered groups of one pool built in init, with each shared group aimed at
 * its own Far so that accepted sockets can be counted. Each group is used by one test only, since
 * several tests keep connections they never close.
 */
package tmax.webt.io;

import static org.junit.Assert.*;
import static tmax.webt.io.Far.group;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.util.WebtProperties;

public class ConnectionPoolTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Far fa, fl, fg, fc, fb, m1, m2, m3, m4;

    @BeforeClass
    public static void init() throws Exception
    {
        fa = new Far(); fl = new Far(); fg = new Far(); fc = new Far(); fb = new Far();
        m1 = new Far(); m2 = new Far(); m3 = new Far(); m4 = new Far();
        // dead is a free port with no listener, used as a failing main address and as a failing
        // cluster member.
        int dead = Peer.freePort();
        Peer.properties(tmp.getRoot(), Far.lines(
            "log.dir=" + new File(tmp.getRoot(), "logs"), "monitoring.pool.interval=1",
            "enableConnectionPool=true",
            "connectionPool.groups=a,lazy,grow,chk,bk,m1,m2,m3,m4,dead,c,cbk,bad1,bad2,cs,cf,cx",
            group("a", fa.port(), "initCapacity=2", "maxCapacity=2", "connectTimeout=1"),
            group("lazy", fl.port(), "initCapacity=2", "fair.provision=false"),
            group("grow", fg.port(), "initCapacity=1", "maxCapacity=3", "incrementRate=2", "connectTimeout=1"),
            group("chk", fc.port(), "initCapacity=1", "incrementRate=1", "check=true"),
            group("bk", dead, "initCapacity=1", "hostBackupAddr=127.0.0.1", "hostBackupPort=" + fb.port()),
            group("m1", m1.port(), "initCapacity=1"), group("m2", m2.port(), "initCapacity=1"),
            group("m3", m3.port(), "initCapacity=1"), group("m4", m4.port(), "initCapacity=1"),
            group("dead", dead, "fair.provision=false", "connectTimeout=1"),
            "connectionPool.c.type=clustered", "connectionPool.c.cluster=m1,m2", "connectionPool.c.connectTimeout=1",
            "connectionPool.cbk.type=clustered", "connectionPool.cbk.cluster=m3",
            "connectionPool.bad1.type=clustered", "connectionPool.bad1.cluster=m1,nosuch",
            "connectionPool.bad2.type=clustered", "connectionPool.bad2.cluster=c",
            "connectionPool.cs.type=clustered", "connectionPool.cs.cluster=dead,m4", "connectionPool.cs.connectTimeout=1",
            "connectionPool.cf.type=clustered", "connectionPool.cf.cluster=dead", "connectionPool.cf.clusterBackup=cbk",
            "connectionPool.cx.type=clustered", "connectionPool.cx.cluster=dead"));
        WebtProperties.initProperties();
    }

    static SharedConnectionGroup shared(String name)
    {
        return (SharedConnectionGroup) WebtConnectionPool.getGroup(name);
    }

    static ClusteredWebtConnectionGroup cluster(String name)
    {
        return (ClusteredWebtConnectionGroup) WebtConnectionPool.getGroup(name);
    }

    @Test(timeout = 10000)
    public void sharedGroupOpensInitCapacityAndTakesClosedConnectionsBack() throws Exception
    {
        assertEquals(2, fa.await(2));
        // lazy sets fair.provision=false and opens nothing at start, while a opens its
        // initCapacity of 2.
        assertEquals(0, fl.count());
        WebtConnection x = shared("a").getConnection();
        WebtConnection y = shared("a").getConnection();
        x.close();
        // x's connection returns to a and is reused, so no third socket is accepted.
        assertNotNull(shared("a").getConnection());
        assertEquals(2, fa.count());
        y.close();
    }

    @Test(timeout = 15000)
    public void growsByIncrementRateUpToMaxThenWaitsConnectTimeout() throws Exception
    {
        SharedConnectionGroup grow = shared("grow");
        assertEquals(1, fg.await(1));
        WebtConnection first = grow.getConnection();
        // The second request finds none free and grows by incrementRate 2, from 1 to 3 sockets,
        // which is also maxCapacity.
        grow.getConnection();
        assertEquals(3, fg.await(3));
        grow.getConnection();
        long start = System.currentTimeMillis();
        try {
            // With all 3 out, the request waits connectTimeout=1 and fails; 900 ms leaves slack
            // for timer rounding.
            grow.getConnection();
            fail("no connection should be free");
        } catch (WebtException e) {
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
        WebtConnection[] got = new WebtConnection[1];
        Thread waiter = new Thread(() -> got[0] = grow.getConnection());
        waiter.start();
        Thread.sleep(200);
        // The waiting request receives the very connection that is closed here.
        first.close();
        waiter.join();
        assertSame(first, got[0]);
    }

    @Test(timeout = 10000)
    public void checkDropsConnectionWhosePeerClosed() throws Exception
    {
        assertEquals(1, fc.await(1));
        // With check=true the pool tests the connection it hands out; the dropped one is replaced
        // by a new socket, so fc has accepted 2.
        fc.drop();
        Thread.sleep(300);
        WebtConnection conn = shared("chk").getConnection();
        assertTrue(conn.isAlive());
        assertEquals(2, fc.await(2));
        conn.close();
    }

    @Test(timeout = 10000)
    public void backupAddressServesWhenMainRefuses() throws Exception
    {
        assertEquals(1, fb.await(1));
        // bk's main address is dead, so its one connection is on the backup port and is marked as
        // backup.
        WebtConnection conn = shared("bk").getConnection();
        assertTrue(conn.isBackup());
        conn.close();
    }

    @Test(timeout = 10000)
    public void clusterTakesMembersInTurn()
    {
        WebtConnection x = cluster("c").getConnection();
        WebtConnection y = cluster("c").getConnection();
        // Two requests to c take one connection from each of m1 and m2.
        assertEquals(1, shared("m1").getUsedCount());
        assertEquals(1, shared("m2").getUsedCount());
        x.close();
        y.close();
    }

    @Test(timeout = 10000)
    public void clusterSkipsFailingMemberThenUsesBackupCluster()
    {
        cluster("cs").getConnection();
        cluster("cs").getConnection();
        // cs skips dead both times and takes both from m4; cf has no working member and falls back
        // to the cluster cbk on m3; cx has neither and fails.
        assertEquals(2, shared("m4").getUsedCount());
        cluster("cf").getConnection();
        assertEquals(1, shared("m3").getUsedCount());
        try {
            cluster("cx").getConnection();
            fail("no member and no backup");
        } catch (WebtException e) {
        }
    }

    @Test(timeout = 10000)
    public void clusterOverUnknownOrNonSharedGroupIsRefusedOthersCreated()
    {
        assertNull(WebtConnectionPool.getGroup("bad1"));
        assertNull(WebtConnectionPool.getGroup("bad2"));
        // Of the 17 listed groups, bad1, with an unknown member, and bad2, naming the clustered c,
        // are refused, and the other 15 exist.
        assertEquals(15, WebtConnectionPool.getGroupList().size());
    }
}
