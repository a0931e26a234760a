/*
 * Stand-in for the platform's ThreadPools: real executors whose workers run with a copy of the
 * submitting thread's RequestContext.
 */
package kd.bos.threads;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        };
    }

    /** An executor that hands the submitter's context to the worker. */
    static final class ContextExecutor extends AbstractExecutorService {

        private final ExecutorService delegate;

        ContextExecutor(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(withContext(command));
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
