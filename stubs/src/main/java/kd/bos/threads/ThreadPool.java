package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's thread pool: a Java executor whose tasks run under the request
 * context of the thread that submitted them.
 */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.set(context);
            return task.call();
        });
    }

    public void execute(Runnable task) {
        RequestContext context = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
