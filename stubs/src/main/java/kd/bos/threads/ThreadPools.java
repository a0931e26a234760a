/*
 * Stand-in for the platform's ThreadPools: real executors whose workers run with a copy of the
 * submitting thread's RequestContext (a fixed pool's task: the context it is given). Work handed
 * to executeOnce and to any pool is tracked (kd.bos.stub.Threads) so a host can wait for it.
 */
package kd.bos.threads;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.stub.Threads;

public class ThreadPools {

    /** Runs the task once on a new thread. */
    public static void executeOnce(String name, Runnable task) {
        Threads.start(new Thread(withContext(task), name));
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return new ContextExecutor(Executors.newFixedThreadPool(threads));
    }

    /** A pool of the given number of (daemon) workers; each task is tracked until it ends. */
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        AtomicInteger seq = new AtomicInteger();
        ExecutorService workers = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        return (task, ctx) -> {
            RequestContext context = ctx == null ? RequestContext.get() : ctx;
            Threads.track(workers.submit(() -> {
                RequestContext.copyAndSet(context);
                task.run();
            }));
        };
    }

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        };
    }

    /** An executor that hands the submitter's context to the worker and tracks each task. */
    static final class ContextExecutor extends AbstractExecutorService {

        private final ExecutorService delegate;

        ContextExecutor(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            Threads.track(delegate.submit(withContext(command)));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public java.util.List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
