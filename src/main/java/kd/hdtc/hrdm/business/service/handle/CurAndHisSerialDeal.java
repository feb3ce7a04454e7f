/*
 * Runs the exec tasks of one parent init task in batch order, so batch 1 (current data) is handled
 * before the later history batches. Tasks are grouped by executebatch. Batch 1 runs serially
 * through BizOperatSerialDeal when the parent task has a tree-model result, and otherwise in
 * parallel on the shared thread pool. The remaining batches then run either one batch at a time in
 * ascending order or all together, depending on the entity's current-and-history config, and a
 * failed batch stops the batches after it. Any exception suspends the init task named by the first
 * task's pid.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.ExceptionUtils;

public class CurAndHisSerialDeal {
    private static Log LOG = LogFactory.getLog(CurAndHisSerialDeal.class);

    private List<DynamicObject> taskList;
    private boolean updateRetryTimes;
    private OperateEnum operate;
    private TaskInfo parentTaskInfo;
    /**
     * Looked up once from the parent entity number and may be null, which is handled as history
     * not run in batches and validation not skipped.
     */
    private final CurrAndHisEntity currAndHisEntity;

    private IInitExecTaskDomainService execTaskDomainService =
        ServiceFactory.getService(IInitExecTaskDomainService.class);

    protected IInitBaseConfigDomainService baseConfigDomainService =
        ServiceFactory.getService(IInitBaseConfigDomainService.class);

    public CurAndHisSerialDeal(List<DynamicObject> taskList, boolean updateRetryTimes, OperateEnum operate,
        TaskInfo taskInfo) {
        super();
        this.taskList = taskList;
        this.updateRetryTimes = updateRetryTimes;
        this.operate = operate;
        this.parentTaskInfo = taskInfo;
        currAndHisEntity = baseConfigDomainService.getCurrAndHisEntity(parentTaskInfo.getEntityNumber());
    }

    public void handle() {
        try {
            // Example: tasks with executebatch 1, 1, 2, 3 give {1: [a, b], 2: [c], 3: [d]}.
            Map<Integer, List<DynamicObject>> taskMap =
                taskList.stream().collect(Collectors.groupingBy(task -> task.getInt("executebatch"), Collectors.toList()));
            boolean execSuccess = true;
            if (taskMap.containsKey(1)) {
                // 先执行第一批次任务，再执行其他批次
                List<DynamicObject> curBatchTaskList = taskMap.remove(1);
                Map<Boolean, Map<String, String>> treeModelResultMap = parentTaskInfo.getTreeModelResultMap();
                // Only the presence of the key true is tested; the inner map is not read here.
                if (treeModelResultMap.containsKey(true)) {
                    QFilter executeBatchQFilter = new QFilter("executebatch", "=", 1);
                    // 有树结构，串行执行
                    execSuccess =
                        new BizOperatSerialDeal(curBatchTaskList, updateRetryTimes, operate, executeBatchQFilter)
                            .handle();
                } else {
                    // 无树结构，并行执行
                    execSuccess = parallelHandle(curBatchTaskList, false);
                }
            }

            // A failed first batch leaves every history batch unstarted.
            if (!execSuccess) {
                return;
            }
            handleHistoryData(taskMap);
        } catch (Exception e) {
            LOG.error("CurAndHisSerialDeal.handle error, the error is:", e);
            // The first task's pid is used as the init task to suspend, together with the full
            // stack trace.
            execTaskDomainService.suspendInitTask(taskList.get(0).getLong("pid"), ExceptionUtils.getStackTraceString(e));
        }

    }

    private void handleHistoryData(Map<Integer, List<DynamicObject>> taskMap) {
        // Skipping only applies to business checks whose config asks for it; those history tasks
        // get BizOperateDoNothingDeal, which just marks rows successful.
        boolean skipedHis =
            operate == OperateEnum.BIZCHECK && currAndHisEntity != null && currAndHisEntity.getSkipedHisValidate();
        // 判断批次异动可并发执行还是串行执行
        if (currAndHisEntity == null || !currAndHisEntity.getHisVersionInBatches()) {

            boolean execSuccess = true;
            // Sorting gives ascending batch order, e.g. keys {3, 2} run as batch 2, then batch 3.
            List<Integer> executeBatches = Lists.newArrayList(taskMap.keySet()).stream()
                .sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
            for (Integer executeBatch : executeBatches) {
                // Checked before each batch, so a failure in batch 2 means batch 3 and later never
                // start.
                if (!execSuccess) {
                    // 执行异常，后续无需执行
                    return;
                }
                List<DynamicObject> curBatchTaskList = taskMap.get(executeBatch);
                // 当前批次内并行执行
                execSuccess = parallelHandle(curBatchTaskList, skipedHis);
            }
            return;
        }
        // 多批次异动可并发执行，那么无需关注批次
        List<DynamicObject> curBatchTaskList =
            taskMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        parallelHandle(curBatchTaskList, skipedHis);
    }

    /**
     * Wraps each task in a callable, submits them all with invokeAll, which waits until every one
     * has completed, and ANDs the boolean results. The skiped flag picks the no-op deal over the
     * core deal.
     */
    private boolean parallelHandle(List<DynamicObject> curBatchTaskList, boolean skiped) {
        List<Callable<Boolean>> futureTaskList = new ArrayList<>(curBatchTaskList.size());
        for (DynamicObject task : curBatchTaskList) {
            BizOperatCoreDeal operateCoreHandle = skiped ? new BizOperateDoNothingDeal(task, updateRetryTimes, operate)
                : new BizOperatCoreDeal(task, updateRetryTimes, operate);
            // The trace id is read here in the submitting thread, before the task runs on the
            // pool, so the callable's log line can name the caller's trace.
            String traceId = RequestContext.get().getTraceId();
            futureTaskList.add(() -> {
                Log LOG = LogFactory.getLog(getClass().getName());
                LOG.info("start task. parentTraceId:{}, currExecTaskId:{}", traceId, task.getLong("id"));
                return operateCoreHandle.handle();
            });
        }
        boolean execSuccess = true;
        try {
            List<Future<Boolean>> futureTaskResultList = ThreadPoolFactory.getOldExecutor().invokeAll(futureTaskList);
            for (Future<Boolean> curFuture : futureTaskResultList) {
                // The && short-circuits, so after the first false the later futures are not read;
                // their tasks have still completed because invokeAll waited for them.
                execSuccess = execSuccess && curFuture.get().booleanValue();
            }
        } catch (Throwable e) {
            LOG.error("cur and his execute fail, error is:", e);
            execSuccess = false;
        }

        if (!execSuccess) {
            // Logs the ids of the whole batch, not only of the tasks that failed.
            LOG.error("cur and his execute has fail, execTaskIds:{}",
                curBatchTaskList.stream().map(task -> task.getLong("id")).collect(Collectors.toList()));
            return false;
        }
        return true;
    }
}
