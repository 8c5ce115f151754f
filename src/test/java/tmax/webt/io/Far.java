package tmax.webt.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The far end of pool connections: accepts and holds them. */
public class Far
{
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> accepted = new CopyOnWriteArrayList<Socket>();

    public Far() throws IOException
    {
        this(0);
    }

    public Far(int port) throws IOException
    {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    accepted.add(server.accept());
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    public int count()
    {
        return accepted.size();
    }

    /** Waits up to 5 s for n accepted connections; gives the count. */
    public int await(int n) throws InterruptedException
    {
        for (int i = 0; i < 50 && count() < n; i++) {
            Thread.sleep(100);
        }
        return count();
    }

    /** Closes every accepted socket: the peer goes away. */
    public void drop() throws IOException
    {
        for (Socket s : accepted) {
            s.close();
        }
    }

    /** True when the pool closed the last accepted connection within 3 s. */
    public boolean closedByPool() throws IOException
    {
        Socket s = accepted.get(accepted.size() - 1);
        s.setSoTimeout(3000);
        return s.getInputStream().read() < 0;
    }

    /** The accepted connections that the pool has not closed. */
    public int open() throws IOException
    {
        int open = 0;
        for (Socket s : accepted) {
            s.setSoTimeout(50);
            try {
                open += s.getInputStream().read() < 0 ? 0 : 1;
            } catch (SocketTimeoutException e) {
                open++;
            }
        }
        return open;
    }

    /** Lines of a group on 127.0.0.1:port; extra keys without the group prefix. */
    public static String[] group(String name, int port, String... extra)
    {
        String[] lines = new String[extra.length + 2];
        lines[0] = "connectionPool." + name + ".hostAddr=127.0.0.1";
        lines[1] = "connectionPool." + name + ".hostPort=" + port;
        for (int i = 0; i < extra.length; i++) {
            lines[i + 2] = "connectionPool." + name + "." + extra[i];
        }
        return lines;
    }

    /** Flattens strings and string arrays into one array. */
    public static String[] lines(Object... parts)
    {
        List<String> all = new ArrayList<String>();
        for (Object p : parts) {
            if (p instanceof String[]) {
                all.addAll(List.of((String[]) p));
            } else {
                all.add((String) p);
            }
        }
        return all.toArray(new String[0]);
    }
}
