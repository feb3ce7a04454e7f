/*
 * Processes one data-cleaning exec task on a worker thread. run() looks up the init task by the
 * exec task's batchnumber and stops if its status is D. Otherwise it locks the exec task and marks
 * it as started, then loads the mid-table rows whose ids are listed in the task's TaskInfo. It
 * hands those rows to InitValidateServiceDeal.handleData and finishes the exec task. When
 * tryFinishParentTask reports the parent done, AwakeSyncData runs next. Any Throwable marks the
 * exec task G with the stack trace and suspends the init task found by pid, so nothing propagates
 * out of run().
 */
package kd.hdtc.hrdm.business.service.handle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.service.awake.AwakeSyncData;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.util.ExceptionUtils;

/**
 * @description 数据清洗
 */
public class InitValidateThread implements Runnable {
    private static final Log LOG = LogFactory.getLog(InitValidateThread.class);
    private InitValidateServiceDeal initValidateServiceDeal;
    private DynamicObject execTask;
    /**
     * Passed to lockAndUpdateExectaskStatusWhenBegin; true when this run is a retry.
     */
    private boolean updateRetryTimes;
    private IMidTableDomainService midTableDomainService;
    private IInitExecTaskDomainService execTaskDomainService;
    private IInitTaskDomainService initTaskDomainService;

    /**
     * InitValidateThread
     *
     * @param execTask               执行记录
     * @param initValidateServiceDeal 实际处理数据的业务类
     * @param updateRetryTimes       当前为重试机制
     */
    public InitValidateThread(DynamicObject execTask, InitValidateServiceDeal initValidateServiceDeal,
                              boolean updateRetryTimes) {
        this.midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
        this.execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);
        this.initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);
        this.execTask = execTask;
        this.initValidateServiceDeal = initValidateServiceDeal;
        this.updateRetryTimes = updateRetryTimes;
    }

    @Override
    public void run() {
        LOG.info(ResManager.loadKDString("数据清洗线程（事务Id：{}）启动", "InitValidateThread_0", "hdtc-hrdm-business"),
                execTask.getLong("id"));
        Long execTaskId = execTask.getLong("id");
        try {
            long initTaskId = this.execTask.getLong("batchnumber");
            DynamicObject initTask = this.initTaskDomainService.getTask(initTaskId);
            // The status check runs before locking, so an init task in status D leaves this exec
            // task with no status change at all.
            if (StringUtils.equals(initTask.getString("taskstatus"), "D")) {
                LOG.info("do initvalidate skiped. initTask status is suspend. execTaskId:{}, PID:{}", execTaskId,
                        this.execTask.getLong("pid"));
                return;
            }
            execTaskDomainService.lockAndUpdateExectaskStatusWhenBegin(execTask, updateRetryTimes);
            DynamicObject[] dys = getDynamicObjects(execTask, initValidateServiceDeal.getMidTableNumber());
            this.initValidateServiceDeal.handleData(execTaskId, dys);
            // Drops the row array reference so it can be garbage-collected while the remaining
            // status updates run.
            dys = null;
            execTaskDomainService.finishTaskStatus(execTaskId);
            boolean finishParentTask = this.execTaskDomainService.tryFinishParentTask(execTaskId, this.execTask);
            if (finishParentTask) {
                new AwakeSyncData(execTask).handle();
            }
        } catch (Throwable ex) {
            LOG.error("initvalidateTrhead throws exception,", ex);
            execTaskDomainService.finishExceptionTaskStatus(
                execTaskId, ExceptionUtils.getStackTraceString(ex), "G");
            // The init task is suspended by the exec task's pid, while the status check above
            // looked it up by batchnumber.
            this.execTaskDomainService.suspendInitTask(this.execTask.getLong("pid"), ExceptionUtils.getStackTraceString(ex));
        }
    }

    private DynamicObject[] getDynamicObjects(DynamicObject execTask, String midTableNumber) {
        TaskInfo taskInfo = this.execTaskDomainService.parseTaskInfo(execTask);
        List<Long> midTblIdList = taskInfo.getMidTblIdList();
        // An empty id list returns an empty array without querying, so handleData gets zero rows.
        // Example: ids [5, 9] give the filter id in (5, 9).
        if (CollectionUtils.isEmpty(midTblIdList)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("id", "in", midTblIdList.toArray());
        return this.midTableDomainService.queryPageCollection(midTableNumber, qFilter.toArray());
    }


}
