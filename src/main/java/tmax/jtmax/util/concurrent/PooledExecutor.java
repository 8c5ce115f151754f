/*
 * A thread pool that can start its threads before work arrives.
 */
package tmax.jtmax.util.concurrent;

public interface PooledExecutor
{
    void createThreads(int count);

    void execute(Runnable work) throws InterruptedException;

    int getMaximumPoolSize();
}
