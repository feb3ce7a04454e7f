// Stand-in for the platform API.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
