// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.PendingWork;
import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadExecutorService {

    private static final Log LOG = LogFactory.getLog(ThreadExecutorService.class);

    private final Map<String, ThreadPoolExecutor> executors = new HashMap<>();

    ThreadExecutorService(String poolName, ThreadPoolStrategy strategy) {
        long idleMinutes = Math.max(1L, strategy.getThreadIdleMinutes());
        for (TaskType type : strategy.getTaskTypes()) {
            int threads = Math.max(1, type.getThreadLimit());
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, idleMinutes, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(Math.max(1, type.getQueueSize())),
                    ThreadPools.daemonThreadFactory(poolName + "-" + type.getName()),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            executor.allowCoreThreadTimeOut(true);
            executors.put(type.getName(), executor);
        }
    }

    // Runs the task asynchronously on the executor of its type, under the given contexts
    // (null = the default one).
    public void execute(Runnable task, String taskType, RequestContext requestContext, OperationContext operationContext) {
        ThreadPoolExecutor executor = executors.get(taskType);
        if (executor == null) {
            throw new IllegalArgumentException("unknown task type: " + taskType);
        }
        Runnable logged = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("task of type " + taskType + " failed", t);
            }
        };
        executor.execute(PendingWork.track(logged, requestContext, operationContext));
    }
}
