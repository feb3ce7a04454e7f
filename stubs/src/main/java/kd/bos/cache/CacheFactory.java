// Stand-in for the platform API.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache sessionlessCache = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionlessCache;
    }
}
