// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.policy;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;

public class CallerRunsPolicy implements PoolRejectedExecutionHandler {
}
