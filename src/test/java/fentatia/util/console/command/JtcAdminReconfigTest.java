/*
 * Checks the jtcadmin -f reconfig modes against a running JTC with local domain LA, remote LB and
 * clusters CX and CL. Each test first rewrites webt.properties as the base lines plus its own
 * lines, then reconfigures one mode and checks the effect through the console tables, inbound
 * requests sent by the LB peer, or outbound calls. The run, table, value and call helpers come
 * from JtcAdminCommandTest.
 */
package fentatia.util.console.command;

import static fentatia.util.console.command.JtcAdminCommandTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jeus.tool.console.model.TabularData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.TuxedoManager;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.util.WebtProperties;

public class JtcAdminReconfigTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    static List<String> base;
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket server = new ServerSocket(0);
        // The list from Arrays.asList cannot grow, but set is allowed, which the log test uses to
        // swap the log.dir line.
        base = Arrays.asList("log.dir=" + dir.newFolder("log"), "tux.local.name=LA",
                "tux.remote.name.list=LB", "tux.LB.addr=127.0.0.1", "tux.LB.port=" + server.getLocalPort(),
                "tux.LB.interval=1", "tux.mbean=true", "tux.cluster.name.list=CX, CL",
                "tux.CX.remote.name.list=LB", "tux.CL.remote.name.list=LB");
        file("tux.LB.svc=ECHO", "tux.beans.service.list=TOUPPER", "tux.beans.TOUPPER.class=standin.ToUpperService");
        WebtProperties.initProperties();
        peer = Peer.accept(server, "LB");
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.close();
    }

    /**
     * Every write starts again from base, so a reconfig sees only the base lines and the lines of
     * the current test.
     */
    static void file(String... more) throws Exception {
        List<String> lines = new ArrayList<String>(base);
        lines.addAll(Arrays.asList(more));
        Peer.properties(dir.getRoot(), lines.toArray(new String[0]));
    }

    /**
     * A reconfig answers with one table, and its first row holds the outcome.
     */
    static Object[] reconfig(String mode) throws Exception {
        List<TabularData> data = run("-f", mode);
        assertEquals(1, data.size());
        return data.get(0).getRows().get(0);
    }

    static void assertSuccess(String mode) throws Exception {
        Object[] row = reconfig(mode);
        // The row text is compared exactly, trailing space included; the whole row is used as the
        // failure message.
        assertEquals(Arrays.toString(row), "success to reconfig ", row[0]);
        assertEquals(mode, row[1]);
    }

    /**
     * Plays LB calling a local service of LA: message type 1 with svciCd and sequence number set
     * to 77, domain LB, and the reply is read back.
     */
    static TuxBuffer inbound(String service) throws Exception {
        TuxBuffer req = new TuxBuffer(TuxBuffer.STRING);
        req.setString("abc");
        req.getHeader().setMessageType(1);
        req.getHeader().setSvciName(service);
        req.getHeader().setSvciCd(77);
        req.getHeader().setSequenceNumber(77);
        req.getHeader().setDomain("LB");
        peer.send(req);
        return peer.read();
    }

    @Test(timeout = 20000)
    public void logReloadReachesJtcJournal() throws Exception {
        File log2 = dir.newFolder("log2");
        // Changing base here also changes the log.dir written by tests that run after this one.
        base.set(0, "log.dir=" + log2);
        file("tux.LB.svc=ECHO", "log.level=debug", "log.file=jtc.log");
        assertSuccess("log");
        TabularData log = table(run(), "LOGGING");
        assertEquals(log2.getPath(), value(log, "log directory"));
        assertEquals("jtc.log", value(log, "log file"));
        assertEquals("debug", value(log, "log level"));
    }

    @Test(timeout = 20000)
    public void ejbReloadReplacesLocalServices() throws Exception {
        file("tux.LB.svc=ECHO", "tux.beans.service.list=UPPER2",
                "tux.beans.UPPER2.class=standin.ToUpperService");
        assertSuccess("ejb");
        TuxBuffer reply = inbound("UPPER2");
        assertEquals(2, reply.getHeader().getMessageType());
        assertEquals("ABC", reply.getString());
        // TOUPPER left the service list with this reload, so calling it now gives message type 3
        // instead of a reply.
        assertEquals(3, inbound("TOUPPER").getHeader().getMessageType());
    }

    @Test(timeout = 20000)
    public void serviceReloadRoutesNewLogicalName() throws Exception {
        // "NEW:PHYS" adds the logical name NEW, which is sent to LB under the name PHYS.
        file("tux.LB.svc=ECHO,NEW:PHYS");
        assertSuccess("service");
        assertEquals("pong", call(peer, "NEW", "PHYS"));
        // A second reload of the same file must succeed as well.
        assertSuccess("service");
    }

    @Test(timeout = 20000)
    public void serviceReloadRoutesClusterServices() throws Exception {
        file("tux.LB.svc=ECHO", "tux.CL.svc=CSVC");
        assertSuccess("service");
        assertEquals("pong", call(peer, "CSVC", "CSVC"));
    }

    @Test(timeout = 20000)
    public void restartingAllPoolGroupsKeepsJtcRuntime() throws Exception {
        TuxedoManager m = TuxedoManager.getManager();
        // After all pool groups restart, the JTC manager must still be the same instance.
        WebtProperties.addGroup(null, 1000);
        assertSame(m, TuxedoManager.getManager());
    }

    @Test(timeout = 20000)
    public void unknownModeReportsFailure() throws Exception {
        Object[] row = reconfig("bogus");
        assertEquals("fail to reconfig bogus", row[0]);
        assertTrue(String.valueOf(row[1]), String.valueOf(row[1]).contains("bogus"));
    }
}
