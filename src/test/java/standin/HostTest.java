/*
 * Runs standin.Host in child JVMs and drives each one through its standard input. One test links
 * two hosts, A calling the TOUPPER and REVERSE services of B, and checks the replies and the
 * jtcadmin tables A prints. The other checks that a host whose properties hold a duplicate key, or
 * that has no properties file, reports the problem and still takes commands without JTC.
 */
package standin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.Peer;

public class HostTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new folder under tmp, so calling twice with the same name would fail.
     */
    static File file(String name, String... lines) throws Exception {
        File f = new File(tmp.newFolder(name), "webt.properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write("log.dir=" + f.getParent() + "/log\n");
            for (String line : lines) {
                w.write(line + "\n");
            }
        }
        return f;
    }

    /**
     * The child gets this JVM's class path, so it runs the same build as the test.
     */
    static Process host(File props) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "standin.Host", props.getPath());
        // Merging stderr into stdout lets the tests match error messages in the same text.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * Writes the commands without closing stdin, so the host has to end by itself on "quit". It
     * waits up to 40 seconds, kills the host on timeout, and requires exit code 0, using the
     * output as the failure message.
     */
    static String talk(Process p, String input) throws Exception {
        OutputStream in = p.getOutputStream();
        in.write(input.getBytes());
        in.flush();
        if (!p.waitFor(40, TimeUnit.SECONDS)) {
            p.destroy();
            fail("host did not end");
        }
        InputStream out = p.getInputStream();
        String text = new String(out.readAllBytes());
        assertEquals(text, 0, p.exitValue());
        return text;
    }

    @Test(timeout = 90000)
    public void twoHostsCallEachOtherAndShowTables() throws Exception {
        // B listens on this port and A dials it; the port is only reserved briefly by freePort,
        // not held.
        int port = Peer.freePort();
        Process b = host(file("b", "tux.local.name=LB", "tux.local.listen.port=" + port,
                "tux.remote.name.list=LA", "tux.LA.addr=127.0.0.1", "tux.LA.port=99999",
                "tux.beans.service.list=TOUPPER", "tux.beans.TOUPPER.class=standin.ToUpperService",
                "tux.ejbs.service.list=REVERSE", "tux.ejbs.REVERSE.export=standin.ReverseBean",
                "tux.ejbs.REVERSE.method=reverse", "tux.mbean=true"));
        try {
            Process a = host(file("a", "tux.local.name=LA", "tux.remote.name.list=LB",
                    "tux.LB.addr=127.0.0.1", "tux.LB.port=" + port, "tux.LB.interval=1",
                    "tux.LB.svc=TOUPPER,REVERSE", "tux.default.timeout=10", "tux.mbean=true"));
            // The leading newline lets "\nHELLO\n" match even when the reply is the first line of
            // output.
            String out = "\n" + talk(a, "call TOUPPER hello\ncall REVERSE hello\njtcadmin\nquit\n");
            assertTrue(out, out.contains("\nHELLO\n"));
            assertTrue(out, out.contains("\nolleh\n"));
            assertTrue(out, out.contains("GENERAL INFORMATION"));
            assertTrue(out, out.contains("LOCAL INFORMATION [server "));
            assertTrue(out, out.contains("remote domainName :\tLB"));
            // Two outbound calls, TOUPPER and REVERSE, both went through LB.
            assertTrue(out, out.contains("call count (out) :\t2"));
            assertTrue(out, out.contains("TOUPPER\t1"));
            // Quitting B through talk also requires B to exit with code 0; destroy in finally
            // covers failure paths only.
            talk(b, "quit\n");
        } finally {
            b.destroy();
        }
    }

    @Test(timeout = 90000)
    public void hostWithoutJtcKeepsRunning() throws Exception {
        // The same key twice makes loading fail with "given twice", and the host must still run
        // and answer that JTC is not started.
        File twice = file("twice", "tux.local.name=LA", "tux.local.name=LB");
        String out = talk(host(twice), "call X y\nquit\n");
        assertTrue(out, out.contains("given twice"));
        assertTrue(out, out.contains("JTC is not started"));
        // Points at a file that does not exist in the same folder.
        out = talk(host(new File(twice.getParent(), "none")), "call X y\nquit\n");
        assertTrue(out, out.contains("webt.properties file is not found"));
        assertTrue(out, out.contains("JTC is not started"));
    }
}
