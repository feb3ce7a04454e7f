/*
 * Closes out a batch. When the init task is still running with task type 1, it stamps the end and
 * modify times and the current user, sets status C, saves the task and then awakens the tasks that
 * follow it.
 */
package kd.hdtc.hrdm.business.service.awake;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 完成全部流程处理类
 *
 */
public class FinishAllProcess extends AbstractProcessAwakerHandle {

    public FinishAllProcess(DynamicObject execTask) {
        super(execTask);
    }

    @Override
    protected void finishAllProcess() {
        DynamicObject initTask = initTaskDomainService.getTask(initTaskId);
        LOG.info("begin finishAllProcess, taskId:{}, taskStatus:{}, taskType:{}", initTaskId,
            initTask.getString("taskstatus"), initTask.getString("tasktype"));
        // 判断前序任务有没有失败或中断
        if (StringUtils.equals("B", initTask.getString("taskstatus")) && "1".equals(initTask.getString("tasktype"))) {
            // 更新初始化任务状态，设置成已完成
            initTask.set("taskendtime", new Date());
            initTask.set("taskstatus", "C");
            initTask.set("modifytime", new Date());
            initTask.set("modifier", RequestContext.get().getCurrUserId());
            initTaskDomainService.save(initTask);
            // Status C is saved before the successor tasks are awakened. This matches
            // AwakeInitValidate, which goes ahead only when every prerequisite task it loads is in
            // status C.
            initTaskDomainService.awakePosTaskInitValidateData(Lists.newArrayList(initTask));
        }
    }

}
