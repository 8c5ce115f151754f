/*
 * Runs the host with packet dumps for LA. Inbound packets are dumped as a string from the end of
 * the header to five bytes into the body. Outbound packets are dumped as hex over the last eight
 * header bytes. Bodies above 64 bytes are compressed. Each test finds the logged header line for
 * its message and reads the dump on the line after it.
 */
package tmax.jtc.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;

public class InboundPacketTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() throws Exception {
        String services = InboundServices.class.getName();
        HostB.start(tmp.getRoot(),
                "tux.default.table=" + FieldTable.class.getName(),
                "tux.LA.in.logging=string",
                "tux.LA.in.logging.start=" + TuxHeader.SIZE,
                "tux.LA.in.logging.end=" + (TuxHeader.SIZE + 5),
                "tux.LA.out.logging=hex",
                "tux.LA.out.logging.start=" + (TuxHeader.SIZE - 8),
                "tux.LA.out.logging.end=" + TuxHeader.SIZE,
                "tux.LA.compress.size=64",
                "tux.beans.service.list=TOUPPER,FIELDS",
                "tux.beans.TOUPPER.class=standin.ToUpperService",
                "tux.beans.FIELDS.class=" + services);
        HostB.connect();
    }

    /** The dumped compressed flag and body length of the reply with the last sequence number. */
    private static String[] dumpedReplyTail() throws Exception {
        // This matches the header line of the reply (type 2) carrying the latest sequence number.
        String line = HostB.lineAfter("send TuxHeader[type=2", "seq=" + HostB.seq + ",");
        // A hex dump line starts with its offset as eight hex digits and a colon; here the offset
        // is SIZE - 8.
        assertTrue(line, line.startsWith(String.format("%08x:", TuxHeader.SIZE - 8)));
        // Dropping the first 10 characters ("offset: ") leaves the eight byte values.
        return line.substring(10).split(" ");
    }

    @Test(timeout = 20000)
    public void packetsAreDumpedFromStartToEnd() throws Exception {
        assertEquals("HELLO WORLD", HostB.call("TOUPPER", "hello world").getString());
        // The inbound dump covers the first five body bytes, "hello".
        assertEquals("hello", HostB.lineAfter("LB receive TuxHeader[type=1", "seq=" + HostB.seq + ","));
        // Bytes 0 to 3 are the compressed flag (0, since 11 bytes is below 64) and bytes 4 to 7
        // are the body length, 11 = 0x0b.
        assertEquals("00 00 00 00 00 00 00 0b", String.join(" ", dumpedReplyTail()));
    }

    @Test(timeout = 20000)
    public void largeBodiesAreDeflated() throws Exception {
        StringBuilder text = new StringBuilder();
        // 300 times "abN" gives 900 repetitive characters, well above the 64-byte threshold and
        // easy to deflate.
        for (int i = 0; i < 300; i++) {
            text.append("ab").append(i % 10);
        }
        assertEquals(text.toString().toUpperCase(), HostB.call("TOUPPER", text.toString()).getString());
        String[] tail = dumpedReplyTail();
        assertEquals("01", tail[3]);
        // The four length bytes are read as one big-endian hex number and must come out below the
        // 900 characters sent.
        int length = Integer.parseInt(tail[4] + tail[5] + tail[6] + tail[7], 16);
        assertTrue("body length " + length, length < text.length());
    }

    @Test(timeout = 20000)
    public void fml32FieldsFromTableClass() throws Exception {
        HostB.assertFieldsRoundTrip(TuxBuffer.FML32);
    }
}
