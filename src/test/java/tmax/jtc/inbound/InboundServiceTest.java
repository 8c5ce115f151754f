package tmax.jtc.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;

public class InboundServiceTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() throws Exception {
        // The naming factory is set before the host starts and reads its configuration.
        System.setProperty("java.naming.factory.initial", "standin.NamingFactory");
        String services = InboundServices.class.getName();
        HostB.start(tmp.getRoot(),
                "tux.default.table.file=" + HostB.fieldFile(tmp.getRoot()),
                "tux.beans.service.list=TOUPPER,FAIL,FAILNB,FIELDS",
                "tux.beans.TOUPPER.class=standin.ToUpperService",
                "tux.beans.FAIL.class=" + services,
                "tux.beans.FAILNB.class=" + services,
                "tux.beans.FIELDS.class=" + services,
                "tux.ejbs.service.list=REVERSE",
                "tux.ejbs.REVERSE.export=standin.ReverseBean",
                "tux.ejbs.REVERSE.method=reverse");
        HostB.connect();
    }

    @Test(timeout = 20000)
    public void beansServiceAnswersAndIsCounted() throws Exception {
        // Counters are read first and compared by difference, since other tests in the class may
        // already have called.
        int calls = HostB.calls("TOUPPER");
        int fails = HostB.fails("TOUPPER");
        TuxBuffer r = HostB.call("TOUPPER", "hello");
        assertEquals(2, r.getHeader().getMessageType());
        assertEquals(1, r.getHeader().getMetaType());
        // The reply carries the sequence number of the request it answers.
        assertEquals(HostB.seq, r.getHeader().getSequenceNumber());
        assertEquals("LB", r.getHeader().getDomain());
        assertEquals("HELLO", r.getString());
        assertEquals(calls + 1, HostB.calls("TOUPPER"));
        assertEquals(fails, HostB.fails("TOUPPER"));
    }

    @Test(timeout = 20000)
    public void ejbServiceAnswers() throws Exception {
        TuxBuffer r = HostB.call("REVERSE", "abc");
        assertEquals(2, r.getHeader().getMessageType());
        assertEquals("cba", r.getString());
    }

    @Test(timeout = 20000)
    public void unknownServiceGivesFailure() throws Exception {
        assertEquals(3, HostB.call("NOSUCH", "x").getHeader().getMessageType());
    }

    @Test(timeout = 20000)
    public void serviceFailureGivesTypeThreeWithUrcode() throws Exception {
        int calls = HostB.calls("FAIL");
        int fails = HostB.fails("FAIL");
        TuxBuffer r = HostB.call("FAIL", "data");
        assertEquals(3, r.getHeader().getMessageType());
        // A failing service replies type 3 with urcode 42 in the diag code and its message as the
        // body, and it counts as a failure, not a call.
        assertEquals(42, r.getHeader().getDiagCode());
        assertEquals("bad data", r.getString());
        assertEquals(calls, HostB.calls("FAIL"));
        assertEquals(fails + 1, HostB.fails("FAIL"));

        r = HostB.call("FAILNB", "data");
        assertEquals(3, r.getHeader().getMessageType());
        assertEquals(42, r.getHeader().getDiagCode());
    }

    @Test(timeout = 20000)
    public void fml32FieldsFromTableFile() throws Exception {
        HostB.assertFieldsRoundTrip(TuxBuffer.FML32);
    }

    @Test(timeout = 20000)
    public void unknownDomainIsClosed() throws Exception {
        // ZZ is not a configured remote domain, so the host closes the link and the first read
        // returns null.
        Peer stranger = HostB.dial("ZZ");
        try {
            assertNull(stranger.read());
        } finally {
            stranger.close();
        }
    }
}
