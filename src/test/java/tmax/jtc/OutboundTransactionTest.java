/*
 * Tests how the host completes transaction branches it registered on remote domain LB. A commit
 * sends message type 9 and a rollback sends 12, and the peer answers each with a type 10 control
 * buffer through done. The tests then check the result code, the commit and rollback counters, and
 * the active list. Tests run in name order. The recovery test closes the link, and on relink the
 * host sends completions for the registered xids. The shutdown test runs last and ends the link.
 * LX never links, so completions on it fail without a peer.
 */
package tmax.jtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.webt.jeus.TuxedoXid;

/** LB is linked, LX never is; shutdown runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutboundTransactionTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerSocket sb;
    static Peer b;
    static TuxedoManager manager;
    static TuxedoRemoteDomain lb;

    @BeforeClass
    public static void startLinks() throws Exception
    {
        sb = new ServerSocket(0);
        Far.start(tmp.getRoot(), "tux.remote.name.list=LB,LX",
            Far.remote("LB", sb.getLocalPort()), Far.remote("LX", Peer.freePort()));
        b = Peer.accept(sb, "LB");
        Far.linked("LB");
        manager = TuxedoManager.getManager();
        lb = manager.getDomain("LB");
    }

    /**
     * Builds an xid with format 7, the given global id and branch "b", and registers it with the
     * decision; every test uses its own global id, so the xids never collide.
     */
    static TuxedoXid xid(String gtrid, int decision) throws Exception
    {
        TuxedoXid xid = new TuxedoXid(7, gtrid.getBytes(), "b".getBytes());
        lb.registerXid(xid, decision);
        return xid;
    }

    /**
     * The xid counts as active while the manager still lists it among LB's transactions.
     */
    static boolean active(TuxedoXid xid)
    {
        return Arrays.asList(manager.getActiveTransactions("LB")).contains(xid);
    }

    /** Reads a completion message for xid and answers it done. */
    static int done(TuxedoXid xid) throws Exception
    {
        TuxBuffer request = b.read();
        // The request must carry the xid being completed; the answer is a type 10 control buffer.
        assertEquals(xid, request.getHeader().getXid());
        b.answer(request, new TuxControlBuffer(10, 0), 10);
        // The caller checks the returned message type to tell a commit (9) from a rollback (12).
        return request.getHeader().getMessageType();
    }

    @Test(timeout = 10000)
    public void commitSendsNineAndForgetsTheXid() throws Exception
    {
        TuxedoXid xid = xid("commit", 0);
        int commits = lb.getCommitCount();
        assertTrue(active(xid));
        // commitTransaction waits for the peer's answer, so it runs on another thread while this
        // thread plays the peer.
        Future<Integer> result = Far.async(() -> manager.commitTransaction("LB", xid));
        assertEquals(9, done(xid));
        assertEquals(TuxedoManager.SUCCESS, (int) result.get());
        assertEquals(commits + 1, lb.getCommitCount());
        assertFalse(active(xid));
        // Once the xid has been forgotten, a second commit finds nothing and gives NOT_ACTIVE.
        assertEquals(TuxedoManager.NOT_ACTIVE, manager.commitTransaction("LB", xid));
    }

    @Test(timeout = 10000)
    public void failedCompletionGivesFailAndKeepsTheXid() throws Exception
    {
        TuxedoXid xid = xid("refused", 0);
        Future<Integer> result = Far.async(() -> manager.commitTransaction("LB", xid));
        TuxBuffer request = b.read();
        // A type 3 answer refuses the commit, so the result is FAIL and the xid stays registered.
        b.answer(request, new TuxControlBuffer(3, 0), 3);
        assertEquals(TuxedoManager.FAIL, (int) result.get());
        assertTrue(active(xid));
        TuxedoXid unlinked = new TuxedoXid(7, "nolink".getBytes(), "b".getBytes());
        // LX never linked, so the rollback fails at once with no message sent.
        manager.getDomain("LX").registerXid(unlinked, 0);
        assertEquals(TuxedoManager.FAIL, manager.rollbackTransaction("LX", unlinked));
        // Rolling back the refused xid completes normally, so it does not leak into later tests.
        result = Far.async(() -> manager.rollbackTransaction("LB", xid));
        done(xid);
        assertEquals(TuxedoManager.SUCCESS, (int) result.get());
    }

    @Test(timeout = 20000)
    public void recoveryCommitsDecisionNineAndRollsBackOthersOnRelink() throws Exception
    {
        TuxedoXid committed = xid("decided", 9);
        TuxedoXid undecided = xid("undecided", 0);
        // Closing b makes the host redial sb, and on the new link it sends one completion per
        // registered xid.
        b.close();
        b = Peer.accept(sb, "LB");
        Map<TuxedoXid, Integer> sent = new HashMap<>();
        // The two completions may arrive in either order, so they are collected by xid.
        for (int i = 0; i < 2; i++) {
            TuxBuffer request = b.read();
            sent.put(request.getHeader().getXid(), request.getHeader().getMessageType());
            b.answer(request, new TuxControlBuffer(10, 0), 10);
        }
        // Decision 9 is committed with type 9; decision 0 is rolled back with type 12.
        assertEquals(Map.of(committed, 9, undecided, 12), sent);
        // Removal can lag behind the answer, so the test polls; the test timeout bounds the loop.
        while (active(committed) || active(undecided)) {
            Thread.sleep(50);
        }
    }

    @Test(timeout = 10000)
    public void rollbackSendsTwelveAndForgetsTheXid() throws Exception
    {
        TuxedoXid xid = xid("rollback", 0);
        int rollbacks = lb.getRollbackCount();
        Future<Integer> result = Far.async(() -> manager.rollbackTransaction("LB", xid));
        assertEquals(12, done(xid));
        assertEquals(TuxedoManager.SUCCESS, (int) result.get());
        assertEquals(rollbacks + 1, lb.getRollbackCount());
        assertFalse(active(xid));
    }

    @Test(timeout = 20000)
    public void shutdownRollsBackOutboundXids() throws Exception
    {
        // The decision is 9, yet shutdown must still roll the xid back with type 12.
        TuxedoXid xid = xid("shutdown", 9);
        Future<?> shutdown = Far.async(() -> {
            manager.shutdown();
            return null;
        });
        assertEquals(12, done(xid));
        // After the rollback, shutdown closes the link, so the next read is null.
        assertNull(b.read());
        shutdown.get();
        assertFalse(active(xid));
    }
}
