/*
 * Runs an administration server on one TCP port. It accepts clients in its own thread and gives
 * each client a daemon thread. Each line a client sends is trimmed and split on whitespace, then
 * dispatched by command name and word count to a WebtProperties operation. Every line with text
 * gets exactly one reply line, and failures come back as text instead of closing the session.
 * Sessions share nothing but the logger, so several clients may send commands at once.
 */
package tmax.webt.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtConfigException;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtProperties;

/**
 * Serves the WebtProperties administration operations on a port: one command a line, answered
 * by one line, "OK" (with the value of getProperty) or "ERROR message". Group lists are comma
 * separated, "*" meaning all groups; timeouts are in milliseconds; the Properties of the _w
 * commands are given as key=value words.
 */
public class WebtAdminListener extends Thread
{
    private final ServerSocket server;
    private final Journal logger = WebtLogger.getDefaultLogger();

    public WebtAdminListener(int port)
    {
        super("WebtAdminListener-" + port);
        try {
            // The port is bound when the object is built, not when the thread starts, so a port in
            // use fails here as a WebtConfigException.
            server = new ServerSocket(port);
        } catch (IOException e) {
            throw new WebtConfigException("can't listen on admin port " + port, e);
        }
    }

    public void run()
    {
        logger.info("webt admin listener on port " + server.getLocalPort());
        while (true) {
            final Socket socket;
            try {
                // Blocks until a client connects; an accept failure, such as the server socket
                // being closed, ends the listener for good.
                socket = server.accept();
            } catch (IOException e) {
                logger.log("webt admin listener stopped", e);
                return;
            }
            // One thread per client, so a slow or idle client never keeps others from being
            // accepted.
            Thread session = new Thread("WebtAdmin-" + socket.getRemoteSocketAddress()) {
                public void run() {
                    serve(socket);
                }
            };
            session.setDaemon(true);
            session.start();
        }
    }

    private void serve(Socket socket)
    {
        try {
            // Reads with the platform's default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush is on, so each println reaches the client at once.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines get no reply.
                if (line.length() == 0) continue;
                if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("webt admin command: " + line);
                // The line is trimmed first, so the first word is never empty.
                out.println(execute(line.split("\\s+")));
            }
        } catch (IOException e) {
            // A broken connection ends only this session; the finally block still closes the
            // socket.
            if (logger.isLoggable(WebtLogger.DEBUG)) logger.debug("webt admin session ended", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private String execute(String[] args)
    {
        // A command is run only when both its name and its word count match. A known name with the
        // wrong number of words gets the same ERROR as an unknown name.
        String cmd = args[0];
        try {
            if (cmd.equals("addGroup") && args.length == 3) {
                WebtProperties.addGroup(groups(args[1]), Long.parseLong(args[2]));
            } else if (cmd.equals("removeGroup") && args.length == 2) {
                WebtProperties.removeGroup(groups(args[1]));
            } else if (cmd.equals("removeGroup") && args.length == 3) {
                WebtProperties.removeGroup(groups(args[1]), Long.parseLong(args[2]));
            } else if (cmd.equals("reconfigLogger") && args.length == 1) {
                WebtProperties.reconfigLogger();
            } else if (cmd.equals("reconfigPoolMonitor") && args.length == 1) {
                WebtProperties.reconfigPoolMonitor();
            } else if (cmd.equals("writeProperties") && args.length == 1) {
                WebtProperties.writeProperties();
            } else if (cmd.equals("getProperty") && (args.length == 2 || args.length == 3)) {
                String value = WebtProperties.getProperty(args[1], args.length == 3 ? args[2] : null);
                // A null value gives a bare "OK", so the client can't tell it from an empty reply.
                return value == null ? "OK" : "OK " + value;
            } else if (cmd.equals("reconfigLogger_w")) {
                // Every word after the command must be key=value; with none, the operation gets an
                // empty Properties.
                WebtProperties.reconfigLogger_w(properties(args, 1));
            } else if (cmd.equals("reconfigPoolMonitor_w")) {
                WebtProperties.reconfigPoolMonitor_w(properties(args, 1));
            } else if (cmd.equals("addGroup_w") && args.length >= 2) {
                // The first word after the command is the timeout and the rest are properties, for
                // example "addGroup_w 5000 a=1 b=2".
                WebtProperties.addGroup_w(properties(args, 2), Long.parseLong(args[1]));
            } else if (cmd.equals("removeGroup_w") && args.length == 2) {
                WebtProperties.removeGroup_w(new Properties(), groups(args[1]));
            } else if (cmd.equals("removeGroup_w") && args.length == 3) {
                // Unlike removeGroup, this call takes the timeout before the group list.
                WebtProperties.removeGroup_w(new Properties(), Long.parseLong(args[2]), groups(args[1]));
            } else {
                return "ERROR unknown command or wrong arguments: " + cmd;
            }
            return "OK";
        } catch (Throwable t) {
            logger.log("webt admin command " + cmd + " failed", t);
            String message = t.getMessage() == null ? t.toString() : t.getMessage();
            // Line breaks in the message become spaces, so the reply stays one line and the
            // client's line reading stays in step.
            return "ERROR " + message.replace('\n', ' ').replace('\r', ' ');
        }
    }

    private static String[] groups(String list)
    {
        // "a,b" gives two names; "*" is passed on as null.
        return list.equals("*") ? null : list.split(",");
    }

    private static Properties properties(String[] args, int from)
    {
        Properties props = new Properties();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // A word without '=' or with an empty key, such as "=x", is rejected; an empty value,
            // as in "k=", is allowed.
            if (eq <= 0) throw new IllegalArgumentException("not key=value: " + args[i]);
            // The split is at the first '=', so "a=b=c" sets key a to "b=c".
            props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return props;
    }
}
