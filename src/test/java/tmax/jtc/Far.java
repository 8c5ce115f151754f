package tmax.jtc;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import testsupport.Peer;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;
import tmax.webt.util.WebtProperties;

/** Starts host A (local domain LA) and plays the far ends of its links. */
class Far
{
    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /** Writes webt.properties (log.dir in dir, small timeouts) and starts JTC. */
    static void start(File dir, String... lines) throws Exception
    {
        List<String> all = new ArrayList<>(Arrays.asList("log.dir=" + new File(dir, "log"),
            "tux.local.name=LA", "tux.default.timeout=2", "tux.default.txtimeout=2"));
        all.addAll(Arrays.asList(lines));
        new File(dir, "log").mkdirs();
        Peer.properties(dir, all.toArray(new String[0]));
        WebtProperties.initProperties();
    }

    /** The address lines of remote domain d dialing port. */
    static String remote(String d, int port)
    {
        return "tux." + d + ".addr=127.0.0.1\ntux." + d + ".port=" + port + "\ntux." + d + ".interval=1";
    }

    /** Accepts the named domains on their sockets at once (they dial in any order). */
    static Peer[] accept(ServerSocket[] sockets, String... names) throws Exception
    {
        List<Future<Peer>> futures = new ArrayList<>();
        for (int i = 0; i < sockets.length; i++) {
            ServerSocket s = sockets[i];
            String name = names[i];
            futures.add(POOL.submit(() -> Peer.accept(s, name)));
        }
        Peer[] peers = new Peer[sockets.length];
        for (int i = 0; i < peers.length; i++) {
            peers[i] = futures.get(i).get();
        }
        return peers;
    }

    static <T> Future<T> async(Callable<T> job)
    {
        return POOL.submit(job);
    }

    /** A string call through TuxService; domain null routes by the service table. */
    static TuxBuffer call(String domain, String service, String text, int timeout)
    {
        TuxService svc = new TuxService(domain, service);
        TuxBuffer buf = svc.createStringBuffer();
        buf.setString(text);
        return svc.tpcall(buf, timeout);
    }

    static Future<TuxBuffer> callLater(String domain, String service, String text, int timeout)
    {
        return async(() -> call(domain, service, text, timeout));
    }

    /** The TP error of a call that must fail. */
    static int tpError(String domain, String service, int timeout)
    {
        try {
            call(domain, service, "x", timeout);
        } catch (WebtException e) {
            return e.getTPError();
        }
        throw new AssertionError("call of " + service + " did not fail");
    }

    static TuxedoRemoteDomain domain(String name)
    {
        return TuxedoManager.getManager().getDomain(name);
    }

    /** Waits (up to 5 s) until the accepted link of domain d is up on host A's side too. */
    static void linked(String d) throws InterruptedException
    {
        for (int i = 0; i < 250 && domain(d).getStatus() != DomainStatus.CONNECTED.value(); i++) {
            Thread.sleep(20);
        }
    }
}
