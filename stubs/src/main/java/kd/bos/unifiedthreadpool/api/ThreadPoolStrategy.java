// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.tasktype.TaskType;

// The pool sizes and the handler are kept but not used: each task type gets its own executor
// of its thread limit, and a full queue always runs the task on the caller.
public class ThreadPoolStrategy {

    private int minThreadNum;
    private int maxThreadNum;
    private int overflowThreadNum;
    private long threadIdleMinutes = 1L;
    private PoolRejectedExecutionHandler rejectedExecutionHandler;
    private final List<TaskType> taskTypes = new ArrayList<>();

    ThreadPoolStrategy() {
    }

    public ThreadPoolStrategy setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
        return this;
    }

    public ThreadPoolStrategy setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
        return this;
    }

    public ThreadPoolStrategy setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
        return this;
    }

    public void setThreadIdeMinutes(long minutes) {
        this.threadIdleMinutes = minutes;
    }

    public void setRejectedExecutionHandler(PoolRejectedExecutionHandler handler) {
        this.rejectedExecutionHandler = handler;
    }

    public void register(TaskType taskType) {
        taskTypes.add(taskType);
    }

    List<TaskType> getTaskTypes() {
        return taskTypes;
    }

    long getThreadIdleMinutes() {
        return threadIdleMinutes;
    }
}
