package tmax.webt;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import tmax.webt.io.SharedConnectionGroup;

/**
 * One socket to the group's host address, or to its backup address when the main one refuses.
 */
public class WebtConnection
{
    private final SharedConnectionGroup group;
    private final Socket socket;
    private final boolean backup;

    /**
     * A null backup address means no backup; a negative backup port means the main port.
     */
    public WebtConnection(SharedConnectionGroup group, String hostAddr, int hostPort,
                          String backupAddr, int backupPort, int timeout) throws IOException
    {
        this.group = group;
        Socket s;
        boolean onBackup = false;
        try {
            s = open(hostAddr, hostPort, timeout);
        } catch (IOException e) {
            if (backupAddr == null) throw e;
            s = open(backupAddr, backupPort < 0 ? hostPort : backupPort, timeout);
            onBackup = true;
        }
        socket = s;
        backup = onBackup;
    }

    private static Socket open(String addr, int port, int timeout) throws IOException
    {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(addr, port), timeout);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    public boolean isBackup()
    {
        return backup;
    }

    /**
     * False when the peer has closed: a read with a tiny timeout gives end of stream or an error.
     */
    public boolean isAlive()
    {
        if (socket.isClosed()) return false;
        try {
            socket.setSoTimeout(1);
            InputStream in = socket.getInputStream();
            return in.read() >= 0;
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gives the connection back to its group.
     */
    public void close()
    {
        group.release(this);
    }

    /**
     * Closes the socket itself.
     */
    public void disconnect()
    {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public String toString()
    {
        return "WebtConnection[" + group.getName() + " " + socket.getRemoteSocketAddress()
            + (backup ? " backup" : "") + "]";
    }
}
