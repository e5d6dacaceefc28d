/*
 * Stand-in for the host platform's thread pools. executeOnce runs tasks on one worker per pool
 * name, so the tasks of a pool run in the order they were given.
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private static final Map<String, ExecutorService> ONCE_POOLS = new ConcurrentHashMap<>();

    public static void executeOnce(String poolName, Runnable task) {
        ONCE_POOLS.computeIfAbsent(poolName, name -> Executors.newSingleThreadExecutor(threadFactory(name))).execute(task);
    }

    public static ExecutorService newCachedExecutorService(String poolName, int coreSize, int maxSize) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory(poolName));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static ThreadFactory threadFactory(String poolName) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
