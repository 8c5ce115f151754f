package tmax.jtc.remotexidmapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.transaction.xa.XAException;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TmaxXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.WebtJournal;

/**
 * The transaction branches of a remote domain in one direction ("in" or "out"), each with a
 * value (the decision or the XA result) and a state. They are kept in the file
 * <domain>.<direction>.xid of the JTC log directory (the working directory when none is set)
 * and read back when the mapper is built.
 */
public class RemoteXidMapper
{
    private final File file;
    private final Map entries = new LinkedHashMap();

    public RemoteXidMapper(String domainName, String direction) throws IOException
    {
        Journal logger = WebtLogger.getLogger("$JTCLOG$");
        String dir = logger instanceof WebtJournal ? ((WebtJournal) logger).getDir() : null;
        file = new File(dir == null ? "." : dir, domainName + "." + direction + ".xid");
        if (!file.exists()) {
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line);
                if (tokens.countTokens() != 5) {
                    throw new IOException("invalid line in " + file + " : " + line);
                }
                TuxedoXid xid = new TuxedoXid(Integer.parseInt(tokens.nextToken()),
                                              bytes(tokens.nextToken()), bytes(tokens.nextToken()));
                int value = Integer.parseInt(tokens.nextToken());
                xid.setDecision(value);
                entries.put(xid, new int[] {value, Integer.parseInt(tokens.nextToken())});
            }
        } catch (NumberFormatException e) {
            throw new IOException("invalid number in " + file, e);
        } finally {
            in.close();
        }
    }

    private static byte[] bytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private void save() throws IOException
    {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                TuxedoXid xid = (TuxedoXid) entry.getKey();
                int[] data = (int[]) entry.getValue();
                out.println(xid.getFormatId() + " " + TmaxXid.hex(xid.getGlobalTransactionId()) + " "
                            + TmaxXid.hex(xid.getBranchQualifier()) + " " + data[0] + " " + data[1]);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Records the branch with its value, which also becomes the xid's decision, and its state.
     */
    public synchronized void put(TuxedoXid xid, int value, int state) throws XAException
    {
        entries.remove(xid);
        xid.setDecision(value);
        entries.put(xid, new int[] {value, state});
        try {
            save();
        } catch (IOException e) {
            XAException xae = new XAException(XAException.XAER_RMERR);
            xae.initCause(e);
            throw xae;
        }
    }

    /**
     * Gives null for an unknown branch.
     */
    public synchronized TuxedoXid remove(TuxedoXid xid)
    {
        if (entries.remove(xid) == null) {
            return null;
        }
        try {
            save();
        } catch (IOException e) {
            WebtLogger.getLogger("$JTCLOG$").info("fail to save " + file, e);
        }
        return xid;
    }

    /** Gives -1 for an unknown branch. */
    public synchronized int get(TuxedoXid xid)
    {
        int[] data = (int[]) entries.get(xid);
        return data == null ? -1 : data[0];
    }

    /**
     * The stored value and state of a branch; null when none is stored.
     */
    public synchronized ExternalXid getEx(TuxedoXid xid)
    {
        int[] data = (int[]) entries.get(xid);
        return data == null ? null : new ExternalXid(data[0], data[1]);
    }

    public synchronized boolean containsKey(TuxedoXid xid)
    {
        return entries.containsKey(xid);
    }

    public synchronized int size()
    {
        return entries.size();
    }

    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public synchronized Collection keySet()
    {
        return new ArrayList(entries.keySet());
    }

    /**
     * Iterates over a copy of the branches; remove() removes the last one from the mapper.
     */
    public Iterator keySetIterator()
    {
        final Iterator keys = keySet().iterator();
        return new Iterator() {
            private TuxedoXid last;

            public boolean hasNext() {
                return keys.hasNext();
            }

            public Object next() {
                last = (TuxedoXid) keys.next();
                return last;
            }

            public void remove() {
                RemoteXidMapper.this.remove(last);
            }
        };
    }
}
