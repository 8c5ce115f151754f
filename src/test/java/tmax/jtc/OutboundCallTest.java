/*
 * Checks outbound calls of host A to LB, LC and LX. LB serves ECHO and maps UPPER to PHYS, LC is
 * the default remote for unlisted services, and LX serves DOWN on a port nobody listens on. Each
 * test starts a call on another thread, reads the request at the peer, and answers it or leaves it
 * unanswered, then checks the reply or the TP error. The links are set up once, so tests share the
 * two peers and their counters.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxInnerConnection;

public class OutboundCallTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Peer b;
    static Peer c;

    @BeforeClass
    public static void startLinks() throws Exception
    {
        ServerSocket sb = new ServerSocket(0);
        ServerSocket sc = new ServerSocket(0);
        // Each remote's address lines come from Far.remote; LX gets a port from freePort and so
        // never links.
        Far.start(tmp.getRoot(), "tux.remote.name.list=LB,LC,LX",
            Far.remote("LB", sb.getLocalPort()), "tux.LB.svc=ECHO, UPPER:PHYS",
            Far.remote("LC", sc.getLocalPort()), "tux.default.remote=LC",
            Far.remote("LX", Peer.freePort()), "tux.LX.svc=DOWN");
        // LB and LC are accepted at the same time, because A may dial them in either order.
        Peer[] peers = Far.accept(new ServerSocket[] {sb, sc}, "LB", "LC");
        b = peers[0];
        c = peers[1];
    }

    @Test(timeout = 10000)
    public void callReturnsReplyAndCountsMove() throws Exception
    {
        // Counts are read before the call and compared relative to it, because other tests also
        // call through LB.
        TuxInnerConnection link = Far.domain("LB").getHandler().getInnerConnection();
        int calls = link.getCallCount();
        int replies = link.getReplyCount();
        Integer echo = (Integer) link.getSvcStat().get("ECHO");
        // tpcall blocks until the peer answers, so it runs in the background while the test plays
        // LB.
        Future<TuxBuffer> reply = Far.callLater(null, "ECHO", "hello", 0);
        TuxBuffer request = b.read();
        assertEquals("ECHO", request.getHeader().getServiceName());
        assertEquals("hello", request.getString());
        b.reply(request, 2, "HELLO");
        assertEquals("HELLO", reply.get().getString());
        assertEquals(calls + 1, link.getCallCount());
        assertEquals(replies + 1, link.getReplyCount());
        // ECHO has no entry until its first call, so a missing count is taken as 0.
        assertEquals((echo == null ? 0 : echo) + 1, link.getSvcStat().get("ECHO"));
    }

    @Test(timeout = 10000)
    public void logicalServiceIsSentByPhysicalName() throws Exception
    {
        Future<TuxBuffer> reply = Far.callLater(null, "UPPER", "a", 0);
        TuxBuffer request = b.read();
        assertEquals("PHYS", request.getHeader().getServiceName());
        b.reply(request, 2, "A");
        assertEquals("A", reply.get().getString());
    }

    @Test(timeout = 10000)
    public void unlistedServiceGoesToDefaultRemote() throws Exception
    {
        Future<TuxBuffer> reply = Far.callLater(null, "OTHER", "o", 0);
        TuxBuffer request = c.read();
        assertEquals("OTHER", request.getHeader().getServiceName());
        c.reply(request, 2, "from LC");
        assertEquals("from LC", reply.get().getString());
    }

    @Test(timeout = 10000)
    public void unansweredCallTimesOutWithThirteen() throws Exception
    {
        // Passes 1 as the call timeout and never answers, so the call must fail with TP error 13.
        Future<Integer> error = Far.async(() -> Far.tpError(null, "ECHO", 1));
        assertEquals("ECHO", b.read().getHeader().getServiceName());
        assertEquals(13, (int) error.get());
    }

    @Test(timeout = 10000)
    public void domainWithoutLinkGivesTwentyEight()
    {
        // LX never linked, so the call fails with 28 at once, without anything being sent.
        assertEquals(28, Far.tpError(null, "DOWN", 1));
    }

    @Test(timeout = 10000)
    public void failureReplyGivesServiceExceptionWithDiagCode() throws Exception
    {
        Future<TuxBuffer> call = Far.callLater("LB", "ECHO", "x", 0);
        TuxBuffer request = b.read();
        TuxBuffer failure = new TuxBuffer(TuxBuffer.STRING);
        failure.setString("bad input");
        failure.getHeader().setDiagCode(42);
        // Type 3 is a failure reply; its diag code 42 must come back as the exception's urcode.
        b.answer(request, failure, 3);
        try {
            call.get();
            fail("a failure reply must throw");
        } catch (ExecutionException e) {
            // Future.get wraps what the call threw in an ExecutionException, so the service
            // exception is its cause.
            TuxServiceException se = (TuxServiceException) e.getCause();
            assertEquals(42, se.getUrcode());
            assertEquals("bad input", se.getReceiveBuffer().getString());
        }
    }
}
