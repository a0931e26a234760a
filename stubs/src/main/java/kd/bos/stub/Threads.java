/*
 * Part of the platform stand-in: the threads that ThreadPools.executeOnce starts, so that the host
 * (a test, the start) can wait until the background work they do is done.
 */
package kd.bos.stub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Threads {

    private static final Set<Thread> RUNNING = ConcurrentHashMap.newKeySet();

    private Threads() {
    }

    public static void start(Thread thread) {
        RUNNING.add(thread);
        thread.start();
    }

    /** Waits until every thread started, including those started meanwhile, has ended. */
    public static void awaitIdle() throws InterruptedException {
        while (!RUNNING.isEmpty()) {
            for (Thread thread : RUNNING) {
                thread.join();
                RUNNING.remove(thread);
            }
        }
    }
}
