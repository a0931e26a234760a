/*
 * Stand-in for the platform's DLock (a cluster-wide named lock): an in-process lock per name,
 * shared by every DLock created with that name; the thread that holds it may take it again.
 * close() releases a hold of the calling thread; getLockInfo tells who holds a name.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private static final Map<String, Thread> OWNERS = new ConcurrentHashMap<>();

    private final String name;
    private final ReentrantLock lock;

    private DLock(String name) {
        this.name = name;
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    /** Who holds the named lock now, or null when it is free. */
    public static DLockInfo getLockInfo(String name) {
        Thread owner = OWNERS.get(name);
        return owner == null ? null : new DLockInfo(name, owner.getName());
    }

    private boolean held(boolean got) {
        if (got) {
            OWNERS.put(name, Thread.currentThread());
        }
        return got;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
        held(true);
    }

    public boolean tryLock() {
        return held(lock.tryLock());
    }

    public boolean tryLock(long millis) {
        try {
            return held(lock.tryLock(millis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
            if (!lock.isHeldByCurrentThread()) {
                OWNERS.remove(name, Thread.currentThread());
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
