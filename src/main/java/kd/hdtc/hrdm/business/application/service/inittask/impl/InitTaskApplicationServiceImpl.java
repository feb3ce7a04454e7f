/*
 * Resumes initialization tasks. It first marks every given task as status B and saves them all,
 * then resumes only those whose tasktype is "1". For each of those it loads the task's execution
 * info details, keyed by operation code. If the A step's status is 3 or 0, it restarts that step
 * on the thread pool. Otherwise it chooses the B step, or the D step once B has status 2, and then
 * either retries that step's pending child exec tasks or runs its page handler again in the
 * current thread.
 */
package kd.hdtc.hrdm.business.application.service.inittask.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.application.service.inittask.IInitTaskApplicationService;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.handle.AbstractInitHandle;
import kd.hdtc.hrdm.business.service.handle.DiTaskHandle;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.service.handle.SyncBizTablePageHandle;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class InitTaskApplicationServiceImpl implements IInitTaskApplicationService {

    private static final Log LOG = LogFactory.getLog(InitTaskApplicationServiceImpl.class);

    /**
     * All three services are resolved once per instance through ServiceFactory, which throws if no
     * implementation is registered for a simple name.
     */
    private final ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService =
            ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);
    private final IInitTaskDomainService initTaskDomainService =
            ServiceFactory.getService(IInitTaskDomainService.class);
    private final IInitExecTaskDomainService execTaskDomainService =
            ServiceFactory.getService(IInitExecTaskDomainService.class);

    @Override
    public void continueTask(DynamicObject[] tasks) {
        List<DynamicObject> autoTaskDys = new ArrayList<>(tasks.length);
        Set<Long> taskIds = new HashSet<>(tasks.length);
        // Every task gets the reset fields and is saved below, but only automatic tasks (tasktype
        // "1") are added to the set that is actually resumed.
        for (DynamicObject task : tasks) {
            task.set("taskstatus", "B");
            task.set("taskendtime", null);
            task.set("modifier", RequestContext.get().getCurrUserId());
            task.set("modifytime", new Date());
            if ("1".equals(task.getString("tasktype"))) {
                autoTaskDys.add(task);
                taskIds.add(task.getLong("id"));
            }
        }
        // The status reset is saved for all tasks before any step is restarted, so a task that is
        // not automatic still ends up marked B.
        initTaskDomainService.save(tasks);
        LOG.info("begin continueTask, taskDys:{}", taskIds);

        // One query loads the details for all automatic tasks, so the loop below only filters in
        // memory and makes no query per task.
        DynamicObject[] allExecInfoDetails = taskExecInfoDetailDomainService.query(
                "id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask",
                new QFilter("inittask", "in", taskIds).toArray());
        List<Long> allExecInfoDetailId = Arrays.stream(allExecInfoDetails)
                .map(execInfoDetail -> execInfoDetail.getLong("id"))
                .collect(Collectors.toList());
        // Only exec tasks in status G or D that belong to the loaded details are fetched, because
        // only those are candidates for a retry.
        DynamicObject[] allExecTasks = execTaskDomainService.queryExecTaskByIdList(
                new QFilter("taskexecdetailid", "in", allExecInfoDetailId)
                        .and("taskstatus", "in", Lists.newArrayList("G", "D")));

        // Grouped by the owning detail id, so the exec tasks of one detail can be found with a
        // single map lookup.
        Map<Long, List<DynamicObject>> detailExecTasksMap = Arrays.stream(allExecTasks)
                .collect(Collectors.groupingBy(execTask -> execTask.getLong("taskexecdetailid")));

        for (DynamicObject task : autoTaskDys) {
            List<DynamicObject> execInfoDetails = Arrays.stream(allExecInfoDetails)
                    .filter(execInfoDetail -> execInfoDetail.getLong("inittask.id") == task.getLong("id"))
                    .collect(Collectors.toList());
            // Details are keyed by operation code, and when two share a code the later one wins.
            // For example, two "B" details leave only the second in the map.
            Map<String, DynamicObject> execInfoDetailMap = execInfoDetails.stream()
                    .collect(Collectors.toMap(execInfoDetail -> execInfoDetail.getString("operation"), dy -> dy, (d1, d2) -> d2));

            // Each automatic task is expected to have an "A" detail and an implitemrel with a
            // middletableconf, because both are dereferenced without checks.
            DynamicObject diTaskInfoDetail = execInfoDetailMap.get("A");
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            String midTableNumber = implItem.getString("middletableconf.id");
            MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(task.getLong("id"), midTableNumber);

            // Status "3" or "0" on the A step means it is re-run. Its error text is cleared and
            // its status is set to "1" and saved before the handle starts, and the task then skips
            // the B/D logic.
            if (StringUtils.equalsAny(diTaskInfoDetail.getString("execstatus"), "3", "0")) {
                LOG.info("awake diTaskDetail. status is:{}", diTaskInfoDetail.getString("execstatus"));
                HrdmDynamicObjectUtils.setBigText(diTaskInfoDetail, "errormsg", null);
                diTaskInfoDetail.set("execstatus", "1");
                taskExecInfoDetailDomainService.save(new DynamicObject[]{diTaskInfoDetail});
                ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
                // The handle runs on a pool thread, with the current request and operation
                // contexts handed over so it runs under the same user context.
                threadExecutorService.execute(() -> new DiTaskHandle(midTableHandleInfo, task, diTaskInfoDetail).handle(),
                        "hdtc.hrdm.init.commonhandle", RequestContext.get(), OperationContext.get());
                continue;
            }

            DynamicObject taskInfoDetail = execInfoDetailMap.get("B");
            LOG.info("initValidate status is:{}", taskInfoDetail.getString("execstatus"));
            // 校验已完成时，继续同步步骤
            if ("2".equals(taskInfoDetail.getString("execstatus"))) {
                // Once the B step reports "2", work resumes at the D step, whose exec tasks are
                // then the ones looked up and retried.
                taskInfoDetail = execInfoDetailMap.get("D");
                LOG.info("awake syncData. status is:{}", taskInfoDetail.getString("execstatus"));
            }
            List<DynamicObject> execTasks = detailExecTasksMap
                    .getOrDefault(taskInfoDetail.getLong("id"), Collections.emptyList());
            doContinueExecTask(task, taskInfoDetail, execTasks, midTableHandleInfo);
        }
    }

    /**
     * Retries the given step's child exec tasks, or reruns the step from the start when none of
     * them qualify.
     */
    private void doContinueExecTask(DynamicObject task, DynamicObject taskInfoDetail,
                                    List<DynamicObject> execTasks, MidTableHandleInfo midTableHandleInfo) {
        // Only exec tasks with a non-zero pid in status D or G are retried, so any with pid 0
        // never count as retryable.
        List<DynamicObject> execTaskDyList = execTasks.stream()
                .filter(execTask -> HRStringUtils.equalsAny(execTask.getString("taskstatus"), "D", "G")
                        && execTask.getLong("pid") != 0)
                .collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(10)));
        if (CollectionUtils.isNotEmpty(execTaskDyList)) {
            // The list is handed to retry with false as the second argument.
            execTaskDomainService.retry(execTaskDyList, false);
        }
        // 没有可重试的执行任务时，重新触发当前步骤
        if (CollectionUtils.isEmpty(execTaskDyList)) {
            // When nothing is retryable, the whole step is run again synchronously: the sync
            // handler for operation D, otherwise the validation handler.
            LOG.info("execTasks is empty,need restart taskDetail.taskInfoDetailId:{}, taskId:{}",
                    taskInfoDetail.getLong("id"), task.getLong("id"));
            AbstractInitHandle handler = new InitValidatePageHandle(midTableHandleInfo);
            if ("D".equals(taskInfoDetail.getString("operation"))) {
                // 同步任务，初始化数据.
                handler = new SyncBizTablePageHandle(midTableHandleInfo);
            }
            handler.handle();
        }
    }

}
