// Stand-in for the platform API.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// In-process lock by key: one ReentrantLock per key, shared by all DLock handles.
public class DLock implements AutoCloseable {

    /**
     * Locks live only in this JVM's map, so separate processes never block each other, unlike the
     * platform's distributed lock.
     */
    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            lock.unlock();
            holds--;
        }
    }

    // Releases every hold taken through this handle; safe if never locked.
    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
