// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {

    private final String name;
    private final Priority priority;
    private final ThreadLimitedModel limitedModel;
    private final int threadLimit;
    private final int queueSize;

    public TaskType(String name, Priority priority, ThreadLimitedModel limitedModel, int threadLimit, int queueSize) {
        this.name = name;
        this.priority = priority;
        this.limitedModel = limitedModel;
        this.threadLimit = threadLimit;
        this.queueSize = queueSize;
    }

    public String getName() {
        return name;
    }

    public int getThreadLimit() {
        return threadLimit;
    }

    public int getQueueSize() {
        return queueSize;
    }
}
