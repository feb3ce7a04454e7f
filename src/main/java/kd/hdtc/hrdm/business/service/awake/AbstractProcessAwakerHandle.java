/*
 * Runs the follow-up work once a split execution task ends. The constructor loads the parent
 * execution task named by the task's pid and keeps that parent's detail id and batch number.
 * handle then marks that detail finished and calls awakeSyncData and finishAllProcess, in that
 * order. Both hooks do nothing here, so each subclass overrides the step it needs and inherits the
 * other.
 */
package kd.hdtc.hrdm.business.service.awake;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;

/**
 * 下游流程基础处理类
 * 处理对下游的唤醒等逻辑
 *
 */
public abstract class AbstractProcessAwakerHandle {
    protected static final Log LOG = LogFactory.getLog(AbstractProcessAwakerHandle.class);
    /**
     * 上一个处理的执行任务
     */
    protected DynamicObject execTask;
    /**
     * 上一个处理的执行任务详情
     */
    protected long taskExecDetailId;
    /**
     *导入导出任务ID
     */
    protected long initTaskId;
    /**
     * 业务服务
     */
    protected IInitExecTaskDomainService execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);
    protected ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService = ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);
    protected IInitTaskDomainService initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    /**
     * Expects pid to name an existing execution task. Only the first row of the query result is
     * read; its taskexecdetailid and batchnumber become the fields that every later step uses.
     */
    public AbstractProcessAwakerHandle(DynamicObject execTask) {
        this.execTask = execTask;
        // 有父ID,说明是拆分任务
        List<Long> idList = Lists.newArrayList(execTask.getLong("pid"));
        DynamicObject[] parentTaskArr = execTaskDomainService.queryExecTaskByIdList(idList);
        this.taskExecDetailId = parentTaskArr[0].getLong("taskexecdetailid");
        this.initTaskId = parentTaskArr[0].getLong("batchnumber");
    }

    public void handle() {
        LOG.info("AbstractProcessAwakerHandle handle,taskId:{}", initTaskId);

        // 完成任务执行详情，无论拆分的任务是否失败，都应该将任务执行详情更新成已完成
        taskExecInfoDetailDomainService.finish(initTaskId, taskExecInfoDetailDomainService.queryOne(taskExecDetailId));

        // The hooks run only after the detail has been finished, so a subclass always sees the
        // parent detail already closed, whether or not its own work succeeds.
        awakeSyncData();

        finishAllProcess();
    }

    /**
     * 完成全部流程
     */
    protected void finishAllProcess() {
    }

    /**
     * 同步业务表
     */
    protected void awakeSyncData() {
    }

}
