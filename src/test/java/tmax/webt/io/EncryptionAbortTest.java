/*
 * Configures a, then enc with encryption=true and no header.type, then b, all on one Far, and
 * checks that pool setup stops at enc: neither enc nor the b after it exists, and
 * WebtPropertiesInit does not report init as done.
 */
package tmax.webt.io;

import static org.junit.Assert.*;
import static tmax.webt.io.Far.group;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;
import tmax.webt.WebtConnectionPool;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtPropertiesInit;

public class EncryptionAbortTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception
    {
        Far far = new Far();
        Peer.properties(tmp.getRoot(), Far.lines(
            "log.dir=" + new File(tmp.getRoot(), "logs"), "monitoring.pool.interval=1",
            "enableConnectionPool=true", "connectionPool.groups=a,enc,b",
            group("a", far.port(), "initCapacity=1"),
            group("enc", far.port(), "initCapacity=1", "encryption=true"),
            group("b", far.port(), "initCapacity=1")));
        WebtProperties.initProperties();
    }

    @Test(timeout = 10000)
    public void encryptionWithDefaultHeaderAbortsWholePoolSetup()
    {
        assertNull(WebtConnectionPool.getGroup("enc"));
        assertNull(WebtConnectionPool.getGroup("b"));
        assertFalse(WebtPropertiesInit.isInited());
    }
}
