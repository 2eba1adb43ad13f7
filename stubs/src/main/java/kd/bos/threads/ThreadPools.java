package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's thread pools: named pools of daemon threads that carry the
 * submitter's request context.
 */
public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        // coreSize is ignored here, so the core and maximum sizes both equal maxSize, whereas the
        // platform pool takes coreSize as its core size.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemons(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /** Runs the task once on a new thread of its own. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
