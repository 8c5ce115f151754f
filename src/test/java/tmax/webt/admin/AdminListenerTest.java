/*
 * Starts the webt pool with the admin listener on a free port and two one-connection groups g and
 * h aimed at one Far, then checks the line protocol on that socket and the attributes of the
 * WebtConnAdmin MBean. Each command line gets exactly one reply line, which starts with "OK" or
 * "ERROR ".
 */
package tmax.webt.admin;

import static org.junit.Assert.*;
import static tmax.webt.io.Far.group;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.webt.WebtConnectionPool;
import tmax.webt.io.Far;
import tmax.webt.util.WebtProperties;

public class AdminListenerTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static int port;
    static File fdl;

    @BeforeClass
    public static void init() throws Exception
    {
        Far far = new Far();
        port = Peer.freePort();
        // The port has to be in the system properties before initProperties, since the test
        // connects to exactly this port.
        System.setProperty("webtadmin.port", String.valueOf(port));
        fdl = new File(tmp.getRoot(), "webt.fdl");
        // A one-field FDL file is enough; the MBean test only compares its path.
        Files.write(fdl.toPath(), "NAME 1 string\n".getBytes());
        Peer.properties(tmp.getRoot(), Far.lines(
            "log.dir=" + new File(tmp.getRoot(), "logs"), "fdl.file=" + fdl, "webt.mbean=true",
            "monitoring.pool.interval=1", "monitoring.pool.checkAlive=true",
            "jeus.servlet.webt.autoClose.enable=true",
            "enableConnectionPool=true", "connectionPool.groups=g,h",
            group("g", far.port(), "initCapacity=1"), group("h", far.port(), "initCapacity=1")));
        WebtProperties.initProperties();
    }

    @Test(timeout = 20000)
    public void listenerRunsAdministrationLineCommands() throws Exception
    {
        Socket socket = new Socket("127.0.0.1", port);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println("getProperty connectionPool.groups");
        assertEquals("OK g,h", in.readLine());
        // A list holding an unknown name fails as a whole: h is still in the pool afterwards.
        out.println("removeGroup h,nosuch 500");
        assertTrue(in.readLine().startsWith("ERROR "));
        assertNotNull(WebtConnectionPool.getGroup("h"));
        out.println("removeGroup h 500");
        assertEquals("OK", in.readLine());
        assertNull(WebtConnectionPool.getGroup("h"));
        out.println("addGroup h 1000");
        assertEquals("OK", in.readLine());
        assertNotNull(WebtConnectionPool.getGroup("h"));
        out.println("writeProperties");
        assertEquals("OK", in.readLine());
        // writeProperties leaves exactly one copy named webt.properties.* in the temporary folder.
        assertEquals(1, tmp.getRoot().list((dir, name) -> name.startsWith("webt.properties.")).length);
        out.println("nosuchcommand");
        assertTrue(in.readLine().startsWith("ERROR "));
        socket.close();
    }

    @Test(timeout = 10000)
    public void mbeanShowsMonitorSettingsFdlFileAndAutoclose() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The MBean name embeds this JVM's runtime name, so it is built the same way here.
        ObjectName name = new ObjectName("JEUS:j2eeType=WebtConnAdmin,J2EEServer="
            + ManagementFactory.getRuntimeMXBean().getName() + ",name=webtconnadmin");
        assertEquals(Boolean.TRUE, server.getAttribute(name, "CheckAlive"));
        // FailBack is false because init never sets monitoring.pool.failback; CheckAlive,
        // Interval, FdlFile and AutoClose mirror the lines written in init.
        assertEquals(Boolean.FALSE, server.getAttribute(name, "FailBack"));
        assertEquals(1, server.getAttribute(name, "Interval"));
        assertEquals(fdl.getPath(), server.getAttribute(name, "FdlFile"));
        assertEquals(Boolean.TRUE, server.getAttribute(name, "AutoClose"));
    }
}
