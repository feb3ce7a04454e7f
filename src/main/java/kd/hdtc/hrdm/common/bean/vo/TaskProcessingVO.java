/*
 * Progress of one step of an init task: how many rows there are, how many are done, the step, and
 * for the trigger step the state reported by the data integration (null when not set).
 */
package kd.hdtc.hrdm.common.bean.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.common.enums.OperateEnum;

/**
 * 任务处理进度
 */
public class TaskProcessingVO {

    /**
     * 总数
     */
    private long total;

    /**
     * 已处理数
     */
    private long finish;

    /**
     * 操作
     */
    private OperateEnum operate;

    /**
     * 执行结果（集成方案的执行状态）
     */
    private String execResult;

    /**
     * 任务执行步骤
     */
    private DynamicObject taskExecDetail;

    private TaskProcessingVO() {
    }

    /**
     * 空进度
     */
    public static TaskProcessingVO getInstance() {
        return new TaskProcessingVO();
    }

    public static TaskProcessingVO getInstance(long total, long finish, OperateEnum operate,
                                               DynamicObject taskExecDetail) {
        return getInstance(total, finish, operate, null, taskExecDetail);
    }

    public static TaskProcessingVO getInstance(long total, long finish, OperateEnum operate, String execResult,
                                               DynamicObject taskExecDetail) {
        TaskProcessingVO vo = new TaskProcessingVO();
        vo.total = total;
        vo.finish = finish;
        vo.operate = operate;
        vo.execResult = execResult;
        vo.taskExecDetail = taskExecDetail;
        return vo;
    }

    public long getTotal() {
        return total;
    }

    public long getFinish() {
        return finish;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    public String getExecResult() {
        return execResult;
    }

    public DynamicObject getTaskExecDetail() {
        return taskExecDetail;
    }

    @Override
    public String toString() {
        return "TaskProcessingVO{total=" + total + ", finish=" + finish + ", operate=" + operate
                + ", execResult=" + execResult + ", taskExecDetailId="
                + (taskExecDetail == null ? null : taskExecDetail.getPkValue()) + "}";
    }
}
