// Stands in for the transaction-processing server that WebT connection pools connect to: it accepts and holds connections.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * java standin.PoolServer port: accepts connections and reads each until its peer closes,
 * printing the accepted and closed counts at every change.
 */
public class PoolServer
{
    private static int accepted;
    private static int closed;

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1) {
            System.err.println("usage: java standin.PoolServer <port>");
            System.exit(1);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("pool server listening on port " + server.getLocalPort());
        while (true) {
            final Socket socket = server.accept();
            count(1, 0);
            Thread holder = new Thread() {
                public void run() {
                    hold(socket);
                }
            };
            holder.setDaemon(true);
            holder.start();
        }
    }

    private static void hold(Socket socket)
    {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) >= 0) {
            }
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            count(0, 1);
        }
    }

    private static synchronized void count(int open, int close)
    {
        accepted += open;
        closed += close;
        System.out.println("accepted " + accepted + " closed " + closed);
    }
}
