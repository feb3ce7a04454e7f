// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.api;

public interface PoolRejectedExecutionHandler {
}
