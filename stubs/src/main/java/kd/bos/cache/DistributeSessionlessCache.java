// Stand-in for the platform API.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

// One in-process map; an entry may carry an expiry time.
public class DistributeSessionlessCache {

    /**
     * Values are kept only in this JVM's map and are not shared between processes or nodes, unlike
     * the platform's distributed cache, which all nodes of a deployment read and write.
     */
    private final ConcurrentMap<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    // A put clears any expiry, as a plain set would.
    public void put(String key, String value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void expireAfter(String key, int seconds) {
        long expiresAt = System.currentTimeMillis() + seconds * 1000L;
        entries.computeIfPresent(key, (k, entry) -> entry.expired() ? null : new Entry(entry.value, expiresAt));
    }

    private static final class Entry {
        private final String value;
        private final long expiresAt;

        private Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        private boolean expired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
