/*
 * Checks what the pool monitor does every second with checkAlive and failback on: it reopens
 * connections whose peer went away, moves backup connections to the main address once that
 * accepts, and closes idle connections down to the minimum.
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
import tmax.webt.util.WebtProperties;

public class PoolMonitorTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Far alive, backup, idle;
    static int main;

    @BeforeClass
    public static void init() throws Exception
    {
        alive = new Far(); backup = new Far(); idle = new Far();
        // main is a free port with no listener yet, so fb starts on its backup address.
        main = Peer.freePort();
        Peer.properties(tmp.getRoot(), Far.lines(
            "log.dir=" + new File(tmp.getRoot(), "logs"), "monitoring.pool.interval=1",
            "monitoring.pool.checkAlive=true", "monitoring.pool.failback=true",
            "enableConnectionPool=true", "connectionPool.groups=alive,fb,idle",
            group("alive", alive.port(), "initCapacity=2"),
            group("fb", main, "initCapacity=1", "hostBackupAddr=127.0.0.1", "hostBackupPort=" + backup.port()),
            group("idle", idle.port(), "initCapacity=1", "maxCapacity=3", "incrementRate=2", "maxIdleTime=1")));
        WebtProperties.initProperties();
    }

    static SharedConnectionGroup shared(String name)
    {
        return (SharedConnectionGroup) WebtConnectionPool.getGroup(name);
    }

    @Test(timeout = 15000)
    public void reopensConnectionsWhosePeerClosedUpToMinimum() throws Exception
    {
        assertEquals(2, alive.await(2));
        alive.drop();
        // After the drop, the monitor reopens both connections to reach initCapacity 2 again, so
        // alive has accepted 4.
        assertEquals(4, alive.await(4));
    }

    @Test(timeout = 15000)
    public void movesBackupConnectionsToMainAddressWhenItIsBack() throws Exception
    {
        assertEquals(1, backup.await(1));
        // Binding a Far to main brings the main address up; the monitor opens a socket there and
        // closes the backup one, and the next connection is not marked backup.
        Far far = new Far(main);
        assertEquals(1, far.await(1));
        assertTrue(backup.closedByPool());
        WebtConnection conn = shared("fb").getConnection();
        assertFalse(conn.isBackup());
        conn.close();
    }

    @Test(timeout = 15000)
    public void closesIdleConnectionsAboveMinimumAfterMaxIdleTime() throws Exception
    {
        SharedConnectionGroup group = shared("idle");
        WebtConnection x = group.getConnection();
        WebtConnection y = group.getConnection();
        // Two requests grow idle from 1 to 3 sockets, by incrementRate 2 up to maxCapacity 3.
        assertEquals(3, idle.await(3));
        x.close();
        y.close();
        // After maxIdleTime 1 the two extras are closed; open counts the sockets not yet at end of
        // stream, and the loop waits up to 5 s for that count to fall to 1.
        for (int i = 0; i < 50 && idle.open() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, idle.open());
    }
}
