/*
 * A fixed-size thread pool whose threads are named after the pool and numbered from 1, and are
 * daemon or not as the constructor asks. Work that finds every thread busy waits in an unbounded
 * queue, so the pool never grows past poolSize. createThreads starts threads before any work
 * arrives, instead of waiting for execute to start them one by one.
 */
package tmax.jtmax.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of poolSize named threads; work waits in a queue while all are busy.
 */
public class JTmaxPooledExecutor extends ThreadPoolExecutor implements PooledExecutor
{
    public JTmaxPooledExecutor(final String name, int poolSize, final boolean daemon)
    {
        // Core and maximum are both poolSize and the queue has no bound, so the pool never grows
        // past poolSize and extra work always queues; the 60-second keep-alive applies only to
        // threads above the core size.
        super(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            public Thread newThread(Runnable r) {
                // The counter is shared by all threads of this pool, so pool "db" names its
                // threads db-1, db-2 and so on.
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(daemon);
                return thread;
            }
        });
    }

    public void createThreads(int count)
    {
        for (int i = 0; i < count; i++) {
            // prestartCoreThread does nothing once poolSize threads are running, so asking for
            // more threads than poolSize starts only the missing ones.
            prestartCoreThread();
        }
    }
}
