/*
 * Runs the host with an inbound thread pool of two and an FML16 table read from the file written
 * by HostB.fieldFile. THREAD answers with the name of the thread that ran it, and FIELDS
 * round-trips every field type.
 */
package tmax.jtc.inbound;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.jtc.io.TuxBuffer;

public class InboundPoolTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() throws Exception {
        String services = InboundServices.class.getName();
        HostB.start(tmp.getRoot(),
                "tux.inbound.threadpool=2",
                "tux.default.table.file.16=" + HostB.fieldFile(tmp.getRoot()),
                "tux.beans.service.list=THREAD,FIELDS",
                "tux.beans.THREAD.class=" + services,
                "tux.beans.FIELDS.class=" + services);
        HostB.connect();
    }

    @Test(timeout = 20000)
    public void inboundWorkRunsOnThePool() throws Exception {
        String name = HostB.call("THREAD", "").getString();
        // The name must match the pool's naming pattern with a numeric suffix, which proves the
        // call ran on a pool thread.
        assertTrue(name, name.matches("LB-Inboud-ThreadPool-\\d+"));
    }

    @Test(timeout = 20000)
    public void fml16FieldsFromTableFile() throws Exception {
        HostB.assertFieldsRoundTrip(TuxBuffer.FML16);
    }
}
