/*
 * Handles the end of a split task by syncing mid-table data into the business tables. It acts only
 * when the batch's init task is running with task type 1. It first marks the follow-up execution
 * detail as running, then builds the mid-table info from the parsed execution task and runs the
 * sync handler.
 */
package kd.hdtc.hrdm.business.service.awake;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.service.handle.SyncBizTablePageHandle;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.TaskExecInfoDetailConstants;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;

/**
 * 同步业务数据任务唤醒类
 *
 */
public class AwakeSyncData extends AbstractProcessAwakerHandle {

    private static final Log LOG = LogFactory.getLog(AwakeSyncData.class);

    public AwakeSyncData(DynamicObject execTask) {
        super(execTask);
    }

    @Override
    protected void awakeSyncData() {
        // Any exception, including one from the status update, is logged and the parent task named
        // by pid is suspended with the stack trace. Nothing is rethrown, so handle still continues
        // to finishAllProcess.
        try {
            DynamicObject initTask = initTaskDomainService.getTask(initTaskId);
            // 1.判断前序任务有没有失败或中断
            if (StringUtils.equals("B", initTask.getString("taskstatus")) && "1".equals(initTask.getString("tasktype"))) {
                taskExecInfoDetialCurStatusProcess();

                // 2.同步操作
                TaskInfo taskInfo = execTaskDomainService.parseTaskInfo(execTask);
                // The sync is keyed by initTaskId, the batch number, not by the id of the
                // execution task.
                MidTableHandleInfo midTableHandleInfo =
                    new MidTableHandleInfo(this.initTaskId, taskInfo.getMidTableNumber());
                new SyncBizTablePageHandle(midTableHandleInfo).handle();
            }
        } catch (Exception e) {
            LOG.error("awakeSyncData failed.", e);
            execTaskDomainService.suspendInitTask(this.execTask.getLong("pid"),
                ExceptionUtils.getStackTraceString(e));
        }
    }

    /**
     * 同步数据校验前 将当前任务执行详情 更新为执行中
     */
    private void taskExecInfoDetialCurStatusProcess() {
        //查询当前日志详情（与上一任务绑定的）
        DynamicObject[] taskExecDetailArr = taskExecInfoDetailDomainService.query(
                "id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask",
                new QFilter("pretaskexecinfodetail", "=", this.taskExecDetailId)
                        .and("operation", "in", TaskExecInfoDetailConstants.AUTO_TASK_OPERATIONS).toArray());
        //更新为执行中
        taskExecDetailArr[0].set("execstatus","1");
        // Only the first detail that is bound to the previous detail and has an automatic
        // operation is updated. Its dates and error text are reset the same way as when a task is
        // awakened.
        taskExecDetailArr[0].set("begindate",new Date());
        taskExecDetailArr[0].set("enddate",null);
        HrdmDynamicObjectUtils.setBigText(taskExecDetailArr[0], "errormsg", null);
        // The whole array is saved, although only its first element was changed.
        taskExecInfoDetailDomainService.save(taskExecDetailArr);
    }

}
