/*
 * Checks the alive monitor of host A, which pings LX and LB with service PING every second with a
 * 1-second timeout. LX points at a port nobody listens on, so only LB's peer ever gets pings. An
 * unanswered ping closes the link and A dials again, while any answer, even a failure reply, keeps
 * the same link.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;

/** The monitor pings LX (never linked, so each ping gives 28) and then LB. */
public class OutboundAliveTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerSocket sb;
    static Peer b;

    @BeforeClass
    public static void startLinks() throws Exception
    {
        sb = new ServerSocket(0);
        // LX's port comes from freePort and is never listened on, so LX never links.
        Far.start(tmp.getRoot(), "tux.remote.name.list=LX,LB",
            Far.remote("LX", Peer.freePort()), Far.remote("LB", sb.getLocalPort()),
            "tux.alive.monitor.interval=1", "tux.alive.monitor.svcname=PING",
            "tux.alive.monitor.timeout=1");
        b = Peer.accept(sb, "LB");
    }

    /**
     * Each call takes the next message from LB and requires it to be a PING.
     */
    static TuxBuffer ping() throws Exception
    {
        TuxBuffer ping = b.read();
        assertEquals("PING", ping.getHeader().getServiceName());
        return ping;
    }

    @Test(timeout = 20000)
    public void unansweredPingClosesLinkThatIsRedialled() throws Exception
    {
        ping();
        // With no answer within the timeout, A closes the link, so the next read returns null.
        assertNull(b.read());
        // A dials LB again, and the new link gets pings too.
        b = Peer.accept(sb, "LB");
        b.reply(ping(), 2, "alive");
    }

    @Test(timeout = 20000)
    public void anyAnswerKeepsLink() throws Exception
    {
        // Message type 3 is a failure reply, but a second ping on the same peer shows the link
        // stayed open.
        b.reply(ping(), 3, "failed but alive");
        b.reply(ping(), 2, "alive");
    }
}
