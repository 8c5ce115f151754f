/*
 * Checks how the host routes outbound calls across clusters of remote domains. The setup links L1
 * to L3 through local server sockets. L4 is given a port that nobody listens on, so it never
 * links. Each linked peer gets an Answerer thread that replies with its own domain name, so a test
 * can see which domain served each call. Tests also drive the shared Answerer state (held
 * requests, services that answer "no such service") from the test thread.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;

/** C1 round robin over L1, L4 (down), L2, L3; C2 least running request over L1-L3; C3 the same over L1, L2. */
public class OutboundClusterTest
{
    /**
     * One temporary root for the whole class; Far.start puts the host's configuration under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Slots 1 to 3 hold the answerers for L1 to L3, so far[n] belongs to Ln; slot 0 stays null and
     * L4 never gets one.
     */
    static Answerer[] far = new Answerer[4];

    /** Answers each call with its domain name; holds HOLD calls; answers "no such service" for noent ones. */
    static class Answerer extends Thread
    {
        final Peer peer;
        final String name;
        /**
         * HOLD requests wait here unanswered until a test takes one and replies through peer
         * itself.
         */
        final BlockingQueue<TuxBuffer> held = new LinkedBlockingQueue<>();
        /**
         * A concurrent set, because the test thread adds and removes names while run reads them.
         */
        final Set<String> noent = ConcurrentHashMap.newKeySet();

        Answerer(Peer peer, String name) throws Exception
        {
            this.peer = peer;
            this.name = name;
            // A zero timeout makes reads block with no limit, so the thread can sit idle between
            // tests without failing.
            peer.socket.setSoTimeout(0);
            // Daemon, so a thread blocked in read does not keep the JVM alive after the tests.
            setDaemon(true);
            start();
        }

        public void run()
        {
            try {
                // The loop ends when read returns null; an exception ends the thread quietly
                // through the empty catch.
                for (TuxBuffer r; (r = peer.read()) != null;) {
                    String svc = r.getHeader().getServiceName();
                    if (svc.equals("HOLD")) {
                        held.add(r);
                    } else if (noent.contains(svc)) {
                        TuxBuffer failure = new TuxBuffer(TuxBuffer.STRING);
                        // The tests read this 6 back as the urcode of a TuxServiceException.
                        failure.getHeader().setDiagCode(6);
                        peer.answer(r, failure, 3);
                    } else {
                        // The reply body is the domain name, which is how every test learns which
                        // domain answered.
                        peer.reply(r, 2, name);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @BeforeClass
    public static void startLinks() throws Exception
    {
        // Port 0 lets the system pick free ports, and the sockets listen before the host starts,
        // so its dials to L1 to L3 succeed.
        ServerSocket[] s = {new ServerSocket(0), new ServerSocket(0), new ServerSocket(0)};
        // availableTime=1 on C1 and C3 pairs with the 1100 ms sleep in the skip test; C1 lists the
        // unlinked L4 so round robin has a dead member to pass over.
        Far.start(tmp.getRoot(), "tux.remote.name.list=L1,L2,L3,L4",
            Far.remote("L1", s[0].getLocalPort()), Far.remote("L2", s[1].getLocalPort()),
            Far.remote("L3", s[2].getLocalPort()), Far.remote("L4", Peer.freePort()),
            "tux.cluster.name.list=C1,C2,C3",
            "tux.C1.remote.name.list=L1,L4,L2,L3", "tux.C1.loadbalancing=RR",
            "tux.C1.availableTime=1", "tux.C1.svc=RRS,RRN",
            "tux.C2.remote.name.list=L1,L2,L3", "tux.C2.loadbalancing=LRR", "tux.C2.svc=LRS",
            "tux.C3.remote.name.list=L1,L2", "tux.C3.loadbalancing=LRR",
            "tux.C3.availableTime=1", "tux.C3.svc=LRN");
        // Peers come back in the order L1, L2, L3, which is the order used to fill far[1..3].
        Peer[] peers = Far.accept(s, "L1", "L2", "L3");
        for (int i = 0; i < 3; i++) {
            far[i + 1] = new Answerer(peers[i], "L" + (i + 1));
            Far.linked("L" + (i + 1));
        }
    }

    /**
     * A null domain leaves the choice of domain to the cluster that lists the service.
     */
    static String call(String service)
    {
        return Far.call(null, service, "x", 0).getString();
    }

    @Test(timeout = 10000)
    public void roundRobinTakesConnectedDomainsInTurn()
    {
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            answered.add(call("RRS"));
        }
        // With L4 down, the first three calls must hit L1, L2 and L3 once each, in any order.
        assertEquals(Set.of("L1", "L2", "L3"), new HashSet<>(answered.subList(0, 3)));
        // The next three must repeat that order, e.g. L2, L3, L1, L2, L3, L1.
        assertEquals(answered.subList(0, 3), answered.subList(3, 6));
    }

    @Test(timeout = 10000)
    public void leastRunningRequestPicksIdleMiddleDomain() throws Exception
    {
        // Each pinned HOLD call stays unanswered, so L1 and L3 each have one running request and
        // L2 has none; least running request must then pick L2.
        Future<TuxBuffer> first = Far.callLater("L1", "HOLD", "x", 5);
        Future<TuxBuffer> third = Far.callLater("L3", "HOLD", "x", 5);
        // Waiting for both held requests makes sure they have reached the peers before LRS is
        // routed.
        TuxBuffer held1 = far[1].held.poll(5, TimeUnit.SECONDS);
        TuxBuffer held3 = far[3].held.poll(5, TimeUnit.SECONDS);
        assertEquals("L2", call("LRS"));
        // Replying lets both futures finish, so later tests start with no running requests.
        far[1].peer.reply(held1, 2, "done");
        far[3].peer.reply(held3, 2, "done");
        assertEquals("done", first.get().getString());
        assertEquals("done", third.get().getString());
    }

    @Test(timeout = 15000)
    public void roundRobinSkipsNoSuchServiceDomainForAvailableTime() throws Exception
    {
        skipsNoSuchServiceDomainForAvailableTime("RRN");
    }

    @Test(timeout = 15000)
    public void leastRunningRequestSkipsNoSuchServiceDomainForAvailableTime() throws Exception
    {
        skipsNoSuchServiceDomainForAvailableTime("LRN");
    }

    private void skipsNoSuchServiceDomainForAvailableTime(String service) throws Exception
    {
        // From here on L1 answers this service with "no such service"; the name is removed again
        // after the first failure.
        far[1].noent.add(service);
        int urcode = 0;
        // The loop stops at the first failed call; within three calls one is routed to L1, and
        // urcode stays 0 if none fails.
        for (int i = 0; i < 3 && urcode == 0; i++) {
            try {
                call(service);
            } catch (TuxServiceException e) {
                urcode = e.getUrcode();
            }
        }
        assertEquals(6, urcode);
        far[1].noent.remove(service);
        // L1 now answers normally, but the host still keeps it out of rotation for availableTime,
        // so four calls must avoid it.
        for (int i = 0; i < 4; i++) {
            assertNotEquals("L1", call(service));
        }
        // 1100 ms passes the one-second availableTime, after which three calls must reach L1
        // again.
        Thread.sleep(1100);
        Set<String> answered = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            answered.add(call(service));
        }
        assertTrue(answered.contains("L1"));
    }

    @Test(timeout = 10000)
    public void unroutedServiceGivesSix()
    {
        // No cluster or domain lists NOWHERE, so the call fails with error 6.
        assertEquals(6, Far.tpError(null, "NOWHERE", 1));
    }
}
