/*
 * Loads one full configuration once in the class setup, then each test checks a part built from
 * it. The parts are the JTC domain table and service routing, the default journal's dated file,
 * level and buffering, removal of expired log files, FDL field names, the charset and the header
 * type. Log files with chosen ages are placed before init so that its cleanup can be observed.
 */
package tmax.webt.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.TuxedoManager;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtLogger;

public class WebtPropertiesStartupTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File logDir, own, young, other;

    @BeforeClass
    public static void start() throws Exception {
        logDir = tmp.newFolder("log");
        long day = 86400000L;
        // Ages are set through the modification time. With log.valid.days=2, own (three days,
        // prefix app as in log.file) is expected gone, young (one day) is kept, and other (three
        // days, another prefix) is kept.
        own = old("app_01012000.log", 3 * day);
        young = old("app_01022000.log", day);
        other = old("other_01012000.log", 3 * day);
        File fdl = tmp.newFile("webt.fdl");
        write(fdl, "# fields\nCUST_NAME 10 string\nCUST_AGE 11 int\n");
        // tux.LC.port=99999 is beyond the TCP port range, yet LC is still expected in the domain
        // table. tux.LC.svc routes ECHO to LC, and tux.default.remote sends any other service to
        // LB.
        Peer.properties(tmp.getRoot(), "log.dir=" + logDir, "log.file=app.log", "log.level=debug",
                "log.file.date.format=yyyyMMdd", "log.bufsize=65536", "log.valid.days=2",
                "fdl.file=" + fdl, "defaultCharset=UTF-16BE", "headerType=extendedV4",
                "tux.local.name=LA", "tux.remote.name.list=LB,LC", "tux.LB.addr=127.0.0.1",
                "tux.LB.port=" + Peer.freePort(), "tux.LC.addr=127.0.0.1", "tux.LC.port=99999",
                "tux.LC.svc=ECHO", "tux.default.remote=LB");
        WebtProperties.initProperties();
    }

    static File old(String name, long age) throws Exception {
        File f = new File(logDir, name);
        write(f, "x\n");
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    @Test(timeout = 10000)
    public void buildsWhatTheFileNames() {
        assertTrue(WebtPropertiesInit.isInited());
        TuxedoManager m = TuxedoManager.getManager();
        assertEquals("[LB, LC]", m.getLocalDomain("LA").getDomainList().toString());
        assertEquals("[LB, LC]", m.getDomains().keySet().toString());
        assertEquals("LC", m.getServiceDomain("ECHO"));
        assertEquals("LB", m.getServiceDomain("OTHER"));
    }

    @Test(timeout = 10000)
    public void defaultJournalWritesDatedFileAtLevel() throws Exception {
        WebtJournal j = (WebtJournal) WebtLogger.getDefaultLogger();
        j.debug("debug-line");
        j.dev("dev-line");
        j.flush();
        // log.file app.log with log.file.date.format yyyyMMdd gives app_, then today's date, then
        // .log.
        File log = new File(logDir, "app_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each line is expected as a [yyyy.MM.dd HH:mm:ss:SSS] stamp followed by the text, and
        // (?s) lets .* span lines. dev-line must be dropped at level debug.
        assertTrue(text, text.matches("(?s).*\\[\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\\] debug-line\n.*"));
        assertFalse(text.contains("dev-line"));
    }

    @Test(timeout = 10000)
    public void journalBuffersUpToBufsize() {
        WebtJournal j = (WebtJournal) WebtLogger.getDefaultLogger();
        File log = new File(logDir, "app_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        // Flushing first means before covers all earlier lines. The 20,000-character line is then
        // held below the 65,536 bufsize and only appears after the second flush.
        j.flush();
        long before = log.length();
        j.info(new String(new char[20000]).replace('\0', 'b'));
        assertEquals(before, log.length());
        j.flush();
        assertTrue(log.length() > before + 20000);
    }

    @Test(timeout = 10000)
    public void removesOnlyItsOwnExpiredFiles() {
        assertFalse(own.exists());
        assertTrue(young.exists());
        assertTrue(other.exists());
    }

    @Test(timeout = 10000)
    public void loadsFieldDefinitions() {
        assertTrue(WebtSystem.hasFieldKey("CUST_AGE"));
        assertFalse(WebtSystem.hasFieldKey("NO_SUCH"));
    }

    @Test(timeout = 10000)
    public void setsCharsetForBuffersAndJtc() {
        assertEquals("UTF-16BE", WebtSystem.getDefaultCharset().name());
        assertEquals("UTF-16BE", TuxedoManager.getManager().getDefaultCharSet());
    }

    @Test(timeout = 10000)
    public void headerTypeByName() {
        assertEquals(2, WebtProperties.HEADER_TYPE);
    }
}
