/*
 * Creates, loads, updates and runs initialization tasks through the injected init-task and
 * execution-detail entity services. onceClickMigrateTask turns source rows into new tasks. It
 * links each task to the tasks created for its front implementation items, builds four execution
 * details per task, and saves everything in one transaction. It then starts automatic tasks on a
 * worker pool. A single LinkedList id pool is shared by batchCreateInitTask and
 * structInitTaskExecInfoDetail, and they pop ids from it in order. Other methods check or adjust
 * task leaders and process persons, record failures, and mark manual tasks finished. Finishing a
 * task wakes data validation of in-progress tasks in the same batch that list it as a front task.
 */
package kd.hdtc.hrdm.business.domain.inittask.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.entity.IInitTaskEntityService;
import kd.hdtc.hrdm.business.domain.inittask.entity.ITaskExecInfoDetailService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.awake.AwakeInitValidate;
import kd.hdtc.hrdm.business.service.handle.DiTaskHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The only instance state is the two entity services obtained from ServiceFactory. Every write
 * takes the acting user from RequestContext at call time.
 */
public class InitTaskDomainServiceImpl implements IInitTaskDomainService {
    /**
     * 批次格式化字符串
     */
    private static final String THREE_DIGIT_FORMAT = "%03d";
    /**
     * Pads the per-day batch counter to four digits, so a counter of 7 becomes "0007".
     */
    private static final String FOUR_DIGIT_FORMAT = "%04d";

    private static final Log LOG = LogFactory.getLog(InitTaskDomainServiceImpl.class);

    private final IInitTaskEntityService iInitTaskEntityService =
        ServiceFactory.getService(IInitTaskEntityService.class);

    private final ITaskExecInfoDetailService taskExecInfoDetailEntityService =
        ServiceFactory.getService(ITaskExecInfoDetailService.class);

    /**
     * Fields loaded by checkTaskLeaderAndProcessPerson, enough to read both user collections
     * without loading whole tasks.
     */
    private static final String CHECK_TASK_LEADER_OR_PROCESSPERSON_PROP =
        String.join(",", "id", "number", "taskleader", "taskprocessperson");

    /**
     * Fields loaded by adjustInitTaskLeaderOrProcessPerson; the save afterwards writes back the
     * changed user collection and modifier.
     */
    private static final String ADJUST_TASK_LEADER_OR_PROCESSPERSON_PROP =
        String.join(",", "taskprocessperson", "taskleader", "id", "name", "modifier", "modifytime");

    @Override
    public DynamicObject getTask(long id) {
        // Queries by primary key and returns the first match, or null when no task has this id.
        DynamicObject[] dys = iInitTaskEntityService.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", id)});
        if (ObjectUtils.isEmpty(dys)) {
            return null;
        }
        return dys[0];
    }

    @Override
    public DynamicObject[] getTasks(Set<Long> idSet) {
        return iInitTaskEntityService.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", idSet)});
    }

    @Override
    public void save(DynamicObject task) {
        iInitTaskEntityService.save(task);
    }

    @Override
    public void save(DynamicObject[] tasks) {
        iInitTaskEntityService.save(tasks);
    }

    @Override
    public DynamicObject[] getTasks(String selectField, QFilter[] filters) {
        return iInitTaskEntityService.query(selectField, filters);
    }

    /**
     * 校验当前登陆用户是否为所选任务的负责人或处理人
     *
     * @param selectRowIds 选择的记录id
     * @param operation 操作
     * @return 校验不通过的任务列表
     */
    @Override
    public List<DynamicObject> checkTaskLeaderAndProcessPerson(List<Long> selectRowIds, String operation) {
        // A super user skips the check entirely, and the empty result means every selected task
        // passes.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (superUser) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        DynamicObject[] tasks = getTasks(CHECK_TASK_LEADER_OR_PROCESSPERSON_PROP,
                new QFilter[] {new QFilter("id", "in", selectRowIds)});
        // The filter keeps the tasks that fail, so the returned list holds only tasks the current
        // user may not change.
        List<DynamicObject> checkFailTasks = Arrays.stream(tasks).filter(task -> {
            DynamicObjectCollection taskLeaders = task.getDynamicObjectCollection("taskleader");
            // Grouping by user id is used purely as a membership lookup; a user listed twice
            // simply maps to a two-element list.
            Map<Long, List<DynamicObject>> taskLeaderMap = taskLeaders.stream()
                .collect(Collectors.groupingBy(leaderEntity -> leaderEntity.getLong("fbasedataid_id")));
            // 设置任务负责人时
            if ("settaskleader".equals(operation)) {
                // When setting leaders, only leadership counts: the task fails if the current user
                // is not among its leaders.
                return CollectionUtils
                    .isEmpty(taskLeaderMap.get(currUserId));
            }
            // For any other operation the task fails only when the user is neither a leader nor a
            // process person.
            DynamicObjectCollection taskProcessPersons =
                task.getDynamicObjectCollection("taskprocessperson");
            Map<Long, List<DynamicObject>> taskProcessPersonMap = taskProcessPersons.stream()
                .collect(Collectors.groupingBy(processPersonEntity -> processPersonEntity.getLong("fbasedataid_id")));
            // 设置任务处理人时，判断当前用户是否为任务的负责人或处理人，只要满足其中一个条件则校验通过
            return CollectionUtils
                    .isEmpty(taskLeaderMap.get(currUserId))
                    && CollectionUtils
                    .isEmpty(taskProcessPersonMap.get(currUserId));
        }).collect(Collectors.toList());
        return checkFailTasks;
    }

    @Override
    public void adjustInitTaskLeaderOrProcessPerson(DynamicObject mainEntity) {
        List<DynamicObject> taskDyList = Lists.newArrayListWithCapacity(HRDMConstants.LIST_SIZE);
        String taskIdStr = mainEntity.getString("taskids");
        // The task ids arrive as a JSON array string, for example "[101,102]", and are parsed into
        // longs before querying.
        List<Long> taskIds = SerializationUtils.fromJsonStringToList(taskIdStr, Long.class);
        String operate = mainEntity.getString("operate");
        String updateMode = mainEntity.getString("updatemode");
        DynamicObject[] taskDys = this.getTasks(ADJUST_TASK_LEADER_OR_PROCESSPERSON_PROP,
                new QFilter[] {new QFilter("id", "in", taskIds)});
        // 获取要添加的任务处理人/任务负责人
        String fieldKey = "taskprocessperson";
        // Defaults to the process-person collection; the leader collection is used only when
        // operate equals settaskleader.
        DynamicObjectCollection toAddCollection = mainEntity.getDynamicObjectCollection("taskprocessperson");
        if (StringUtils.equals(operate, "settaskleader")) {
            fieldKey = "taskleader";
            toAddCollection = mainEntity.getDynamicObjectCollection("taskleader");
        }
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject taskDy : taskDys) {
            // 根据是设置任务负责人还是设置任务处理人取对应的负责人/处理人
            DynamicObjectCollection entityDyCollection = taskDy.getDynamicObjectCollection(fieldKey);
            // 添加模式为替换，先清空
            if (StringUtils.equals(updateMode, "2")) {
                // Update mode "2" empties the task's collection first, so the result is exactly
                // the selected users; any other mode appends to the existing entries.
                entityDyCollection.clear();
            }
            // Built after the optional clear, so in replace mode it is empty and every selected
            // user is added. In append mode, users already on the task are skipped.
            Map<Object, List<DynamicObject>> targetBaseDataIdMap = entityDyCollection.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getLong("fbasedataid_id")));
            for (DynamicObject userDy : toAddCollection) {
                // 如果目标任务中已经存在要添加的用户，则跳过该用户
                if (CollectionUtils.isEmpty(targetBaseDataIdMap.get(userDy.getLong("fbasedataid_id")))) {
                    DynamicObject toAddEntityDy = entityDyCollection.addNew();
                    toAddEntityDy.set("fbasedataid", userDy.get("fbasedataid"));
                }
            }
            taskDy.set("modifier", currentUserId);
            taskDyList.add(taskDy);
        }
        // All adjusted tasks are saved together in one call.
        this.save(taskDyList.toArray(new DynamicObject[0]));
    }

    @Override
    public void onceClickMigrateTask(DynamicObjectCollection dys) {
        // id池
        LinkedList<Long> ids = Arrays.stream(DB.genGlobalLongIds(dys.size() * 5)).boxed()
            .collect(Collectors.toCollection(LinkedList::new));
        // 初始化任务
        Map<Long, DynamicObject> initTaskMap = this.batchCreateInitTask(dys, ids);
        // 初始任务执行明细
        List<DynamicObject> taskExecInfoDetailList = Lists.newArrayListWithExpectedSize(dys.size() * 3);
        // Runs as a second pass so every task in the batch already exists when front tasks are
        // resolved.
        initTaskMap.values().forEach(initTask -> {
            // 前置任务赋值
            DynamicObject implItem =
                initTask.getDynamicObject("implitemrel");
            DynamicObjectCollection frontImplEntryEntity =
                implItem.getDynamicObjectCollection("mulfrontimpl");
            DynamicObjectCollection preTaskDy = initTask.getDynamicObjectCollection(
                "pretask");
            // Front implementation items that have no task in this batch are ignored rather than
            // failing.
            frontImplEntryEntity.stream()
                .filter(frontImplEntry -> initTaskMap.get(
                    frontImplEntry.getLong("fbasedataid_id")) != null)
                .forEach(frontImplEntry -> {
                    DynamicObject frontTaskDy = preTaskDy.addNew();
                    frontTaskDy.set("fbasedataid",
                        initTaskMap.get(
                            frontImplEntry.getLong("fbasedataid_id")));
                });
            // Details must be built after pretask is filled, because structInitTaskExecInfoDetail
            // copies pretask into each detail's preinittask.
            taskExecInfoDetailList.addAll(this.structInitTaskExecInfoDetail(initTask, ids));
        });

        // Tasks and details are saved in one transaction. On an exception the error is logged, the
        // transaction rolled back and the exception rethrown, so no task is started.
        try (TXHandle tx = TX.required()) {
            try {
                this.save(initTaskMap.values().toArray(new DynamicObject[0]));
                if (CollectionUtils.isNotEmpty(taskExecInfoDetailList)) {
                    this.taskExecInfoDetailEntityService
                        .save(taskExecInfoDetailList.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                LOG.error("save migrate task fail.", ex);
                tx.markRollback();
                throw ex;
            }
        }

        // For each task of type "1", keeps its operation "A" detail, the first step, keyed by task
        // id; the merge function keeps the first detail on a duplicate key.
        Map<Long, DynamicObject> taskExecInfoDetailMap = taskExecInfoDetailList.stream()
            .filter(dy -> HRStringUtils.equals(
                dy.getDynamicObject("inittask")
                    .getString("tasktype"),
                "1"))
            .filter(dy -> "A".equals(dy.getString("operation")))
            .collect(Collectors.toMap(dy -> dy.getLong("inittask.id"), dy -> dy, (dy1, dy2) -> dy1));
        // Only tasks of type "1" are handed on to be started.
        List<DynamicObject> autoTaskList = initTaskMap.values().stream()
            .filter(task -> HRStringUtils.equals(task.getString("tasktype"),
                "1")).collect(Collectors.toList());
        doMigrate(autoTaskList, taskExecInfoDetailMap);
    }

    /**
     * Marks tasks whose implementation item has migrate type "B" as status "B", and sets their "A"
     * detail to exec status "1" with a begin date. It saves these changes, then submits one
     * DiTaskHandle per started task to the shared thread pool.
     */
    private void doMigrate(List<DynamicObject> tasks, Map<Long, DynamicObject> taskExecInfoDetailMap) {
        List<Long> taskIds = tasks.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        LOG.info("begin batchStartTasks,taskIds:{}", taskIds);

        List<DynamicObject> startedTasks = Lists.newArrayListWithExpectedSize(tasks.size());
        Date now = new Date();
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            String migrateType = implItem.getString("migratetype");
            // Tasks with any other migrate type are neither changed nor started here.
            if ("B".equals(migrateType)) {
                // 通用作业开始
                task.set("modifytime", now);
                task.set("modifier", currentUserId);
                task.set("taskstatus", "B");
                startedTasks.add(task);

                // Relies on the detail map holding an entry for every task passed in; both are
                // built from the same type "1" tasks.
                DynamicObject taskExecInfoDetailDy = taskExecInfoDetailMap.get(taskId);
                taskExecInfoDetailDy.set("execstatus",
                    "1");
                taskExecInfoDetailDy.set("begindate", now);
                // Clears any end date so the detail reads as running from begindate.
                taskExecInfoDetailDy.set("enddate", null);
            }
        }
        // 保存
        try (TXHandle tx = TX.required()) {
            // The status changes are committed before any asynchronous work is submitted, so
            // handlers start from saved state; failures are logged, rolled back and rethrown.
            try {
                this.save(startedTasks.toArray(new DynamicObject[0]));
                // Saves every detail in the map, including those of tasks that were not started
                // and so were left unchanged.
                this.taskExecInfoDetailEntityService
                    .save(taskExecInfoDetailMap.values().toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                LOG.error("save migrate task fail.", ex);
                tx.markRollback();
                throw ex;
            }
        }

        // 开启异步进行数据迁移
        for (DynamicObject task : startedTasks) {
            long taskId = task.getLong("id");
            DynamicObject taskExecInfoDetailDy = taskExecInfoDetailMap.get(taskId);
            DynamicObject implItem = task.getDynamicObject("implitemrel");
            // The middle table configuration id is passed to MidTableHandleInfo as the middle
            // table number.
            String midTableNumber = implItem.getString("middletableconf.id");
            ThreadExecutorService threadExecutorService =
                ThreadPoolFactory.getInstance().getThreadExecutorService();
            // Each task runs in its own pool job named "hdtc.hrdm.init.commonhandle". The current
            // RequestContext and OperationContext are passed along so the handler runs for the
            // same user, and the lambda captures this task and its detail.
            threadExecutorService.execute(() -> new DiTaskHandle(
                new MidTableHandleInfo(task.getLong("id"), midTableNumber), task,
                taskExecInfoDetailDy).handle(), "hdtc.hrdm.init.commonhandle",
                RequestContext.get(), OperationContext.get());
        }
    }

    @Override
    public void saveExecutionNumber(String diNumber, DynamicObject task) {
        // Stores the given number with the "schema$$" prefix, so "X" is saved as "schema$$X", and
        // stamps the modification fields.
        task.set("diresultnumber", "schema$$" + diNumber);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        this.iInitTaskEntityService.save(task);
    }

    /**
     * 批量创建初始化任务
     *
     * @param dys 外部动态对象
     * @param ids id池
     * @return Map<实施项id, 创建好的初始化任务实体 DynamicObject>
     */
    private Map<Long, DynamicObject> batchCreateInitTask(DynamicObjectCollection dys,
        LinkedList<Long> ids) {
        // Falls back to a freshly generated pool of one id per row when the given pool is empty or
        // too short.
        if (CollectionUtils.isEmpty(ids) || ids.size() < dys.size()) {
            ids = Arrays.stream(DB.genGlobalLongIds(dys.size())).boxed()
                .collect(Collectors.toCollection(LinkedList::new));
        }
        // One batch number is computed per call and shared by every task created from these rows.
        String taskBatchNumber = this.getTaskBatchNumber();
        Map<Long, DynamicObject> initTaskMap = Maps.newHashMap();
        long currUserId = RequestContext.get().getCurrUserId();

        for (DynamicObject row : dys) {
            DynamicObject implItem = row.getDynamicObject("implitemrel");
            DynamicObjectCollection taskLeader =
                row.getDynamicObjectCollection("taskleader");
            DynamicObjectCollection taskProcessPerson =
                row.getDynamicObjectCollection("taskprocessperson");

            DynamicObject initTask =
                new DynamicObject(EntityMetadataCache.getDataEntityType("hrdm_inittask"));
            // pop takes ids from the head of the pool, consuming it before the detail builders
            // draw from the same list.
            initTask.set("id", ids.pop());
            initTask.set("name", row.getLocaleString("name"));
            initTask.set("number", row.getString("number"));
            initTask.set("taskbatchnumber", taskBatchNumber);
            // The source row's leader and process-person collections are assigned to the new task
            // as they are.
            initTask.set("taskleader", taskLeader);
            initTask.set("taskprocessperson", taskProcessPerson);
            initTask.set("implitemrel", implItem);
            initTask.set("tasktype",
                row.getString("tasktype"));
            initTask.set("taskstatus", "A");
            initTask.set("status", "C");
            initTask.set("enable", "1");
            initTask.set("creator", currUserId);
            initTask.set("createtime", new Date());
            // A new task starts with no modifier or modification time, only creator and creation
            // time.
            initTask.set("modifier", null);
            initTask.set("modifytime", null);

            // A later row with the same implementation item replaces the earlier task in the map,
            // so only one task per item is saved.
            initTaskMap.put(implItem.getLong("id"), initTask);
        }

        return initTaskMap;
    }

    /**
     * 获取任务批次号
     *
     * @return yyyyMMdd_%04d
     */
    protected String getTaskBatchNumber() {
        // 获取当前日期格式化字符串
        String dateStr = new SimpleDateFormat("yyyy-MM-dd")
            .format(new Date()).trim().replace("-", "");
        // The lock is scoped to the day, so concurrent callers on the same day count existing
        // batches one at a time.
        String lockKey = "LOCK_HRDM_TASK_BATCH_" + dateStr;

        String taskBatchNumber;
        // try-with-resources releases the distributed lock even when the query throws.
        try (DLock dLock = DLock.create(lockKey)) {
            dLock.lock();
            // 查询当天已有的任务批次号
            DynamicObject[] taskBatchNumberArr = this.getTasks("taskbatchnumber", new QFilter("taskbatchnumber", "like", dateStr + "%").toArray());
            // 根据根据<任务批次号, 任务对象>分组
            Map<String, List<DynamicObject>> taskGroupMap =
                Arrays.stream(taskBatchNumberArr).collect(
                    Collectors.groupingBy(task -> task.getString("taskbatchnumber")));
            // The new batch number is the date plus the count of distinct batch numbers already
            // found for that prefix, plus one. For example, two existing batches today give
            // dateStr followed by "_0003".
            taskBatchNumber = new StringBuilder(dateStr).append("_")
                .append(String.format(Locale.ROOT, FOUR_DIGIT_FORMAT, taskGroupMap.size() + 1))
                .toString();
        }
        return taskBatchNumber;
    }

    /**
     * 构建初始任务明细
     *
     * @param initTask 初始任务动态对象
     * @param ids id池
     * @return List<DynamicObject> 初始任务明细动态对象列表
     */
    private List<DynamicObject> structInitTaskExecInfoDetail(DynamicObject initTask,
        LinkedList<Long> ids) {
        // Every task gets four details, one per operation "A" to "D", with index running 1 to 4 in
        // that order.
        List<String> execDetailOperations = Lists.newArrayList("A", "B", "C", "D");
        String taskType = initTask.getString("tasktype");
        boolean autoTask = StringUtils.equals(taskType, "1");
        // 向map中插入前一个节点，后续取数直接调用前一个节点
        Map<Integer, DynamicObject> detailMap = Maps.newHashMapWithExpectedSize(3);
        DynamicObjectCollection preTaskMulDys =
            initTask.getDynamicObjectCollection("pretask");
        // Front tasks are read from pretask, so onceClickMigrateTask must fill pretask before
        // calling here.
        List<DynamicObject> preTaskDys = preTaskMulDys.stream()
            .map(preTask -> preTask.getDynamicObject("fbasedataid"))
            .collect(Collectors.toList());
        List<DynamicObject> details = Lists.newArrayListWithCapacity(execDetailOperations.size());
        for (int index = 0; index < execDetailOperations.size(); index++) {
            DynamicObject detail =
                new DynamicObject(EntityMetadataCache.getDataEntityType("hrdm_taskexecinfodetail"));
            String operation = execDetailOperations.get(index);
            // Each detail consumes one pooled id and uses it as both its id and its number.
            long id = ids.pop();
            detail.set("id", id);
            detail.set("number", id);
            detail.set("operation", operation);
            detail.set("execstatus", "0");
            detail.set("index", index + 1);
            detail.set("inittask", initTask);
            detail.set("exectype", "1");
            // 插入前置任务
            for (DynamicObject preTaskDy : preTaskDys) {
                // 保存前置初始化任务
                DynamicObjectCollection preInitTaskMulDy =
                    detail.getDynamicObjectCollection("preinittask");
                // Every detail gets its own entry per front task, so all four details carry the
                // same front-task list.
                DynamicObject preInitTaskEntity = preInitTaskMulDy.addNew();
                preInitTaskEntity.set("fbasedataid", preTaskDy);
            }
            // A at index 0 has no predecessor, B links to A and C links to B. D at index 3 looks
            // up index 1, so it links to B and skips C.
            DynamicObject preTaskInfoDetail =
                "D".equals(operation) ? detailMap.get(index - 2) : detailMap.get(index - 1);
            // 如果是自动任务，前置任务明细不为空则给前置任务详情赋值
            if (autoTask && preTaskInfoDetail != null) {
                // Only tasks of type "1" get the detail chain; other tasks keep their details
                // unlinked.
                detail.set("pretaskexecinfodetail", preTaskInfoDetail);
            }
            detailMap.put(index, detail);
            details.add(detail);
        }
        return details;
    }

    /**
     * 更新数据异常抛错，则设置任务状态、任务执行明细为失败，并添加异常信息
     *
     * @param task 初始任务实体
     * @param taskExecInfoDetail 任务执行明细
     * @param failMsg 异常信息
     */
    @Override
    public void execFail(DynamicObject task, DynamicObject taskExecInfoDetail, String failMsg) {
        LOG.info("execFail task:{}, taskExecInfoDetail:{}, failMsg:{}", task.getLong("id"),
            taskExecInfoDetail.getLong("id"), failMsg);
        // The task and its detail are saved together: the task gets status "D", and the detail
        // gets exec status "3", an end date and the message. Any exception is logged and rolled
        // back, not rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                long currentUserId = RequestContext.get().getCurrUserId();
                Date now = new Date();

                task.set("taskstatus", "D");
                task.set("modifytime", now);
                task.set("modifier", currentUserId);
                this.save(new DynamicObject[] {task});

                taskExecInfoDetail.set("execstatus",
                    "3");
                taskExecInfoDetail.set("enddate", now);
                // The failure message is written through setBigText into the errormsg field.
                HrdmDynamicObjectUtils.setBigText(taskExecInfoDetail, "errormsg", failMsg);
                this.taskExecInfoDetailEntityService
                    .save(new DynamicObject[] {taskExecInfoDetail});
            } catch (Exception ex) {
                LOG.error("execFail throws Exception.", ex);
                tx.markRollback();
            }
        }
    }

    @Override
    public void markFinish(DynamicObject[] tasks) {
        // The check throws on the first task of type "1" before the save below, so an array
        // containing such a task saves nothing.
        for (DynamicObject task : tasks) {
            String taskType = task.getString("tasktype");
            if (StringUtils.equals(taskType, "1")) {
                throw new KDHrdmException(ResManager.loadKDString(
                    "仅已完成“同步数据”的手工任务可标记完成。",
                    "InitTaskDomainServiceImpl_0", "hdtc-hrdm-business"));
            }
            task.set("taskstatus", "C");
            task.set("taskendtime", new Date());
            task.set("modifier", RequestContext.get().getCurrUserId());
            task.set("modifytime", new Date());
        }
        // All tasks are saved in one call before dependent tasks are awakened, so validation sees
        // the finished state.
        this.save(tasks);
        // 标记任务完成，唤醒岗位任务数据校验
        this.awakePosTaskInitValidateData(Lists.newArrayList(tasks));
    }

    /**
     * 任务标记完成后，唤醒同批次中以其为前置任务的进行中任务的数据校验
     *
     * @param initTasks 初始任务列表
     */
    @Override
    public void awakePosTaskInitValidateData(List<DynamicObject> initTasks) {
        // A null or empty list does nothing.
        if (CollectionUtils.isNotEmpty(initTasks)) {
            // 根据任务批次进行分组
            Map<String, List<Long>> batchNumberTaskIdMap = initTasks.stream().collect(Collectors.groupingBy(
                    task -> task.getString("taskbatchnumber"),
                    Collectors.mapping(initTask -> initTask.getLong("id"), Collectors.toList())));
            // 取当前批次的所有初始任务
            LOG.info("awakePosTaskInitValidateData batchNumberTaskIdMap:{}", batchNumberTaskIdMap);
            // A single query loads every task in all batches touched by the finished tasks.
            DynamicObject[] tasks = this.getTasks("id,name,number,implitemrel,pretask,taskstatus,taskbatchnumber,taskendtime,modifytime,modifier,diresultnumber,tasktype",
                    new QFilter[] {new QFilter("taskbatchnumber", "in", batchNumberTaskIdMap.keySet())});
            Map<String, List<DynamicObject>> batchTaskMap = Arrays.stream(tasks).collect(Collectors.groupingBy(task -> task.getString("taskbatchnumber")));
            for (DynamicObject initTask : initTasks) {
                List<DynamicObject> batchTasks =
                    batchTaskMap.getOrDefault(initTask.getString("taskbatchnumber"),
                            Collections.emptyList());
                // Candidates are tasks in the same batch with status "B" that have at least one
                // front task.
                List<DynamicObject> toAwakeTaskList = batchTasks.stream()
                        // 仅需要挑选包含前置任务的岗位任务唤醒
                        .filter(task -> CollectionUtils.isNotEmpty(task.getDynamicObjectCollection("pretask")))
                        .filter(task -> HRStringUtils.equals(task.getString("taskstatus"), "B"))
                        .collect(Collectors.toList());
                // 判断岗位任务的前置任务是否包含当前初始任务，包含则唤醒数据校验
                toAwakeTaskList.forEach(task -> {
                    DynamicObjectCollection preTasks = task.getDynamicObjectCollection("pretask");
                    // Counts how many front-task entries point at the finished task's id.
                    long count = preTasks.stream()
                            .filter(pre -> pre.getLong("fbasedataid_id") == initTask.getLong("id")).count();
                    if (count > 0) {
                        // A candidate is awakened once per finished task it lists, so two finished
                        // front tasks in one call trigger two validations.
                        new AwakeInitValidate().awakeInitValidateData(task);
                    }
                });
            }
        }
    }

    @Override
    public DynamicObject[] getTasksByNumbers(List<String> taskNumberList) {
        // Loads only the number field, enough for callers that check which numbers already exist.
        return this.iInitTaskEntityService.query("number", new QFilter("number", "in", taskNumberList).toArray());
    }

    @Override
    public DynamicObject getTaskByNumber(String number) {
        // A null or empty number returns null without querying.
        if (HRStringUtils.isEmpty(number)) {
            return null;
        }
        DynamicObject[] dys = iInitTaskEntityService.loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", number)});
        if (ObjectUtils.isEmpty(dys)) {
            return null;
        }
        return dys[0];
    }

}
