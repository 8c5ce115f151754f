/*
 * Drives inbound global-transaction branches through HostB: a TOUPPER call under an xid, then
 * control messages by code, checking the reply type, the XA result carried in the svci flags, the
 * record that HostB.stored keeps for the xid, the recover list of TMXAResource and the "LB"
 * counters of TuxedoManager. Each test uses its own xid number so that branches left behind by one
 * test don't meet another, and counters are read first and compared as differences.
 */
package tmax.jtc.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.transaction.TMXAResource;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.jtc.TuxedoManager;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.jeus.TuxedoXid;

public class InboundTransactionTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() throws Exception {
        // Only the TOUPPER beans service is configured; the host is started and connected once for
        // all tests.
        HostB.start(tmp.getRoot(),
                "tux.beans.service.list=TOUPPER",
                "tux.beans.TOUPPER.class=standin.ToUpperService");
        HostB.connect();
    }

    /**
     * A branch counts as prepared when its xid appears in the recover scan of TMXAResource.
     */
    private static boolean prepared(TuxedoXid xid) throws Exception {
        return Arrays.asList(TMXAResource.getTMXAResource().recover(0)).contains(xid);
    }

    private static void callInTransaction(TuxedoXid xid) throws Exception {
        // Every test that needs an active branch starts with this call; the first test shows that
        // the record for the xid reads "0 12" afterwards.
        TuxBuffer r = HostB.exchange(HostB.txRequest("TOUPPER", "tx", xid), 1);
        assertEquals(2, r.getHeader().getMessageType());
        assertEquals("TX", r.getString());
    }

    private static void assertReply(int type, int xaResult, TuxBuffer r, TuxedoXid xid) {
        assertEquals(type, r.getHeader().getMessageType());
        // The XA result comes back in the svci flags of the reply header, and the reply must name
        // the same xid.
        assertEquals(xaResult, r.getHeader().getSvciFlags());
        assertEquals(xid, r.getHeader().getXid());
    }

    @Test(timeout = 20000)
    public void preparedBranchIsCommitted() throws Exception {
        TuxedoManager m = TuxedoManager.getManager();
        int prepares = m.getPrepare("LB");
        int commits = m.getCommit("LB");
        TuxedoXid xid = HostB.xid(1);
        callInTransaction(xid);
        assertEquals("0 12", HostB.stored(xid));

        // Code 7 answers type 8 with XA_OK, puts the xid in the recover list and changes its
        // record from "0 12" to "0 8"; the prepare counter grows by one.
        assertReply(8, XAResource.XA_OK, HostB.control(7, xid), xid);
        assertTrue(prepared(xid));
        assertEquals("0 8", HostB.stored(xid));
        assertEquals(prepares + 1, m.getPrepare("LB"));

        // Code 9 after that answers type 10, removes the xid from recover and its record, and adds
        // one commit.
        assertReply(10, XAResource.XA_OK, HostB.control(9, xid), xid);
        assertFalse(prepared(xid));
        assertNull(HostB.stored(xid));
        assertEquals(commits + 1, m.getCommit("LB"));
    }

    @Test(timeout = 20000)
    public void preparedBranchIsRolledBack() throws Exception {
        int rollbacks = TuxedoManager.getManager().getRollback("LB");
        TuxedoXid xid = HostB.xid(2);
        callInTransaction(xid);
        assertReply(8, XAResource.XA_OK, HostB.control(7, xid), xid);

        // Code 12 on the prepared branch also answers type 10, but counts a rollback instead of a
        // commit.
        assertReply(10, XAResource.XA_OK, HostB.control(12, xid), xid);
        assertFalse(prepared(xid));
        assertNull(HostB.stored(xid));
        assertEquals(rollbacks + 1, TuxedoManager.getManager().getRollback("LB"));
    }

    @Test(timeout = 20000)
    public void failedPrepareAnswersRollbackWithXaError() throws Exception {
        TuxedoXid unknown = HostB.xid(3);
        // Code 7 for an xid never called answers 12 with XAER_NOTA; for one begun locally on
        // TMXAResource, and so still active, it answers 12 with XAER_PROTO.
        assertReply(12, XAException.XAER_NOTA, HostB.control(7, unknown), unknown);

        TuxedoXid active = HostB.xid(4);
        TMXAResource.getTMXAResource().begin(active, 0);
        assertReply(12, XAException.XAER_PROTO, HostB.control(7, active), active);
    }

    @Test(timeout = 20000)
    public void prepareThatCannotBeStoredAnswersRollback() throws Exception {
        TuxedoXid xid = HostB.xid(7);
        callInTransaction(xid);
        File store = new File(HostB.logDir, "LA.in.xid");
        // The delete succeeds only because the earlier call left a file at this path; a directory
        // in its place makes storing the branch fail, which is answered with 12 and XAER_RMERR,
        // and the finally removes the directory again.
        assertTrue(store.delete() && store.mkdir());
        try {
            assertReply(12, XAException.XAER_RMERR, HostB.control(7, xid), xid);
        } finally {
            store.delete();
        }
    }

    @Test(timeout = 20000)
    public void callOnBranchThatCannotStartFails() throws Exception {
        TuxedoXid xid = HostB.xid(8);
        // Beginning the xid locally first makes the inbound call on the same xid answer type 3
        // with diag code 14 instead of a service reply.
        TMXAResource.getTMXAResource().begin(xid, 0);
        TuxBuffer r = HostB.exchange(HostB.txRequest("TOUPPER", "tx", xid), 1);
        assertEquals(3, r.getHeader().getMessageType());
        assertEquals(14, r.getHeader().getDiagCode());
    }

    @Test(timeout = 20000)
    public void commitOfUnpreparedBranchFails() throws Exception {
        TuxedoXid xid = HostB.xid(5);
        callInTransaction(xid);
        // Code 9 without a preceding code 7 answers 3 with XAER_PROTO and leaves the stored record
        // as it was.
        assertReply(3, XAException.XAER_PROTO, HostB.control(9, xid), xid);
        assertEquals("0 12", HostB.stored(xid));
    }

    @Test(timeout = 20000)
    public void decisionForUnknownXidIsDone() throws Exception {
        TuxedoXid xid = HostB.xid(6);
        // Code 9 for an xid the host never saw still answers 10.
        TuxBuffer r = HostB.control(9, xid);
        assertEquals(10, r.getHeader().getMessageType());
        assertEquals(xid, r.getHeader().getXid());
    }
}
