package tmax.webt.util;

/**
 * A deadline; remaining() gives what was left at the last start() or elapsed().
 */
public class WebtTimer
{
    private long deadline;
    private long remaining;

    public WebtTimer()
    {
        this(0);
    }

    public WebtTimer(long timeoutMillis)
    {
        start(timeoutMillis);
    }

    public void start(long timeoutMillis)
    {
        deadline = System.currentTimeMillis() + timeoutMillis;
        remaining = Math.max(0, timeoutMillis);
    }

    public long remaining()
    {
        return remaining;
    }

    public long elapsed()
    {
        remaining = Math.max(0, deadline - System.currentTimeMillis());
        return remaining;
    }

    /**
     * Sleeps for the given time, or until the deadline when that comes first.
     */
    public void elapsWhile(long millis)
    {
        try {
            Thread.sleep(Math.min(millis, remaining));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        elapsed();
    }
}
