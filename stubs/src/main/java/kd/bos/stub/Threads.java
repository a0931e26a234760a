/*
 * Part of the platform stand-in: the threads that ThreadPools.executeOnce starts and the tasks
 * handed to a ThreadPools pool, so that the host (a test, the start) can wait until the
 * background work they do is done.
 */
package kd.bos.stub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Threads {

    private static final Set<Thread> RUNNING = ConcurrentHashMap.newKeySet();
    private static final Set<Future<?>> PENDING = ConcurrentHashMap.newKeySet();

    private Threads() {
    }

    public static void start(Thread thread) {
        RUNNING.add(thread);
        thread.start();
    }

    /** Tracks a task submitted to a pool until it has ended. */
    public static void track(Future<?> task) {
        PENDING.add(task);
    }

    /** Waits until every thread started and every task tracked, including those added meanwhile, has ended. */
    public static void awaitIdle() throws InterruptedException {
        while (!RUNNING.isEmpty() || !PENDING.isEmpty()) {
            for (Thread thread : RUNNING) {
                thread.join();
                RUNNING.remove(thread);
            }
            for (Future<?> task : PENDING) {
                try {
                    task.get();
                } catch (ExecutionException e) {
                    // the task's own failure is its business; it has ended
                }
                PENDING.remove(task);
            }
        }
    }
}
