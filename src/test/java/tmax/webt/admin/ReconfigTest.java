/*
 * Exercises runtime reconfiguration through WebtProperties on one pool built in init: adding and
 * removing groups by name or from the reloaded file, the hold that reconfiguration puts on
 * acquisitions, rewriting the properties file, and restarting the logger and pool monitor. write
 * rewrites the properties file that addGroup and the reconfig methods read back, load and groups
 * read that file, and live takes a comparable snapshot of the groups in the pool. Each group gets
 * its own Far so that connections can be counted per group, except r and r2, which share fr.
 */
package tmax.webt.admin;

import static org.junit.Assert.*;
import static tmax.webt.io.Far.group;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Reference;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.webt.WebtConfigException;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.io.ClusteredWebtConnectionGroup;
import tmax.webt.io.Far;
import tmax.webt.io.SharedConnectionGroup;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtProperties;

public class ReconfigTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * fx is both the backup port of s and the address of group x, which one test adds.
     */
    static Far fg, fh, fw, fr, fm, fs, fn, fx;
    static File logs;

    @BeforeClass
    public static void init() throws Exception
    {
        fg = new Far(); fh = new Far(); fw = new Far(); fr = new Far(); fm = new Far(); fs = new Far();
        fn = new Far(); fx = new Far();
        logs = new File(tmp.getRoot(), "logs");
        write("");
        WebtProperties.initProperties();
    }

    /**
     * moreGroups is appended to the fixed list, so ",n" gives "g,h,w,r,r2,m,s,c,n"; more is
     * flattened into further lines after the groups. s carries one of each group setting so that a
     * rewrite and reload can be compared on all of them, and c clusters s and g.
     */
    static void write(String moreGroups, Object... more) throws Exception
    {
        Peer.properties(tmp.getRoot(), Far.lines("log.dir=" + logs, "monitoring.pool.interval=1",
            "enableConnectionPool=true", "connectionPool.groups=g,h,w,r,r2,m,s,c" + moreGroups,
            group("g", fg.port(), "initCapacity=1"), group("h", fh.port(), "initCapacity=1"),
            group("w", fw.port(), "initCapacity=1"), group("r", fr.port(), "initCapacity=1"),
            group("r2", fr.port(), "fair.provision=false"), group("m", fm.port(), "initCapacity=1"),
            group("s", fs.port(), "hostBackupAddr=127.0.0.1", "hostBackupPort=" + fx.port(),
                "userName=u", "userPasswd=up", "domainName=d", "domainPasswd=dp", "initCapacity=1",
                "maxCapacity=3", "incrementRate=2", "maxIdleTime=5", "tpTimeout=7", "txTimeout=8",
                "txBlockTimeout=9", "connectTimeout=2", "header.type=extended", "check=true",
                "enableEvent=true", "eventSvcType=broadcast,notify", "eventHandler=java.lang.Object"),
            "connectionPool.c.type=clustered", "connectionPool.c.cluster=s,g", Far.lines(more)));
    }

    static Properties load() throws Exception
    {
        Properties p = new Properties();
        // Reads the properties file through the path held in the webt.properties system property.
        try (FileInputStream in = new FileInputStream(System.getProperty("webt.properties"))) {
            p.load(in);
        }
        return p;
    }

    static List<String> groups() throws Exception
    {
        return Arrays.asList(load().getProperty("connectionPool.groups").split(","));
    }

    static WebtConnectionGroup pool(String name)
    {
        return WebtConnectionPool.getGroup(name);
    }

    @Test(timeout = 20000)
    public void addGroupRecreatesNamedOrAllGroupsFromReloadedFile() throws Exception
    {
        WebtConnectionGroup g = pool("g");
        // The file now lists n, so naming only n opens its one connection while g stays the same
        // object; a name not in the file is refused.
        write(",n", group("n", fn.port(), "initCapacity=1"));
        WebtProperties.addGroup(new String[] {"n"}, 1000);
        assertEquals(1, fn.await(1));
        assertSame(g, pool("g"));
        assertEquals(String.valueOf(fn.port()), WebtProperties.getProperty("connectionPool.n.hostPort", null));
        try {
            WebtProperties.addGroup(new String[] {"nosuch"}, 1000);
            fail("not in the file");
        } catch (WebtConfigException e) {
        }
        // With null every group in the file is rebuilt, so g becomes a new object and n is still
        // present.
        WebtProperties.addGroup(null, 1000);
        assertNotSame(g, pool("g"));
        assertNotNull(pool("n"));
    }

    @Test(timeout = 20000)
    public void removeGroupClosesConnectionsAndUnknownNameChangesNothing() throws Exception
    {
        try {
            // One unknown name refuses the whole list, so r survives.
            WebtProperties.removeGroup(new String[] {"r", "nosuch"}, 1000);
            fail("unknown group");
        } catch (WebtConfigException e) {
        }
        assertNotNull(pool("r"));
        WebtProperties.removeGroup(new String[] {"r"}, 1000);
        assertNull(pool("r"));
        // r2 shares fr's port but sets fair.provision=false, which, as lazy shows in the pool
        // test, opens nothing at start; so the last socket fr accepted is r's, and removing r must
        // close it.
        assertTrue(fr.closedByPool());
        int count = WebtConnectionPool.getGroupList().size();
        // The form without a wait raises nothing for an unknown name and leaves the group count
        // unchanged.
        WebtProperties.removeGroup(new String[] {"nosuch"});
        assertEquals(count, WebtConnectionPool.getGroupList().size());
        WebtProperties.removeGroup(new String[] {"r2"});
        assertNull(pool("r2"));
    }

    @Test(timeout = 20000)
    public void reconfigurationHoldsAcquisitionsAndRefusesWhenConnectionsStayOut() throws Exception
    {
        // Holding a connection of h, another group, is enough to refuse removing w: the 300 wait
        // ends with the remain message, and w is kept.
        WebtConnection out = ((SharedConnectionGroup) pool("h")).getConnection();
        try {
            WebtProperties.removeGroup(new String[] {"w"}, 300);
            fail("a connection is out");
        } catch (WebtConfigException e) {
            assertEquals("can't control. used connection remain.", e.getMessage());
        }
        assertNotNull(pool("w"));
        ((SharedConnectionGroup) pool("g")).getConnection(200).close();
        // After the refusal, acquisitions on g work again; this removal waits up to 5000 while h's
        // connection is still out.
        Thread remover = new Thread(() -> WebtProperties.removeGroup(new String[] {"w"}, 5000));
        remover.start();
        // The sleeps give the remover time to start waiting and the taker time to block; while the
        // removal waits, getConnection on g stays held despite its 5000, and w stays.
        Thread.sleep(300);
        WebtConnection[] got = new WebtConnection[1];
        Thread taker = new Thread(() -> got[0] = ((SharedConnectionGroup) pool("g")).getConnection(5000));
        taker.start();
        Thread.sleep(300);
        assertNull(got[0]);
        assertNotNull(pool("w"));
        // Returning the held connection lets the removal finish and then releases the taker.
        out.close();
        remover.join();
        taker.join();
        assertNull(pool("w"));
        assertNotNull(got[0]);
        got[0].close();
    }

    /**
     * Maps each group name to its type followed, for shared groups, by the contents of its data
     * source reference and its provision, min, max, rate and idle time, or, for clustered groups,
     * by its cluster list; the TreeMap keeps the order stable for assertEquals.
     */
    static Map<String, String> live()
    {
        Map<String, String> all = new TreeMap<String, String>();
        for (WebtConnectionGroup g : WebtConnectionPool.getGroupList().values()) {
            String d = g.getType();
            if (g instanceof SharedConnectionGroup) {
                SharedConnectionGroup s = (SharedConnectionGroup) g;
                Reference ref = s.getDataSourceReference();
                for (int i = 0; i < ref.size(); i++) {
                    d += " " + ref.get(i).getContent();
                }
                d += " " + s.getProvision() + " " + s.getMin() + " " + s.getMax() + " " + s.getRate() + " " + s.getIdleTime();
            } else {
                d += " " + ((ClusteredWebtConnectionGroup) g).getClusterList();
            }
            all.put(g.getName(), d);
        }
        return all;
    }

    @Test(timeout = 20000)
    public void writtenFileKeepsCopyAndReadsBackToSameGroups() throws Exception
    {
        File file = new File(System.getProperty("webt.properties"));
        byte[] before = Files.readAllBytes(file.toPath());
        Map<String, String> groups = live();
        // The single copy must hold the file's bytes from before the call, and reloading every
        // group from the rewritten file must give the same snapshot, s with all its settings
        // included.
        WebtProperties.writeProperties();
        File[] copies = tmp.getRoot().listFiles((dir, name) -> name.startsWith("webt.properties."));
        assertEquals(1, copies.length);
        assertArrayEquals(before, Files.readAllBytes(copies[0].toPath()));
        WebtProperties.addGroup(null, 2000);
        assertEquals(groups, live());
        assertTrue(groups.containsKey("s"));
    }

    @Test(timeout = 20000)
    public void reconfigLoggerAppliesFileOrGivenSettings() throws Exception
    {
        // reconfigLogger reads the log settings from the file; the log file shows up in logs under
        // its base name followed by "_", hence the other_ prefix.
        write("", "log.level=debug", "log.file=other.log");
        WebtProperties.reconfigLogger();
        assertEquals("debug", ((WebtJournal) WebtLogger.getDefaultLogger()).getLogLevelString());
        assertTrue(logs.list((dir, name) -> name.startsWith("other_")).length > 0);
        Properties p = new Properties();
        p.setProperty("log.dir", logs.getPath());
        p.setProperty("log.file", "third.log");
        p.setProperty("log.level", "severe");
        // The _w form applies the given settings and also writes them into the properties file.
        WebtProperties.reconfigLogger_w(p);
        assertEquals("third.log", load().getProperty("log.file"));
        assertEquals("severe", load().getProperty("log.level"));
    }

    @Test(timeout = 20000)
    public void reconfigPoolMonitorRestartsMonitorWithNewSettings() throws Exception
    {
        // m's monitor runs every second without checkAlive, so after the drop no new connection
        // appears within 1.5 s.
        int count = fm.await(1);
        fm.drop();
        Thread.sleep(1500);
        assertEquals(count, fm.count());
        write("", "monitoring.pool.checkAlive=true");
        // With checkAlive in the file, the restarted monitor reopens one connection.
        WebtProperties.reconfigPoolMonitor();
        assertEquals(count + 1, fm.await(count + 1));
        Properties p = new Properties();
        p.setProperty("monitoring.pool.interval", "1");
        // p carries no checkAlive, and after the next drop nothing is reopened; the rewritten file
        // also holds connectionPool.m.type=shared, a key that write never set.
        WebtProperties.reconfigPoolMonitor_w(p);
        fm.drop();
        Thread.sleep(1500);
        assertEquals(count + 1, fm.count());
        assertEquals("shared", load().getProperty("connectionPool.m.type"));
    }

    @Test(timeout = 20000)
    public void writeFormsAddAndRemoveGroupsAndRewriteFile() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("groupName", "x");
        p.setProperty("connectionPool.x.hostAddr", "127.0.0.1");
        p.setProperty("connectionPool.x.hostPort", String.valueOf(fx.port()));
        p.setProperty("connectionPool.x.initCapacity", "1");
        // addGroup_w takes the name from groupName and the settings from p, opens x's connection
        // and adds x to the group list in the file.
        WebtProperties.addGroup_w(p, 1000);
        assertEquals(1, fx.await(1));
        assertTrue(groups().contains("x"));
        try {
            WebtProperties.removeGroup_w(new Properties(), new String[] {"x", "nosuch"});
            fail("unknown group");
        } catch (WebtConfigException e) {
        }
        assertNotNull(pool("x"));
        // This removing form takes the wait before the names; x leaves both the pool and the
        // file's group list.
        WebtProperties.removeGroup_w(new Properties(), 1000, new String[] {"x"});
        assertNull(pool("x"));
        assertFalse(groups().contains("x"));
    }
}
