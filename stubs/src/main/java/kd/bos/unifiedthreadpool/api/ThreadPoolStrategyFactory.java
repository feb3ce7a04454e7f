// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolStrategyFactory {

    public static ThreadPoolStrategy create() {
        return new ThreadPoolStrategy();
    }
}
