// Stand-in for the hosting server's transaction manager: it tracks transaction branches by xid.
package jeus.transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A branch is begun (active), ended, prepared, then committed or rolled back. An xid it does not
 * hold gives XAER_NOTA, an operation out of order XAER_PROTO.
 */
public class TMXAResource
{
    private static final String ACTIVE = "active";
    private static final String ENDED = "ended";
    private static final String PREPARED = "prepared";

    private static final TMXAResource resource = new TMXAResource();

    private final Map branches = new LinkedHashMap();

    public static TMXAResource getTMXAResource()
    {
        return resource;
    }

    private Object state(Xid xid) throws XAException
    {
        Object state = branches.get(xid);
        if (state == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return state;
    }

    private void expect(Xid xid, String expected) throws XAException
    {
        if (state(xid) != expected) {
            throw new XAException(XAException.XAER_PROTO);
        }
    }

    public synchronized void begin(Xid xid, long timeout) throws XAException
    {
        if (branches.containsKey(xid)) {
            throw new XAException(XAException.XAER_DUPID);
        }
        branches.put(xid, ACTIVE);
    }

    public synchronized void end(Xid xid, int flags) throws XAException
    {
        expect(xid, ACTIVE);
        branches.put(xid, ENDED);
    }

    public synchronized int prepare(Xid xid) throws XAException
    {
        expect(xid, ENDED);
        branches.put(xid, PREPARED);
        return XAResource.XA_OK;
    }

    public synchronized void commit(Xid xid, boolean onePhase) throws XAException
    {
        expect(xid, onePhase ? ENDED : PREPARED);
        branches.remove(xid);
    }

    public synchronized void rollback(Xid xid) throws XAException
    {
        state(xid);
        branches.remove(xid);
    }

    /** The prepared branches. */
    public synchronized Xid[] recover(int flag) throws XAException
    {
        List prepared = new ArrayList();
        for (Iterator it = branches.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue() == PREPARED) {
                prepared.add(entry.getKey());
            }
        }
        return (Xid[]) prepared.toArray(new Xid[0]);
    }
}
