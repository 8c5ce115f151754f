/*
 * Helpers shared by the inbound tests. start writes properties that make the host local domain LB,
 * listening on a free port with one remote domain LA, and then loads them. connect dials that port
 * as LA and checks the session start. exchange then sends numbered messages and waits for the one
 * that comes back. The static peer, seq, port and logDir are shared, so start must come before
 * dial and connect, and connect before any exchange. Other helpers read call and fail counts, the
 * stored xid file LA.in.xid and the host's log files.
 */
package tmax.jtc.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Peer;
import tmax.jtc.TuxedoManager;
import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtProperties;

/** The host under test (local domain LB, waiting for LA) and the peer that dials it as LA. */
final class HostB {
    static File logDir;
    static Peer peer;
    /**
     * exchange increments before use, so the first number is 101; tests read seq after a call to
     * learn the number it used.
     */
    static int seq = 100;
    private static int port;

    static File logDir(File root) {
        File dir = new File(root, "log");
        dir.mkdirs();
        return dir;
    }

    static void start(File root, String... lines) throws Exception {
        port = Peer.freePort();
        logDir = logDir(root);
        // Caller lines are appended after these defaults.
        List<String> all = new ArrayList<>(Arrays.asList("log.dir=" + logDir.getPath(), "log.bufsize=1",
                "tux.local.name=LB", "tux.local.listen.port=" + port, "tux.remote.name.list=LA",
                "tux.LA.addr=127.0.0.1", "tux.LA.port=99999"));
        all.addAll(Arrays.asList(lines));
        Peer.properties(root, all.toArray(new String[0]));
        // The properties file must be written before initProperties loads it.
        WebtProperties.initProperties();
    }

    static Peer dial(String name) throws Exception {
        // The host may not be listening yet, so refused dials are retried every 50 ms for up to 10
        // s; after that the ConnectException is rethrown, and other errors pass straight through.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return Peer.dial(port, name);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    static void connect() throws Exception {
        peer = dial("LA");
        TuxBuffer start = peer.read();
        // The host speaks first on a new link, with a session start that names LB.
        assertEquals(Tux.SESSION_START, start.getHeader().getMessageType());
        assertEquals("LB", start.getHeader().getDomain());
    }

    static TuxBuffer request(String service, String text) {
        TuxBuffer b = new TuxBuffer(TuxBuffer.STRING);
        b.setString(text);
        b.getHeader().setSvciName(service);
        return b;
    }

    static TuxBuffer txRequest(String service, String text, TuxedoXid xid) {
        TuxBuffer b = request(service, text);
        b.getHeader().setUseTx(true);
        b.getHeader().setXid(xid);
        return b;
    }

    static TuxBuffer call(String service, String text) throws Exception {
        return exchange(request(service, text), 1);
    }

    static TuxBuffer control(int type, TuxedoXid xid) throws Exception {
        // The control type doubles as the message type that exchange stamps on the buffer.
        TuxBuffer b = new TuxControlBuffer(type, 0);
        b.getHeader().setXid(xid);
        return exchange(b, type);
    }

    /** Sends with a new sequence number and gives the message that comes back with it. */
    static synchronized TuxBuffer exchange(TuxBuffer b, int type) throws Exception {
        // synchronized keeps the number, the send and the matching read together when several
        // threads exchange.
        int n = ++seq;
        TuxHeader h = b.getHeader();
        h.setMessageType(type);
        h.setSvciCd(n);
        h.setSequenceNumber(n);
        h.setDomain("LA");
        peer.send(b);
        TuxBuffer r;
        do {
            r = peer.read();
            assertNotNull("link closed", r);
        } while (r.getHeader().getSequenceNumber() != n);
        return r;
    }

    static int calls(String service) {
        TuxedoManager m = TuxedoManager.getManager();
        // The count map is null until LB has counted a call, which is read as zero.
        return m.getCallCountMap("LB") == null ? 0 : m.getCallCount("LB", service);
    }

    static int fails(String service) {
        TuxedoManager m = TuxedoManager.getManager();
        return m.getCallCountMap("LB") == null ? 0 : m.getFailCount("LB", service);
    }

    static TuxedoXid xid(int i) {
        // The global id is {10, i} and the branch {11, i}, with i cut to a byte.
        return new TuxedoXid(7, new byte[] {10, (byte) i}, new byte[] {11, (byte) i});
    }

    /**
     * The line layout is: format id, hex global id, hex branch, value, state.
     */
    static String xidLine(TuxedoXid xid, int value, int state) {
        return xid.getFormatId() + " " + TmaxXid.hex(xid.getGlobalTransactionId()) + " "
                + TmaxXid.hex(xid.getBranchQualifier()) + " " + value + " " + state;
    }

    /** The "value state" stored for the xid in LA.in.xid, or null. */
    static String stored(TuxedoXid xid) throws Exception {
        File file = new File(logDir, "LA.in.xid");
        // Removing the trailing " 0 0" leaves "format gtrid bqual " as the key, so the rest of a
        // matching line is "value state".
        String key = xidLine(xid, 0, 0).replaceFirst(" 0 0$", " ");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.startsWith(key)) {
                    return line.substring(key.length());
                }
            }
        }
        return null;
    }

    /** A field table file with the fields of FieldTable. */
    static String fieldFile(File dir) throws Exception {
        String[] types = {"short", "long", "char", "float", "double", "string", "carray"};
        // Each line gives the name, a relative number from 1 to 8 under base 100, the type name
        // taken from TYPES, a dash and a comment.
        List<String> lines = new ArrayList<>(Arrays.asList("# test fields", "*base 100"));
        for (int i = 0; i < FieldTable.NAMES.length; i++) {
            lines.add(FieldTable.NAMES[i] + "\t" + (i + 1) + "\t" + types[FieldTable.TYPES[i]] + "\t-\tfield " + i);
        }
        File file = new File(dir, "fields");
        Files.write(file.toPath(), lines);
        return file.getPath();
    }

    /** Calls FIELDS with a field buffer of the type; the service reads every field type by name. */
    static void assertFieldsRoundTrip(int type) throws Exception {
        TuxBuffer b = new TuxBuffer(type);
        b.addField("NAME", "kim");
        b.addField("SMALL", (short) 7);
        // 1L << 40 = 1099511627776, which appears as the third part of the expected RESULT.
        b.addField("COUNT", 1L << 40);
        b.addField("FLAG", (byte) 'y');
        b.addField("RATIO", 1.5f);
        b.addField("RATE", 2.25);
        b.addField("DATA", "raw".getBytes());
        b.getHeader().setSvciName("FIELDS");
        TuxBuffer r = exchange(b, 1);
        // Type 2 is a normal reply, and the buffer type must survive the round trip.
        assertEquals(2, r.getHeader().getMessageType());
        assertEquals(type, r.getBufferType());
        assertEquals("kim/7/1099511627776/y/1.5/2.25/raw", r.getField("RESULT").get().stringValue());
        assertEquals(1L << 40, r.getField("COUNT").get().longValue());
        assertEquals(2.25, r.getField("RATE").get().doubleValue(), 0);
    }

    /** The log line that follows the first line holding all the marks. */
    static String lineAfter(String... marks) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The log files are rescanned every 100 ms for up to 5 s, since the line may not be
            // written yet; a marked line that is last in its file is not matched.
            File[] files = logDir.listFiles((d, name) -> name.startsWith("webt"));
            for (File f : files == null ? new File[0] : files) {
                List<String> lines = Files.readAllLines(f.toPath());
                for (int i = 0; i + 1 < lines.size(); i++) {
                    final String line = lines.get(i);
                    if (Arrays.stream(marks).allMatch(line::contains)) {
                        return lines.get(i + 1);
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the null return is never reached.
        fail("no log line with " + Arrays.toString(marks));
        return null;
    }
}
