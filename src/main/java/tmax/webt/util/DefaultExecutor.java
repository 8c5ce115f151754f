package tmax.webt.util;

/**
 * Runs each work on a thread of its own.
 */
public class DefaultExecutor implements Executor
{
    public void execute(Runnable work)
    {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }
}
