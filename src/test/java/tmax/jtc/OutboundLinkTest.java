/*
 * Tests how the host dials and redials outbound links. LB's main port has no listener at first, so
 * the host must use its mirror address. LD's port gets a listener only in a later test. LE is
 * never reachable and names LB as its backup for BSVC. The tests run in name order and share the
 * peers b and d, so each one relies on the link state the previous one left. The last test shuts
 * the manager down and expects both links closed.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;

/** LB: main address refused, mirror listening; LD: main address listens late; LE: down, backed by LB. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutboundLinkTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerSocket mirror;
    /**
     * Free ports reserved with no listener, so dials to them are refused until a test opens a
     * ServerSocket on them.
     */
    static int mainPort;
    static int latePort;
    static Peer b;
    static Peer d;

    @BeforeClass
    public static void startLinks() throws Exception
    {
        // The mirror listens before Far.start, so the host's first fallback dial to it can be
        // accepted.
        mirror = new ServerSocket(0);
        mainPort = Peer.freePort();
        latePort = Peer.freePort();
        Far.start(tmp.getRoot(), "tux.remote.name.list=LB,LD,LE",
            Far.remote("LB", mainPort), "tux.LB.addr.1=127.0.0.1",
            "tux.LB.port.1=" + mirror.getLocalPort(), "tux.LB.interval.1=1",
            Far.remote("LD", latePort),
            Far.remote("LE", Peer.freePort()), "tux.LE.backup=LB", "tux.LE.svc=BSVC");
    }

    @Test(timeout = 20000)
    public void a_mirrorIsDialledWhileMainAddressRefuses() throws Exception
    {
        // The main port still refuses, so LB can only arrive through the mirror.
        b = Peer.accept(mirror, "LB");
        Future<TuxBuffer> reply = Far.callLater("LB", "ECHO", "m", 0);
        b.reply(b.read(), 2, "via mirror");
        assertEquals("via mirror", reply.get().getString());
    }

    @Test(timeout = 10000)
    public void b_backupServesCallsOfDomainThatIsDown() throws Exception
    {
        // BSVC belongs to LE, which is down, so the request has to arrive on LB's peer b.
        Future<TuxBuffer> reply = Far.callLater(null, "BSVC", "x", 0);
        TuxBuffer request = b.read();
        assertEquals("BSVC", request.getHeader().getServiceName());
        b.reply(request, 2, "from backup");
        assertEquals("from backup", reply.get().getString());
    }

    @Test(timeout = 20000)
    public void c_closedLinkIsRedialledMainAddressFirst() throws Exception
    {
        // The main port starts listening before b closes, so the redial can succeed there.
        ServerSocket main = new ServerSocket(mainPort);
        // A background accept on the mirror takes any dial sent there, and the test still requires
        // the new link to come in on main.
        Far.async(() -> Peer.accept(mirror, "LB"));
        b.close();
        b = Peer.accept(main, "LB");
        // With the mirror closed, the ECHO can only travel over the link on the main port.
        mirror.close();
        Future<TuxBuffer> reply = Far.callLater("LB", "ECHO", "m", 0);
        b.reply(b.read(), 2, "via main");
        assertEquals("via main", reply.get().getString());
    }

    @Test(timeout = 20000)
    public void d_refusedAddressIsRetriedEveryInterval() throws Exception
    {
        // The listener on latePort appears only now, so LD can link only if the host kept retrying
        // the refused address.
        d = Peer.accept(new ServerSocket(latePort), "LD");
        Far.linked("LD");
        assertEquals(DomainStatus.CONNECTED.value(), Far.domain("LD").getStatus());
    }

    @Test(timeout = 20000)
    public void e_shutdownClosesEveryLink() throws Exception
    {
        TuxedoManager.getManager().shutdown();
        // A null read on both peers shows that shutdown closed each socket.
        assertNull(b.read());
        assertNull(d.read());
    }
}
