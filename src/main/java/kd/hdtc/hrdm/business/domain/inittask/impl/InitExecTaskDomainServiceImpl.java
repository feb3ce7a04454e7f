/*
 * Manages the execution-task rows of an initialization run. A root row (pid 0) has a batchnumber
 * that points at the flow-engine init task, and its child rows each carry a slice of the work.
 * Starting or retrying loads the root, picks a handler from the operate type and the TaskInfo JSON
 * stored on the root, and submits that handler to the shared thread pool with the caller's request
 * and operation contexts. Children report completion through tryFinishParentTask, which closes the
 * root under a distributed lock once no sibling is pending. Discarding marks tasks "H" and can
 * advance the init task. Status codes are plain strings in taskstatus: "A" on start, "C" on
 * finish, and "G" or "H" on error.
 */
package kd.hdtc.hrdm.business.domain.inittask.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.common.util.PredicateContainer;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitValidateDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.domain.inittask.entity.IInitExecTaskEntityService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.distribute.AutoGenerateExecTask;
import kd.hdtc.hrdm.business.service.handle.BizOperatCoreDeal;
import kd.hdtc.hrdm.business.service.handle.BizOperatSerialDeal;
import kd.hdtc.hrdm.business.service.handle.CurAndHisSerialDeal;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.service.handle.SyncBizTablePageHandle;
import kd.hdtc.hrdm.business.service.process.ProcessingServiceFactory;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.constants.InitExecTaskConstants;
import kd.hdtc.hrdm.common.enums.BizAreaThreadTaskEnum;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmCacheUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class InitExecTaskDomainServiceImpl implements IInitExecTaskDomainService {

    private static Log LOG = LogFactory.getLog(InitExecTaskDomainServiceImpl.class);

    /**
     * 查询执行任务部分指定字段
     */
    private static final String EXEC_TASK_SELECT_PART_FIELD = "id, taskstatus, count, batchnumber, pid, taskendtime, result, result_tag,errorsource,errorsource,index";
    /**
     * 查询完成任务数量sql
     */
    private static final String QUERY_FINISH_COUNT_SQL = "select sum(fcount) total_count from t_hrdm_exectask where fpid = ? and ftaskstatus in (?, ?)";
    /**
     * 分布式任务类型（业务校验、同步业务）
     */
    private static final Set<String> PAGE_TASK_SET = ImmutableSet.of(OperateEnum.BIZCHECK.getOperateType(), OperateEnum.SYNCBIZ.getOperateType());

    /**
     * Operate type of the whole-check task; retry sends roots of this type to the validate service
     * instead of the thread-pool handlers.
     */
    private static final String INIT_CHECK_TASK = OperateEnum.INITCHECK.getOperateType();

    /**
     * Collaborating services are resolved from ServiceFactory once, when the instance is
     * constructed, and every method below uses them.
     */
    private IInitExecTaskEntityService execTaskEntityService = ServiceFactory.getService(IInitExecTaskEntityService.class);
    private IInitValidateDomainService validateDomainService = ServiceFactory.getService(IInitValidateDomainService.class);
    private IInitTaskDomainService taskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);
    private ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService = ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);

    @Override
    public TaskInfo parseTaskInfo(DynamicObject execTask) {
        try {
            // The taskinfo big-text field holds JSON that is mapped onto TaskInfo; a parse
            // IOException is rethrown unchecked as KDHrdmException carrying only its message.
            return JSONUtils.cast(DynamicObjectUtils.getBigText(execTask, "taskinfo"), TaskInfo.class);
        } catch (IOException e) {
            throw new KDHrdmException(e.getMessage());
        }
    }

    @Override
    public void save(DynamicObject[] dys) {
        execTaskEntityService.save(dys);
    }

    @Override
    public void save(DynamicObject dyc) {
        execTaskEntityService.save(dyc);
    }

    /**
     * Called as a child ends. Returns true only when the given task is itself a root or when this
     * call closed the root, so callers can tie their once-only follow-up steps to the result.
     */
    @Override
    public boolean tryFinishParentTask(Long execTaskId, DynamicObject execTask) {

        long pid = execTask.getLong("pid");
        LOG.info("tryFinishParentTask, pid:{}", pid);
        // A task with pid 0 has no parent, so there is nothing to wait for and the caller is told
        // it is done.
        if (pid == 0L) {
            return true;
        }
        // 进入准备完成状态过滤条件，是否有任务不是 完成或异常状态
        QFilter pidQFilter = new QFilter("pid", "=", pid);
        QFilter statusQFilter = new QFilter("taskstatus", "in", InitExecTaskConstants.RETRY_TASKSTATUS_LIST);
        // The current task is excluded because its own row may still hold a pending status when
        // this runs, which would otherwise stop it from ever closing its parent.
        QFilter idQFilter = new QFilter("id", "<>", execTaskId);
        boolean existNotFinished = execTaskEntityService.isExists(pidQFilter.and(statusQFilter).and(idQFilter));
        //  如果存在，则返回false
        if (existNotFinished) {
            LOG.info("tryFinishParentTask, existProcessing, currExecTaskId:{}", execTaskId);
            return false;
        }
        // 不存在，准备完成
        String lockKey = getLockPidFinishKey(pid);
        //使用 try-with-resources 自动释放锁
        try (DLock dLock = DLock.create(lockKey);) {
            // tryLock does not wait: when several last children finish together, only the lock
            // holder goes on and the others return false, leaving the close to it. Example: pid 42
            // gives key LOCK_P_TASK_FINISH_42, shared by all its children.
            if (!dLock.tryLock()) {
                LOG.info("tryFinishParentTask lock fail, currExecTaskId:{}", execTaskId);
                return false;
            }
            LOG.info("tryFinishParentTask, currExecTaskId:{}", execTaskId);
            DynamicObject parentExecTask = execTaskEntityService.queryOne(EXEC_TASK_SELECT_PART_FIELD, pid);
            // Re-checked under the lock because another child may have closed the root between the
            // existence query and acquiring the lock; returning false then keeps the follow-up
            // from running twice.
            if ("C".equals(parentExecTask.getString("taskstatus"))) {
                LOG.info("taskStatus is finish, not tryFinishParentTask. currExecTaskId:{}", execTaskId);
                return false;
            }
            doFinishTaskStatus(parentExecTask);
            return true;
        }
    }

    private String getLockPidFinishKey(long pid) {
        return String.format("LOCK_P_TASK_FINISH_%d", pid);
    }

    @Override
    public DynamicObject[] queryExecTaskByIdList(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return queryExecTaskByIdList(idFilter);
    }

    @Override
    public DynamicObject[] queryExecTaskByIdList(QFilter qFilter) {
        // Loads every field the handlers read, including taskinfo and midtableids, ordered by
        // index ascending so callers get tasks in index order.
        return execTaskEntityService.query("id, number,batchnumber, taskstatus,count,errorsource,taskinfo,initlayer,"
                        + "executebatch,taskexecdetailid,taskinfo_tag,operatetype, pid, taskstarttime, retrytime, lastretrytime,"
                        + "taskendtime, midtableids, result, result_tag,index",
                qFilter.toArray(), "index asc");
    }


    /**
     * Returns true once work has been handed off, not when it completes; most handlers are
     * submitted to the thread pool, so their own failures are not caught by the block below.
     */
    @Override
    public boolean retry(List<DynamicObject> taskDyList, boolean updateRetryTimes) {
        if (CollectionUtils.isEmpty(taskDyList)) {
            return false;
        }

        // 遍历需要执行的任务
        try {
            DynamicObject parentTask = findTotalTask(taskDyList);
            LOG.info("retry exectask begin, parentTask:{}", parentTask.getLong("id"));
            // 分布式任务根任务，重新分布式生成任务
            boolean retryParentTask = tryParentTaskRetryForDistributeTask(parentTask, taskDyList, updateRetryTimes);
            // A distributed root with no children yet is regenerated rather than re-run, and in
            // that case nothing else is started.
            if (retryParentTask) {
                return true;
            }
            TaskInfo taskInfo = parseTaskInfo(parentTask);
            String operateType = parentTask.getString("operatetype");
            // 如果是整体校验任务，单独处理
            if (INIT_CHECK_TASK.equals(operateType)) {
                // Whole-check roots are run by the validate service, keyed by the flow-engine task
                // id held in batchnumber.
                validateDomainService.executeExecTask(parentTask.getLong("batchnumber"), taskInfo, taskDyList, updateRetryTimes);
                return true;
            }
            doStartTask(taskDyList, taskInfo, parentTask, updateRetryTimes);
            return true;
        } catch (Throwable ex) {
            // 异常捕捉
            LOG.error(ex);
            // Any Throwable, Errors included, marks every listed child "G" with the full stack
            // trace; root rows are skipped and keep their status.
            for (DynamicObject task : taskDyList) {
                // 不处理根任务异常捕捉
                if (task.getLong("pid") == 0L) {
                    continue;
                }
                // 更新任务状态
                this.finishExceptionTaskStatus(task.getLong("id"), ExceptionUtils.getStackTraceString(ex), "G");

            }
            // 暂停流程任务，设置异常状态
            DynamicObject firstTask = taskDyList.get(0);
            long rootId = firstTask.getLong("pid") == 0L ? firstTask.getLong("id") : firstTask.getLong("pid");
            this.suspendInitTask(rootId, ExceptionUtils.getStackTraceString(ex));
            // The flow-engine task was failed just above through the root of the first listed task;
            // false tells the caller nothing was started.
            return false;
        }
    }

    /**
     * Picks the handler from importHisVersion. With "0", tree-model business operations run
     * serially and everything else runs per task in parallel. With "1", tasks always run per task.
     * With "2", current and history data run serially in one worker. Any other value starts
     * nothing.
     */
    private void doStartTask(List<DynamicObject> taskList, TaskInfo taskInfo, DynamicObject totalTask, boolean updateRetryTimes) {
        OperateEnum operate = OperateEnum.getOperateEnumByOperateType(totalTask.getString("operatetype"));
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "0")) {
            if (taskInfo.getTreeModelResultMap().containsKey(Boolean.TRUE) && HRDMConstants.BIZ_OPERATION_SET.contains(operate)) {
                treeModelHandle(taskList, totalTask, operate, updateRetryTimes);
            } else {
                //生成程序已经生成任务，可直接执行
                generalHandle(taskList, taskInfo, operate, updateRetryTimes);
            }
        } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "1")) {
            //生成程序已经生成任务，可直接执行
            generalHandle(taskList, taskInfo, operate, updateRetryTimes);
        } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
            // 当前与历史数据串行执行
            ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
            // RequestContext and OperationContext are read on the calling thread and passed in, so
            // the worker runs under the caller's request and operation context.
            threadExecutorService.execute(() -> new CurAndHisSerialDeal(taskList, updateRetryTimes, operate, taskInfo).handle(), "hdtc.hrdm.init.commonhandle", RequestContext.get(), OperationContext.get());
        }
    }

    /**
     * Each task is submitted on its own, so tasks run in parallel with no order between them; the
     * pool task type comes from the business area via BizAreaThreadTaskEnum.
     */
    private void generalHandle(List<DynamicObject> taskList, TaskInfo taskInfo, OperateEnum operate,
                               boolean updateRetryTimes) {
        // 业务域不同调用不同的线程执行
        String bizAreaNumber = taskInfo.getBizAreaNumber();
        String taskType = BizAreaThreadTaskEnum.getTaskTypeByBizAreaNumber(bizAreaNumber);
        ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
        for (DynamicObject task : taskList) {
            long pid = task.getLong("pid");
            // BIZCHECK and SYNCBIZ roots are the distributed roots regenerated by
            // tryParentTaskRetryForDistributeTask and are not run as work items here; roots of
            // other operates are submitted like any task.
            boolean skip = pid == 0 && (OperateEnum.BIZCHECK == operate || OperateEnum.SYNCBIZ == operate);
            // 跳过分布式执行任务
            if (skip) {
                continue;
            }
            LOG.debug("Total of {} tasks, task[{}]  is currently being generated, taskId is:{}", taskList.size(), taskList.indexOf(task), task.getLong("id"));
            threadExecutorService.execute(
                    () -> new BizOperatCoreDeal(task, updateRetryTimes, operate).handle(), taskType, RequestContext.get(), OperationContext.get());
        }
    }

    /**
     * The whole list goes to one BizOperatSerialDeal on a single pool thread, so rows are handled
     * one after another rather than in parallel.
     */
    private void treeModelHandle(List<DynamicObject> taskList, DynamicObject totalTask, OperateEnum operate, boolean updateRetryTimes) {
        ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
        if (updateRetryTimes) {
            // 重试时重新查询所有未完成的子任务
            DynamicObject[] allExecTask = getExecTasksByExecTaskPid(totalTask.getLong("id"));
            // On retry the passed list is replaced by every child of the root not yet "C", in
            // index order; the root row, which getExecTasksByExecTaskPid also returns, is dropped
            // by its pid. Example: children at index 1, 2 and 3 with statuses "C", "G" and "D" run
            // as 2 then 3.
            List<DynamicObject> retryExecTaskList = Arrays.stream(allExecTask)
                    .filter(execTask -> execTask.getLong("pid") != 0L)
                    .filter(execTask -> !HRStringUtils.equals(execTask.getString("taskstatus"), "C"))
                    .collect(Collectors.toList());
            threadExecutorService.execute(
                    () -> new BizOperatSerialDeal(retryExecTaskList, updateRetryTimes, operate).handle(), "hdtc.hrdm.init.singleasyn", RequestContext.get(), OperationContext.get());
        } else {
            // 首次执行直接使用传入的任务
            threadExecutorService.execute(
                    () -> new BizOperatSerialDeal(taskList, updateRetryTimes, operate).handle(), "hdtc.hrdm.init.singleasyn", RequestContext.get(), OperationContext.get());
        }
    }

    /**
     * True when any row has the given pid, that is, when the task has at least one child.
     */
    @Override
    public boolean isExistExecTask(Long pid) {
        return execTaskEntityService.isExists(new QFilter("pid", "=", pid));
    }

    /**
     * Same child-existence check; the distributed-root retry uses it to see whether distribution
     * ever produced children.
     */
    @Override
    public boolean isExistSubExecTask(Long pid) {
        return execTaskEntityService.isExists(new QFilter("pid", "=", pid));
    }


    /**
     * Manually stops the listed tasks, which all share one root. It then tries to close the root
     * and, if this call closed it, finishes the flow-engine step.
     */
    @Override
    public void discardExecTask(List<DynamicObject> execTaskList) {
        // 终止提示消息
        String curTaskEndTipMsg = ResManager.loadKDString("当前任务被手动终止。", "InitExecTaskDomainServiceImpl_1", "hdtc-hrdm-business");
        String preTaskEndTipMsg = ResManager.loadKDString("前置任务被手动终止，当前任务终止执行。", "InitExecTaskDomainServiceImpl_2", "hdtc-hrdm-business");
        // 所有的任务属于同一流程引擎任务
        DynamicObject totalTask = findTotalTask(execTaskList);
        // 获取流程引擎任务
        long initTaskId = totalTask.getLong("batchnumber");
        // batchnumber on the root holds the id of the flow-engine init task whose cache and status
        // are updated below.
        DynamicObject initTask = taskDomainService.getTask(initTaskId);

        TaskInfo taskInfo = parseTaskInfo(totalTask);
        try {
            LOG.info("discard execTaskList.size:{}, totalTask:{}, taskInfo.ImportHisVersion:{}", execTaskList.size(), totalTask.getLong("id"), taskInfo.getImportHisVersion());
            OperateEnum operate = OperateEnum.getOperateEnumByOperateType(totalTask.getString("operatetype"));
            // 当前任务id
            long execTaskId = execTaskList.get(0).getLong("id");
            // 根据导入历史版本方式分别处理
            if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "0")) {
                // For serial tree-model runs only the first listed task is stopped directly; every
                // child still "D" is then stopped with the preceding-task message, since the chain
                // cannot continue past the stopped task.
                if (taskInfo.getTreeModelResultMap().containsKey(Boolean.TRUE) && HRDMConstants.BIZ_OPERATION_SET.contains(operate)) {
                    // 将当前任务结束
                    this.discardExceptionTask(execTaskId, curTaskEndTipMsg, initTask);
                    //  结束未启动的前置任务
                    QFilter pidQFilter = new QFilter("pid", "=", totalTask.getLong("id"));
                    QFilter statusQFilter = new QFilter("taskstatus", "=", "D");
                    DynamicObject[] execTaskArr = execTaskEntityService.query(this.EXEC_TASK_SELECT_PART_FIELD
                            , pidQFilter.and(statusQFilter).toArray());
                    Arrays.stream(execTaskArr)
                            .forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), preTaskEndTipMsg, initTask));
                } else {
                    // Parallel runs stop exactly the listed tasks and leave the other children
                    // running.
                    execTaskList.forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), curTaskEndTipMsg, initTask));
                }
            } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "1")) {
                execTaskList.forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), curTaskEndTipMsg, initTask));
            } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
                // Sorting reorders the caller's list in place so index 0 holds the lowest
                // executebatch; that same task is later passed to tryFinishParentTask.
                execTaskList.sort(Comparator.comparing(o -> o.getInt("executebatch")));
                int executeBatch = execTaskList.get(0).getInt("executebatch");
                //  结束未启动的前置任务
                QFilter pidQFilter = new QFilter("pid", "=", totalTask.getLong("id"));
                QFilter statusQFilter = new QFilter("taskstatus", "=", "D");
                // For batch 0 or 1 only the first task is stopped directly, and then every "D"
                // child of the root is stopped. Example: listed batches 3 and 1 sort to 1, 3, so
                // only the batch-1 task is stopped directly.
                if (executeBatch == 1 || executeBatch == 0) { // 第1批或未分批
                    // 取消当前任务
                    this.discardExceptionTask(execTaskList.get(0).getLong("id"), curTaskEndTipMsg, initTask);
                    // 停止全部未启动的前置任务
                    DynamicObject[] execTaskArr = execTaskEntityService.query(this.EXEC_TASK_SELECT_PART_FIELD
                            , pidQFilter.and(statusQFilter).toArray());
                    Arrays.stream(execTaskArr)
                            .forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), preTaskEndTipMsg, initTask));
                } else if (executeBatch > 1) {
                    execTaskList.forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), curTaskEndTipMsg, initTask));
                    // 当前批还有其他任务在执行，不干预，否则关闭未启动的前置任务
                    QFilter processingQFilter = new QFilter("taskstatus", "in", InitExecTaskConstants.RETRY_TASKSTATUS_LIST);
                    QFilter executeBatchQFilter = new QFilter("executebatch", "=", executeBatch);
                    // 是否存在未完成第N的任务
                    boolean exists = execTaskEntityService.isExists(pidQFilter.and(processingQFilter).and(executeBatchQFilter));
                    // Untouched "D" children are stopped only when no row of the same batch still
                    // has a status in RETRY_TASKSTATUS_LIST; running siblings in that batch are
                    // never touched. Example: in batch 2 with one sibling still running, the
                    // batch-3 rows stay pending.
                    if (!exists) {
                        DynamicObject[] execTaskArr = execTaskEntityService.query(this.EXEC_TASK_SELECT_PART_FIELD
                                , new QFilter("pid", "=", totalTask.getLong("id")).and(statusQFilter).toArray());
                        Arrays.stream(execTaskArr)
                                .forEach(execTask -> this.discardExceptionTask(execTask.getLong("id"), preTaskEndTipMsg, initTask));
                    }
                }
            }
            //完成
            boolean finished = tryFinishParentTask(execTaskId, execTaskList.get(0));
            // Only the caller that actually closed the root finishes the detail record and
            // advances the init task, so these steps run once per root.
            if (finished) {
                // 暂停对应流程引擎任务
                discardTaskExecInfoDetail(initTask, totalTask);
            }
        } catch (Exception ex) {
            LOG.error("init task exec error, curr pid:{}", totalTask.getLong("id"), ex);
            long pid = totalTask.getLong("id");
            QFilter pidQFilter = new QFilter("pid", "=", pid);
            QFilter statusQFilter = new QFilter("taskstatus", "in", Lists.newArrayList("H", "C"));
            boolean existProcessing = execTaskEntityService.isExists(pidQFilter.and(statusQFilter));
            // On failure the root is forced to "C" only if at least one child already ended as "H"
            // or "C"; otherwise the user is told the skip failed.
            if (!existProcessing) {
                throw new KDHrdmException(ResManager.loadKDString("跳过失败。", "InitExecTaskDomainServiceImpl_3", "hdtc-hrdm-business"));
            }
            // The root is closed directly here, bypassing the lock in tryFinishParentTask and the
            // follow-up in discardTaskExecInfoDetail.
            DynamicObject exectask = execTaskEntityService.queryOne(EXEC_TASK_SELECT_PART_FIELD, pid);
            HrdmDynamicObjectUtils.clearBigText(exectask, "result");
            exectask.set("taskstatus", "C");
            exectask.set("taskendtime", new Date());
            execTaskEntityService.save(exectask);

        }
    }

    /**
     * Closes the flow-engine step the root belongs to and starts what comes next. Operation "B"
     * runs the business-table sync page handler on this thread, "D" wakes the follow-on validate
     * tasks, and any other value only finishes the detail and sets the status.
     */
    private void discardTaskExecInfoDetail(DynamicObject initTask, DynamicObject totalTask) {
        LOG.info("discardTaskExecInfoDetail, curr pid:{}", totalTask.getLong("id"));
        long taskExecDetailId = totalTask.getLong("taskexecdetailid");
        DynamicObject taskExecInfoDetail = taskExecInfoDetailDomainService.queryOne(taskExecDetailId);
        String operateType = taskExecInfoDetail.getString("operation");
        // The detail record is finished before the init task status is saved and before the next
        // step is started.
        taskExecInfoDetailDomainService.finish(initTask.getLong("id"), taskExecInfoDetail);
        //  Update initTask status: C when the operation is D, otherwise B
        String taskStatus = "D".equals(operateType) ? "C" : "B";
        initTask.set("taskstatus", taskStatus);
        initTask.set("modifier", RequestContext.get().getCurrUserId());
        initTask.set("modifytime", new Date());
        taskDomainService.save(initTask);
        DynamicObject implItem = initTask.getDynamicObject("implitemrel");
        // The mid-table number passed on is the id of the middletableconf referenced by the init
        // task's implitemrel.
        String midTableNumber = implItem.getString("middletableconf.id");
        MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(initTask.getLong("id"), midTableNumber);
        LOG.info("awake next step, curr pid:{}, taskExecDetailId:{}, operateType:{}", totalTask.getLong("id"), taskExecDetailId, operateType);
        if ("B".equals(operateType)) {
            new SyncBizTablePageHandle(midTableHandleInfo).handle();
        } else if ("D".equals(operateType)) {
            LOG.info("awake next task, curr pid:{}, taskExecDetailId:{}, operateType:{}", totalTask.getLong("id"), taskExecDetailId, operateType);
            taskDomainService.awakePosTaskInitValidateData(Lists.newArrayList(initTask));
        }
    }

    /**
     * Returns the root row itself plus its direct children, in index order; callers tell them
     * apart by pid.
     */
    @Override
    public DynamicObject[] getExecTasksByExecTaskPid(Long pid) {
        // 过滤出流程引擎根执行任务及其子任务
        QFilter idFilter = new QFilter("id", "=", pid);
        QFilter pidFilter = new QFilter("pid", "=", pid);
        return queryExecTaskByIdList(idFilter.or(pidFilter));
    }

    /**
     * Sums the count field, not rows, reading the hr database with plain SQL. Example: children
     * with counts 100 and 50 in "C" and 30 in "H" give 180; rows in other statuses are ignored.
     */
    @Override
    public Long getFinishCountByPid(Long pid) {
        return HRDBUtil.query(DBRoute.of("hr"), QUERY_FINISH_COUNT_SQL, new Object[]{pid, "C", "H"}, rs -> {
            if (rs.next()) {
                return rs.getLong("total_count");
            }
            // Reached only when the aggregate query returns no row.
            return 0L;
        });
    }

    /**
     * pid must be a root id: its batchnumber gives the init task and its taskexecdetailid gives
     * the step detail that is failed with errorMsg.
     */
    @Override
    public void suspendInitTask(Long pid, String errorMsg) {
        // 根据流程引擎任务表entity对应pid，查询对应流程引擎任务
        DynamicObject parentTask = execTaskEntityService.queryOne("id,batchnumber,taskexecid,taskexecdetailid", pid);
        long initTaskId = parentTask.getLong("batchnumber");
        long taskExecDetailId = parentTask.getLong("taskexecdetailid");
        // With no detail id there is no step to fail, so the call returns without changing
        // anything.
        if (taskExecDetailId == 0) {
            return;
        }
        DynamicObject task = taskDomainService.getTask(initTaskId);
        DynamicObject taskExecDetail = taskExecInfoDetailDomainService.queryOne(taskExecDetailId);
        taskDomainService.execFail(task, taskExecDetail, errorMsg);
    }

    /**
     * 分布式根任务重试
     *
     * @param parentTask    根任务
     * @param taskDyList    当前重试任务
     * @param updateRetryTimes   是否更新重试次数
     * @return 是否已重试根任务
     */
    private boolean tryParentTaskRetryForDistributeTask(DynamicObject parentTask, List<DynamicObject> taskDyList, boolean updateRetryTimes) {
        // Whether the parent task is a distributed task.
        PredicateContainer<DynamicObject> predicateContainer = PredicateContainer.getInstance();
        // All five checks must pass: a retry, a root row, a BIZCHECK or SYNCBIZ operate, a
        // single-task list and no existing children. Together they mean distribution produced no
        // children and is run again.
        predicateContainer.append(task -> updateRetryTimes);
        predicateContainer.append(task -> task.getLong("pid") == 0L);
        predicateContainer.append(task -> PAGE_TASK_SET.contains(task.getString("operatetype")));
        predicateContainer.append(task -> Objects.nonNull(taskDyList) && taskDyList.size() == 1);
        predicateContainer.append(task -> !isExistSubExecTask(parentTask.getLong("id")));
        if (predicateContainer.allMatch(parentTask)) {
            // 重新生成分布式生成类
            DynamicObject pTask = execTaskEntityService.getExecTaskById(parentTask.getLong("id"));
            ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
            threadExecutorService.execute(() -> new AutoGenerateExecTask(pTask).run(), "hdtc.hrdm.init.distributetask", RequestContext.get(), OperationContext.get());
            // Example: retrytime 2 becomes 3, with status "A", the result text cleared and
            // lastretrytime set to now.
            long retryTimes = pTask.getLong("retrytime");
            pTask.set("taskstatus", "A");
            HrdmDynamicObjectUtils.clearBigText(pTask, "result");
            pTask.set("retrytime", ++retryTimes);
            pTask.set("lastretrytime", new Date());
            execTaskEntityService.save(pTask);
            return true;
        }
        return false;
    }


    /**
     * Prefers a root (pid 0) in the list; otherwise it loads the row whose id is the first task's
     * pid and returns an empty DynamicObject when none is found.
     */
    private DynamicObject findTotalTask(List<DynamicObject> taskDyList) {
        for (DynamicObject task : taskDyList) {
            if (task.getLong("pid") == 0L) {
                return task;
            }
        }
        Long pid = taskDyList.get(0).getLong("pid");
        QFilter qFilter = new QFilter("id", "=", pid);
        DynamicObject[] pTasks = queryExecTaskByIdList(qFilter);
        if (HRArrayUtils.isEmpty(pTasks)) {
            return new DynamicObject();
        }
        return pTasks[0];
    }

    /**
     * 完成任务
     *
     * @param execTaskId 执行任务id
     */
    @Override
    public void finishTaskStatus(Long execTaskId) {
        DynamicObject exectask = execTaskEntityService.queryOne(EXEC_TASK_SELECT_PART_FIELD, execTaskId);
        doFinishTaskStatus(exectask);
    }

    /**
     * Clears the stored result, sets "C" and the end time, and saves; only rows with a parent then
     * refresh the finish count kept in the processing cache.
     */
    private void doFinishTaskStatus(DynamicObject exectask) {
        HrdmDynamicObjectUtils.clearBigText(exectask, "result");
        exectask.set("taskstatus", "C");
        exectask.set("taskendtime", new Date());
        execTaskEntityService.save(exectask);
        long pid = exectask.getLong("pid");
        if (pid == 0L) {
            return;
        }
        // 非根任务完成任务数量缓存更新
        ProcessingServiceFactory.getProcessingService().refreshFinishCountInCache(exectask);
    }

    /**
     * Marks the task "H" with the message, then clears the processing cache of the whole init
     * task.
     */
    private void discardExceptionTask(Long exectaskId, String errMsg, DynamicObject initTask) {
        //  将当前任务更新为失败状态（H）
        this.finishExceptionTaskStatus(exectaskId, errMsg, "H");
        //  销毁缓存
        ProcessingServiceFactory.getProcessingService().clearCache(initTask);
    }

    /**
     * 更新任务结果为异常
     *
     * @param exectaskId 执行任务id
     * @param errMsg     异常信息
     * @param errStatus  异常状态
     */
    @Override
    public void finishExceptionTaskStatus(Long exectaskId, String errMsg, String errStatus) {
        // 获取任务对象
        DynamicObject exectask = execTaskEntityService.queryOne(EXEC_TASK_SELECT_PART_FIELD
                , exectaskId);
        // errStatus is written exactly as given; only "G" also sets a true cache flag keyed by
        // batchnumber. Example: batchnumber 7 gives key 7_exceptionendtag.
        exectask.set("taskstatus", errStatus);
        HrdmDynamicObjectUtils.setBigText(exectask, "result", errMsg);
        if (HRStringUtils.equals(errStatus, "G")) {
            HrdmCacheUtils.put(exectask.getString("batchnumber") + "_" + "exceptionendtag", true);
        }
        exectask.set("taskendtime", new Date());
        execTaskEntityService.save(exectask);
    }

    @Override
    public void lockAndUpdateExectaskStatusWhenBegin(DynamicObject execTask, boolean updateRetryTimes) {
        // Per-task lock key, for example LOCK_EXEC_TASK_15 for id 15, so two workers cannot start
        // the same row at the same time.
        String lockKey = String.format("LOCK_EXEC_TASK_%s", execTask.getLong("id"));
        // 使用 try-with-resources 自动释放锁
        try (DLock dLock = DLock.create(lockKey)) {
            // Waits up to 2000 for the lock; a worker that does not get it returns without
            // starting the task.
            if (!dLock.tryLock(2000)) {
                LOG.warn("user do not get lock,lockKey:{}", lockKey);
                return;
            }
            DynamicObject[] currexecTasks = queryExecTaskByIdList(Lists.newArrayList(execTask.getLong("id")));
            // The row is re-read under the lock and started only if it is still "G" or "D"; any
            // other status means another run has already taken it.
            if (Arrays.stream(currexecTasks).anyMatch(currExecTask -> !HRStringUtils.equalsAny(currExecTask.getString("taskstatus"), "G", "D"))) {
                LOG.info("The task is executed, taskId:{}", execTask.getLong("id"));
                return;
            }
            if (updateRetryTimes) {
                // The retry counter comes from the caller's object, not from the row just re-read.
                // A retry clears the old result and increments retrytime, while a first run
                // records taskstarttime instead.
                long retryTimes = execTask.getLong("retrytime");
                HrdmDynamicObjectUtils.clearBigText(execTask, "result");
                execTask.set("retrytime", ++retryTimes);
                execTask.set("lastretrytime", new Date());
            } else {
                execTask.set("taskstarttime", new Date());
            }
            execTask.set("taskstatus", "A");
            this.save(execTask);
        }
    }

}
