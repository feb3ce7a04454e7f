/*
 * An in-process cache of the module, kept for the life of the process: configuration values
 * (String) and per-batch flags (Boolean). Nothing is ever invalidated.
 */
package kd.hdtc.hrdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存工具类
 */
public class HrdmCacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private HrdmCacheUtils() {
    }

    /**
     * 获取缓存；null when absent or of another type.
     */
    public static <T> T get(String key, Class<T> clazz) {
        if (key == null) {
            return null;
        }
        Object value = CACHE.get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    /**
     * 写入缓存；a null value removes the key.
     */
    public static void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
