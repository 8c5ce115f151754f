package tmax.jtc.io;

import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.util.WebtTimer;

/**
 * A call waiting for its reply.
 */
public class TuxCallDescripter
{
    private final Key key;
    private final TuxFieldTable table;
    private final long timeout;
    private final long created = System.currentTimeMillis();
    private TuxBuffer reply;

    /**
     * A timeout of 0 or less never expires.
     */
    public TuxCallDescripter(TuxHeader header, TuxFieldTable table, TuxAsyncMsgListener listener,
                             long timeout, String domainName)
    {
        this.key = new Key(header);
        this.table = table;
        this.timeout = timeout;
    }

    public Key getKey()
    {
        return key;
    }

    public TuxFieldTable getTable()
    {
        return table;
    }

    public synchronized void arrived(TuxBuffer buffer)
    {
        reply = buffer;
        notifyAll();
    }

    /**
     * Gives the reply, or a failure with diag 13 when the timer runs out first.
     */
    public synchronized TuxBuffer waitReply(WebtTimer timer) throws InterruptedException
    {
        while (reply == null && timer.remaining() > 0) {
            wait(timer.remaining());
            timer.elapsed();
        }
        return reply != null ? reply : new TuxControlBuffer(3, 13);
    }

    public boolean isTimeout()
    {
        return timeout > 0 && System.currentTimeMillis() - created > timeout;
    }
}
