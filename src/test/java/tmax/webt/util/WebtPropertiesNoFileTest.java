/*
 * Checks that initProperties does nothing while the named file is absent, and that it starts on
 * the first call after the file exists. The class setup calls it once before and once after
 * Peer.properties gets the key lines. It stores the first call's inited flag and manager in static
 * fields for the later test.
 */
package tmax.webt.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.jtc.TuxedoManager;

public class WebtPropertiesNoFileTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static boolean initedWithoutFile;
    static TuxedoManager managerWithoutFile;

    @BeforeClass
    public static void start() throws Exception {
        File file = new File(tmp.getRoot(), "webt.properties");
        System.setProperty("webt.properties", file.getPath());
        WebtProperties.initProperties();
        initedWithoutFile = WebtPropertiesInit.isInited();
        managerWithoutFile = TuxedoManager.getManager();
        // extendedHeader=true beside headerType=extendedV4 must give header type 1. The startup
        // test, which has only extendedV4, expects 2.
        Peer.properties(tmp.getRoot(), "log.dir=" + tmp.newFolder("log"), "extendedHeader=true",
                "headerType=extendedV4", "tux.local.name=LA", "tux.remote.name.list=LB",
                "tux.LB.addr=127.0.0.1", "tux.LB.port=" + Peer.freePort());
        WebtProperties.initProperties();
    }

    @Test(timeout = 10000)
    public void startsOnTheFirstCallAfterTheFileExists() {
        assertFalse(initedWithoutFile);
        assertNull(managerWithoutFile);
        assertTrue(WebtPropertiesInit.isInited());
        TuxedoManager m = TuxedoManager.getManager();
        assertNotNull(m.getDomains());
        // A repeat call after a successful start must keep the same manager.
        WebtProperties.initProperties();
        assertSame(m, TuxedoManager.getManager());
    }

    @Test(timeout = 10000)
    public void extendedHeaderForcesTypeOne() {
        assertEquals(1, WebtProperties.HEADER_TYPE);
    }

    @Test(timeout = 10000)
    public void jtcCharsetWithoutDefaultCharset() {
        // No defaultCharset key is given, so JTC is expected to report SYSTEM DEPENDENT.
        assertEquals("SYSTEM DEPENDENT", TuxedoManager.getManager().getDefaultCharSet());
    }
}
