/*
 * Writes LA.in.xid with three stored branches before the host starts: one XA_OK and two XA_RDONLY,
 * all in state 8. When LA links, the host resends a type 8 message for each one, in file order,
 * with the stored value in the svci flags. The tests then send commits and rollbacks for these
 * xids and check the answers and what is left stored.
 */
package tmax.jtc.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.transaction.TMXAResource;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.jtc.io.TuxBuffer;
import tmax.webt.jeus.TuxedoXid;

public class InboundRecoveryTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final TuxedoXid STORED = HostB.xid(1);
    private static final TuxedoXid READ_ONLY = HostB.xid(2);
    private static final TuxedoXid READ_ONLY2 = HostB.xid(3);
    private static final List<TuxBuffer> resent = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        // The file goes into the log directory before start, so it is present when LA links.
        Files.write(HostB.logDir(tmp.getRoot()).toPath().resolve("LA.in.xid"), Arrays.asList(
                HostB.xidLine(STORED, XAResource.XA_OK, 8),
                HostB.xidLine(READ_ONLY, XAResource.XA_RDONLY, 8),
                HostB.xidLine(READ_ONLY2, XAResource.XA_RDONLY, 8)));
        HostB.start(tmp.getRoot());
        HostB.connect();
        // The resent messages are read straight after connect, before any exchange could drop them
        // as foreign sequence numbers.
        for (int i = 0; i < 3; i++) {
            resent.add(HostB.peer.read());
        }
    }

    @Test(timeout = 20000)
    public void storedStatesAreResentWhenLinkComesUp() {
        TuxedoXid[] xids = {STORED, READ_ONLY, READ_ONLY2};
        int[] values = {XAResource.XA_OK, XAResource.XA_RDONLY, XAResource.XA_RDONLY};
        for (int i = 0; i < 3; i++) {
            assertEquals(8, resent.get(i).getHeader().getMessageType());
            assertEquals(xids[i], resent.get(i).getHeader().getXid());
            assertEquals(values[i], resent.get(i).getHeader().getSvciFlags());
        }
    }

    @Test(timeout = 20000)
    public void readOnlyBranchIsNeitherCommittedNorRolledBack() throws Exception {
        TMXAResource tm = TMXAResource.getTMXAResource();
        // Only the two read-only xids are begun and prepared on the transaction manager; STORED is
        // left unknown to it.
        for (TuxedoXid xid : new TuxedoXid[] {READ_ONLY, READ_ONLY2}) {
            tm.begin(xid, 0);
            tm.end(xid, 0);
            tm.prepare(xid);
        }
        // Commit (9) on one and rollback (12) on the other are both answered type 10 with XA_OK.
        TuxBuffer r = HostB.control(9, READ_ONLY);
        assertEquals(10, r.getHeader().getMessageType());
        assertEquals(XAResource.XA_OK, r.getHeader().getSvciFlags());
        r = HostB.control(12, READ_ONLY2);
        assertEquals(10, r.getHeader().getMessageType());
        assertEquals(XAResource.XA_OK, r.getHeader().getSvciFlags());

        // Both read-only xids are still in the manager's recover list, so neither was completed
        // there, yet both were removed from the file.
        assertTrue(Arrays.asList(tm.recover(0)).containsAll(Arrays.asList(READ_ONLY, READ_ONLY2)));
        assertNull(HostB.stored(READ_ONLY));
        assertNull(HostB.stored(READ_ONLY2));
    }

    @Test(timeout = 20000)
    public void storedBranchUnknownToManagerIsDone() throws Exception {
        // The manager does not know STORED, so the commit is answered XAER_NOTA and the stored
        // entry is still dropped.
        TuxBuffer r = HostB.control(9, STORED);
        assertEquals(10, r.getHeader().getMessageType());
        assertEquals(XAException.XAER_NOTA, r.getHeader().getSvciFlags());
        assertNull(HostB.stored(STORED));
    }
}
