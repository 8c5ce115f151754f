/*
 * Checks the jtcadmin console command against a JTC runtime whose local domain LA links out to LB,
 * played here by a Peer. Setup writes the properties and starts JTC, accepts LB's link, and makes
 * a single ECHO call, so the outbound counters show exactly one call. run parses the options and
 * runs the command in the same way the console does. The helpers then find tables by title and
 * read rows by the start of their first column.
 */
package fentatia.util.console.command;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.DefaultParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.TuxService;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.util.WebtProperties;

public class JtcAdminCommandTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File logDir;
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 gives a free port; LB's address in the properties points at it, so JTC dials this
        // socket.
        ServerSocket server = new ServerSocket(0);
        logDir = tmp.newFolder("log");
        Peer.properties(tmp.getRoot(), "log.dir=" + logDir, "tux.local.name=LA",
                "tux.remote.name.list=LB", "tux.LB.addr=127.0.0.1", "tux.LB.port=" + server.getLocalPort(),
                "tux.LB.interval=1", "tux.LB.svc=ECHO", "tux.mbean=true",
                "tux.beans.service.list=TOUPPER", "tux.beans.TOUPPER.class=standin.ToUpperService",
                "tux.ejbs.service.list=REVERSE", "tux.ejbs.REVERSE.export=standin.ReverseBean",
                "tux.ejbs.REVERSE.method=reverse");
        WebtProperties.initProperties();
        // JTC dials LB during initProperties, so the session start must be accepted before any
        // call can go out.
        peer = Peer.accept(server, "LB");
        // This ECHO call is the only call this class makes, and the counters asserted later rely
        // on it.
        assertEquals("pong", call(peer, "ECHO", "ECHO"));
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.close();
    }

    /**
     * Makes a string call on the service and answers it from a second thread playing the peer. The
     * "seen" argument is the service name the peer must receive, which differs from the one called
     * when a logical name maps to a physical one. Any exception on the peer side is stored as the
     * seen name, so it shows up in the assertion.
     */
    static String call(final Peer peer, String service, final String seen) throws Exception {
        final String[] got = new String[1];
        // A one-slot array lets the lambda hand its result back, because captured locals must be
        // effectively final.
        Thread t = new Thread(() -> {
            try {
                TuxBuffer req = peer.read();
                got[0] = req.getHeader().getServiceName();
                peer.reply(req, 2, "pong");
            } catch (Exception e) {
                got[0] = e.toString();
            }
        });
        t.start();
        // A null domain makes the call go by the service table; 10 is passed to tpcall as its
        // timeout.
        TuxService svc = new TuxService(null, service);
        TuxBuffer buf = svc.createStringBuffer();
        buf.setString("ping");
        String reply;
        try {
            reply = svc.tpcall(buf, 10).getString();
        } finally {
            // Joining in finally means got[0] is written before it is read, and no peer thread is
            // left running if tpcall throws.
            t.join();
        }
        assertEquals(seen, got[0]);
        return reply;
    }

    static List<TabularData> run(String... args) throws Exception {
        JtcAdminCommand cmd = new JtcAdminCommand();
        return cmd.run(new DefaultParser().parse(cmd.getOptions(), args), new ConsoleContext()).getData();
    }

    static List<String> headers(List<TabularData> data) {
        List<String> h = new ArrayList<String>();
        for (TabularData t : data) {
            // Strips a bracketed suffix, so "LOCAL INFORMATION [server x]" becomes "LOCAL
            // INFORMATION".
            h.add(t.getHeader().replaceAll(" \\[.*", ""));
        }
        return h;
    }

    static TabularData table(List<TabularData> data, String title) {
        for (TabularData t : data) {
            if (t.getHeader().startsWith(title)) {
                return t;
            }
        }
        throw new AssertionError("no " + title + " in " + headers(data));
    }

    /**
     * Returns the last cell of the first row whose first cell starts with the key, so a key can be
     * a prefix of the row label.
     */
    static Object value(TabularData t, String key) {
        for (Object[] row : t.getRows()) {
            if (row[0].toString().startsWith(key)) {
                return row[row.length - 1];
            }
        }
        throw new AssertionError("no " + key + " in " + t.getHeader());
    }

    @Test(timeout = 20000)
    public void noOptionShowsEveryTable() throws Exception {
        List<TabularData> data = run();
        assertEquals("[GENERAL INFORMATION, LOGGING, LOCAL INFORMATION, EJB CALL LIST, DOMAIN INFORMATION, "
                + "SERVICE CALL COUNT  (OUT)]", headers(data).toString());
        assertEquals(logDir.getPath(), value(table(data, "LOGGING"), "log directory"));
        assertEquals("LB", value(table(data, "LOCAL"), "remote domain list"));
        TabularData ejb = table(data, "EJB");
        // Two rows, one each for the TOUPPER bean and the REVERSE ejb, neither of them called yet.
        assertEquals(2, ejb.getRows().size());
        for (Object[] row : ejb.getRows()) {
            assertEquals("0", row[1]);
        }
        TabularData remote = table(data, "DOMAIN");
        // One call and one reply, both from the ECHO call made at setup.
        assertEquals(1, value(remote, "call count"));
        assertEquals(1, value(remote, "reply count"));
        assertEquals("CONNECTED", value(remote, "status"));
        Object[] row = table(data, "SERVICE CALL").getRows().get(0);
        assertEquals("ECHO", row[0]);
        assertEquals(1, row[1]);
    }

    @Test(timeout = 20000)
    public void serverOptionNamesThisServerOrNone() throws Exception {
        // The runtime MXBean name with "(*)" after it names this JVM's server, so all six tables
        // come back.
        assertEquals(6, run("-s", ManagementFactory.getRuntimeMXBean().getName() + "(*)").size());
        List<TabularData> data = run("-s", "nosuch");
        assertEquals(1, data.size());
        // An unknown server gives a single table whose row for that name says it is not running.
        assertEquals("server is not running", value(data.get(0), "nosuch"));
    }

    @Test(timeout = 20000)
    public void localOptionShowsThatLocalOnly() throws Exception {
        assertEquals("[GENERAL INFORMATION, LOGGING, LOCAL INFORMATION, EJB CALL LIST]",
                headers(run("-l", "LA")).toString());
        // A local name other than LA leaves only the two general tables.
        assertEquals("[GENERAL INFORMATION, LOGGING]", headers(run("-l", "LX")).toString());
    }

    @Test(timeout = 20000)
    public void domainOptionMatchesWithoutCase() throws Exception {
        List<TabularData> data = run("-d", "lb");
        assertEquals("[DOMAIN INFORMATION, SERVICE CALL COUNT  (OUT)]", headers(data).toString());
        // An unknown domain gives no table at all.
        assertEquals(0, run("-d", "LC").size());
    }
}
