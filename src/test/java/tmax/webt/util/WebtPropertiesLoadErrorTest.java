/*
 * Checks that WebtProperties.initProperties rejects a key given twice and a local name without a
 * remote list, and leaves init undone in both cases. The class setup points the webt.properties
 * property into a fresh temporary folder before anything is written there. Each test then gives
 * Peer.properties new key lines for that folder and calls initProperties again. It reads the
 * outcome from WebtPropertiesInit.isInited, TuxedoManager.getManager, and either the log folder or
 * the captured System.err.
 */
package tmax.webt.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.TuxedoManager;
import tmax.webt.io.WebtLogger;

public class WebtPropertiesLoadErrorTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void noFile() {
        System.setProperty("webt.properties", new File(tmp.getRoot(), "webt.properties").getPath());
        WebtProperties.initProperties();
    }

    /**
     * Flushes first so that buffered lines reach disk. Files are joined in listFiles order, which
     * the contains checks do not depend on.
     */
    static String logOf(File dir) throws Exception {
        ((WebtJournal) WebtLogger.getDefaultLogger()).flush();
        String text = "";
        for (File f : dir.listFiles()) {
            text += new String(Files.readAllBytes(f.toPath()));
        }
        return text;
    }

    @Test(timeout = 10000)
    public void keyGivenTwiceIsReportedAndStopsInit() throws Exception {
        File log = tmp.newFolder("twice");
        // Kept so that assertSame can show the rejected load left the existing manager in place.
        TuxedoManager before = TuxedoManager.getManager();
        // tux.local.name comes twice, LA then LB. java.util.Properties would simply keep the last
        // value, but here a load error naming the key is expected.
        Peer.properties(tmp.getRoot(), "log.dir=" + log, "log.level=severe", "tux.local.name=LA",
                "tux.local.name=LB",
                "tux.remote.name.list=LB", "tux.LB.addr=127.0.0.1", "tux.LB.port=" + Peer.freePort());
        WebtProperties.initProperties();
        assertFalse(WebtPropertiesInit.isInited());
        assertSame(before, TuxedoManager.getManager());
        String text = logOf(log);
        assertTrue(text, text.contains("webt.properties load error"));
        assertTrue(text, text.contains("tux.local.name"));
    }

    @Test(timeout = 10000)
    public void keyGivenTwiceBeforeTheLogKeysStillReachesTheLog() throws Exception {
        File log = tmp.newFolder("first");
        // The duplicate comes before log.dir, yet the error must still land in that folder.
        Peer.properties(tmp.getRoot(), "tux.local.name=LA", "tux.local.name=LB", "log.dir=" + log);
        WebtProperties.initProperties();
        assertFalse(WebtPropertiesInit.isInited());
        String text = logOf(log);
        assertTrue(text, text.contains("webt.properties load error"));
    }

    @Test(timeout = 10000)
    public void missingRemoteListStopsJtc() throws Exception {
        Peer.properties(tmp.getRoot(), "log.dir=" + tmp.newFolder("noremote"), "tux.local.name=LA");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captured because this error is expected on standard error. The finally block restores
        // the stream even if init throws.
        System.setErr(new PrintStream(buf, true));
        try {
            WebtProperties.initProperties();
        } finally {
            System.setErr(err);
        }
        assertFalse(WebtPropertiesInit.isInited());
        assertTrue(buf.toString(), buf.toString().contains("tux.remote.name.list"));
        TuxedoManager m = TuxedoManager.getManager();
        assertTrue(m == null || m.getDomains() == null);
    }
}
