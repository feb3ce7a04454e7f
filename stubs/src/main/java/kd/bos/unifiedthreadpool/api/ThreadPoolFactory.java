// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolFactory {

    public static ThreadExecutorService create(String appName, String poolName, ThreadPoolStrategy strategy) {
        return new ThreadExecutorService(poolName, strategy);
    }
}
