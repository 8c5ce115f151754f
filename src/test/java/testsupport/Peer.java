/*
 * Plays the far end of a JTC link in tests, using the project's own wire classes. A Peer is made
 * by dial, which connects and sends a session start, or by accept, which waits for a session start
 * and answers with its own. Tests then read requests and send replies over the socket through
 * read, reply and answer. properties writes the webt.properties file a test starts JTC from.
 */
package testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import tmax.jtc.io.Tux;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtc.io.TuxInputStream;
import tmax.jtc.io.TuxTransceiver;

/**
 * The far end of a JTC link, played by test code with the project's own wire classes.
 */
public class Peer
{
    public final Socket socket;
    private final TuxInputStream in;
    private final TuxTransceiver out;

    private Peer(Socket socket) throws IOException
    {
        this.socket = socket;
        // Reads time out after 15 s, so a message that never comes fails the test instead of
        // hanging it.
        socket.setSoTimeout(15000);
        in = new TuxInputStream("peer", socket.getInputStream(), 0, 0, Integer.MAX_VALUE);
        out = new TuxTransceiver(socket.getOutputStream(), 0, 0, 0, Integer.MAX_VALUE);
    }

    /** Dials a listening local domain as the remote domain of that name. */
    public static Peer dial(int port, String name) throws IOException
    {
        // The session start is sent before the Peer is returned, so the first message the local
        // domain sees is the domain name.
        Peer peer = new Peer(new Socket("127.0.0.1", port));
        peer.send(start(name));
        return peer;
    }

    /** Accepts a dialing domain and answers its session start. */
    public static Peer accept(ServerSocket server, String name) throws IOException
    {
        // accept likewise gives up after 15 s if nobody dials.
        server.setSoTimeout(15000);
        Peer peer = new Peer(server.accept());
        TuxBuffer start = peer.read();
        // Anything other than a session start as the first message means the link is broken.
        if (start.getHeader().getMessageType() != Tux.SESSION_START) {
            throw new IOException("no session start: " + start);
        }
        peer.send(start(name));
        return peer;
    }

    private static TuxBuffer start(String name)
    {
        TuxBuffer start = new TuxControlBuffer(Tux.SESSION_START, 0);
        start.getHeader().setDomain(name);
        return start;
    }

    public TuxBuffer read() throws IOException
    {
        // OutboundAliveTest expects null here once the other side has closed the link.
        return in.read();
    }

    public void send(TuxBuffer buffer)
    {
        out.sendOnly(buffer);
    }

    /** Answers a request with a string reply of the given message type. */
    public void reply(TuxBuffer request, int messageType, String text)
    {
        TuxBuffer reply = new TuxBuffer(TuxBuffer.STRING);
        reply.setString(text);
        answer(request, reply, messageType);
    }

    /**
     * The reply's sequence number is the request's svciCd, and the request's xid is copied over;
     * the message type comes from the caller, 2 in the tests for a normal reply and 3 for a
     * failure.
     */
    public void answer(TuxBuffer request, TuxBuffer reply, int messageType)
    {
        TuxHeader header = reply.getHeader();
        header.setMessageType(messageType);
        header.setSequenceNumber(request.getHeader().getSvciCd());
        header.setMetaType(1);
        header.setXid(request.getHeader().getXid());
        send(reply);
    }

    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * The port is released before returning, so it is only likely to be free; tests use it for
     * domains nobody listens on.
     */
    public static int freePort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Writes a webt.properties file and points the system property at it. */
    public static File properties(File dir, String... lines) throws IOException
    {
        File file = new File(dir, "webt.properties");
        FileWriter writer = new FileWriter(file);
        for (int i = 0; i < lines.length; i++) {
            writer.write(lines[i] + "\n");
        }
        writer.close();
        System.setProperty("webt.properties", file.getPath());
        return file;
    }
}
