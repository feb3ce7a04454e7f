/*
 * Turns one parent initialization task into saved, retried child tasks by paging through the
 * task's intermediate (mid) table. run() takes a distributed lock on the parent id, then
 * preCalculateHandle() must run before distributeTask(), because it fills treeModelResultMap,
 * maxLayer and executeBatchCountMap. Depending on importHisVersion, rows are read either in
 * coarsened pages ordered by key, or layer by layer from the initlayer values written back by
 * treeModelHandle. Every read batch goes through distributePage, which cuts it into
 * taskInfo.getPageSize() chunks for DistributeExecTaskService. All the state is instance fields,
 * so one instance serves a single run.
 */
package kd.hdtc.hrdm.business.service.distribute;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.LogUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.factory.BaseConfigServiceHelper;
import kd.hdtc.hrdm.business.service.handle.BizDataHandleHelper;
import kd.hdtc.hrdm.business.service.handle.treeModel.TreeLayerCalculator;
import kd.hdtc.hrdm.business.service.handle.treeModel.TreeNode;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 初始化任务自动生成子任务 <BR>
 */
public class AutoGenerateExecTask implements Runnable {

    private static Log LOG = LogFactory.getLog(AutoGenerateExecTask.class);

    /** 初始化任务生成子任务分布式锁前缀 */
    private String DLOCK_EXECTASK_DISTRIBUTE = "hrdm_exectask/distribute/";

    /** 父任务 */
    private DynamicObject execTask;

    /** 父任务反序列化任务信息 */
    private TaskInfo taskInfo;

    /** 根据父任务及对应中间表的唯一键组合 */
    private String businessKeyQuery;

    /** 中间表数据每次查询数量 */
    private Integer normalPageSize = 50000;

    /** 粗化的中间表数据每页数量 */
    private Integer coarseningPageSize;

    /** 是否是粗化的最后一页 */
    private boolean lastCoarseningPage = false;

    /** 树模型结果 */
    private Map<Boolean, Map<String, String>> treeModelResultMap = new HashMap<>();

    /** 任务最大层级 */
    private int maxLayer;

    /** 批次与对应数量的映射关系 */
    private Map<Integer, Long> executeBatchCountMap = Maps.newHashMap();

    /** 是否需要历史成批导入 */
    private final CurrAndHisEntity currAndHisEntity ;

    //基础配置服务
    private IInitBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);
    //子任务服务
    private IInitExecTaskDomainService execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);
    //初始化任务服务
    private IInitTaskDomainService initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);
    //任务执行信息服务
    private ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService = ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);
    //中间表服务接口
    private IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    /**
     * Parses the parent's TaskInfo and loads its CurrAndHisEntity config. It then sets
     * normalPageSize to half the global page size, so a global value of 10000 gives 5000. If that
     * value is missing or not a number, the error is only logged and the default of 50000 stays.
     */
    public AutoGenerateExecTask(DynamicObject execTask) {
        this.execTask = execTask;
        this.taskInfo = execTaskDomainService.parseTaskInfo(execTask);
        currAndHisEntity = baseConfigDomainService.getCurrAndHisEntity(taskInfo.getEntityNumber());
        try{
            Integer globalPageSize = Integer.parseInt(BaseConfigServiceHelper.get("global.default.pagesize"));
            //获取全局参数的pageSize取一半。
            this.normalPageSize = globalPageSize / 2;
        }catch (Exception ex){
            //获取全局参数的pageSize失败,不影响后续执行
            LOG.error("read global page size fail" ,ex);
        }
    }

    /**
     * 任务分发方法，分发逻辑需要根据 importHisVersion 字段，
     * 用于标识当前自建实体是否需要依次，或异步导入
     */
    public void distributeTask() {
        // 已存在子任务则不再重复生成
        if (checkDone()) {
            // A second run for a parent that already has children stops here, so children are
            // never generated twice.
            return;
        }

        //所有任务链表
        List<DynamicObject> taskList = new ArrayList<>();
        //命中连接分发任务返回的最后一个任务
        List<DynamicObject> actualPageList = Lists.newArrayList();
        // One service instance serves every branch below, so chunks from successive pages and
        // layers are handed to the same distributor together with the shared taskList and
        // actualPageList.
        DistributeExecTaskService distributeExecTaskService = new DistributeExecTaskService(execTask);
        // The tree-model checks below only see a TRUE key if preCalculateHandle filled
        // treeModelResultMap. If it returned early for a non-business operation, the map is still
        // empty and the general paging path runs.
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "0")) {
            //依次导入实体
            if (treeModelResultMap.containsKey(Boolean.TRUE)) {
                //分发自关联任务
                treeModelDistributeTask(taskList, actualPageList, distributeExecTaskService, null, 0);
            } else {
                //分发普通任务
                generalDistributeTask(taskList, actualPageList, distributeExecTaskService, execTask.getLong("count"), null, 0);
            }
        } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "1")) {
            //异步导入实体
            generalDistributeTask(taskList, actualPageList, distributeExecTaskService, execTask.getLong("count"), null, 0);
        } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
            //成批差异导入
            if (currAndHisEntity != null && currAndHisEntity.getHisVersionInBatches()) {
                //按执行批次分发
                QFilter executeBatchQfilter = null;
                // The map holds key 1 only after calculateExecuteBatch has run. Without batch 1,
                // the filter stays null and one tree pass covers all rows, tagged as batch 2.
                if (executeBatchCountMap.containsKey(1)) {
                    // 先迭代树状数据,分发任务
                    executeBatchQfilter = new QFilter("executebatch", "=", 1);
                    // Batch 1 rows are distributed first, layer by layer. The filter is then
                    // flipped to every other batch for the second tree pass.
                    treeModelDistributeTask(taskList, actualPageList, distributeExecTaskService, executeBatchQfilter, 1);
                    executeBatchQfilter = new QFilter("executebatch", "!=", 1);
                }
                //历史及当前版本按照本身顺序导入
                treeModelDistributeTask(taskList, actualPageList, distributeExecTaskService, executeBatchQfilter, 2);
            } else {
                //成批导入
                executeBatchCountMap.forEach((curExecuteBatch, curExcuteBatchCount) -> {
                    // Each batch is filtered on its own executebatch value, and the map's count
                    // for that batch sizes the paging in generalDistributeTask.
                    QFilter executeBatchQfilter1;
                    //对应批次
                    executeBatchQfilter1 = new QFilter("executebatch", "=", curExecuteBatch);
                    // Only batch 1 can use the tree path, because treeModelHandle computed
                    // initlayer only for rows with executebatch = 1 in this mode.
                    if (curExecuteBatch == 1 && treeModelResultMap.containsKey(Boolean.TRUE)) {
                        //第一批次按树模型分发
                        treeModelDistributeTask(taskList, actualPageList, distributeExecTaskService, executeBatchQfilter1, 1);
                    } else {
                        //分发普通任务
                        generalDistributeTask(taskList, actualPageList, distributeExecTaskService, curExcuteBatchCount, executeBatchQfilter1, curExecuteBatch);
                    }
                });
            }
        }
        // An empty list means no mid-table rows matched. The parent is closed with status C at
        // once instead of waiting for children.
        if (CollectionUtils.isEmpty(taskList)) {
            //如果任务列表为空则完成任务，并且修改任务执行详情
            execTask.set("taskstatus", "C");
            execTask.set("taskendtime", new Date());
            execTaskDomainService.save(execTask);
            DynamicObject initTask = initTaskDomainService.getTask(execTask.getLong("batchnumber"));
            // The SYNCBIZ operation maps to detail operation D and every other operation to C. The
            // filter then picks the matching exectype 1 detail row of the owning init task.
            String taskExecDetailOperation = OperateEnum.SYNCBIZ.getOperateType().equals(execTask.getString( "operatetype")) ? "D" : "C";
            QFilter taskQFilter = new QFilter("inittask", "=", initTask.getLong("id")).and("exectype", "=", "1").and("operation", "=", taskExecDetailOperation);
            DynamicObject[] queryResult = taskExecInfoDetailDomainService.query("id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask", taskQFilter.toArray());
            // Only the first matching detail row is finished. If none exists, nothing is updated.
            if (queryResult != null && queryResult.length > 0) {
                //完成初始化任务明细状态
                taskExecInfoDetailDomainService.finish(initTask.getLong("id"), queryResult[0]);
            }
            // When tasktype is "1" and the operation is SYNCBIZ, the init task itself is closed,
            // and its follow-up validation tasks are woken here.
            boolean autoTask = "1".equals(initTask.getString("tasktype"));
            if (autoTask && OperateEnum.SYNCBIZ.getOperateType().equals(execTask.getString("operatetype"))) {
                LOG.info("taskList is empty, skip execTask.awake post tasks.initTaskId:{}", initTask.getLong("id"));
                // 更新 initTask 字段：任务完成时间、任务状态
                initTask.set("taskendtime", new Date());
                initTask.set("taskstatus", "C");
                initTask.set("modifytime", new Date());
                initTask.set("modifier", RequestContext.get().getCurrUserId());
                initTaskDomainService.save(initTask);
                LOG.info("initTask is autoTask. awake post tasks.");
                // 唤醒变更校验后续逻辑
                initTaskDomainService.awakePosTaskInitValidateData(Lists.newArrayList(initTask));
                // Returning skips the save and retry below, which would otherwise get an empty
                // array.
                return;
            }
        }
        //保存子任务,执行
        execTaskDomainService.save(taskList.toArray(new DynamicObject[0]));
        execTaskDomainService.retry(taskList, false);
    }

    /**
     * 普通对应中间表数据创建子任务
     * @param taskList 任务链表任务链表
     * @param actualPageList 命中连接分发任务成功返回的最后一个任务
     * @param distributeExecTaskService 生成子任务服务
     * @param count 中间表查询数据对应数量
     * @param executeBatchQfilter 批次范围框下条件
     * @param executeBatch 异步批次Id
     */
    private void generalDistributeTask(List<DynamicObject> taskList, List<DynamicObject> actualPageList,
                                       DistributeExecTaskService distributeExecTaskService, long count, QFilter executeBatchQfilter, int executeBatch) {
        //粗化分批数量
        initCoarseningPageSize();
        // This gives the number of coarse pages. For example, a count of 120000 with a coarsening
        // size of 51000 gives ceil(2.35) = 3 pages. A count of 0 gives no pages, so no query runs.
        long pageCount = (int) Math.ceil( (double) count / coarseningPageSize);
        // 生成查询中间表数据排序字段，这里使用主键或者分组字段
        String orderByKeyWnenQueyData = getOrderByKeyWnenQueyData(taskInfo) ;
        // pageIndex is an effectively final copy of index, so the lambda below can capture it.
        for (int index = 0; index < pageCount; index++) {
            int pageIndex = index;
            String msg = String.format(Locale.ROOT, "Page by page retrieval midtable %s data,[pageIndex:%s,CoarseningPageSize:%s]",
                    taskInfo.getMidTableNumber(), pageIndex, coarseningPageSize);
            // The task's own filter is the base, and the batch filter is ANDed on only in batched
            // mode.
            QFilter qFilter = taskInfo.findQFilterObj();
            if (executeBatchQfilter != null) {
                qFilter = qFilter.and(executeBatchQfilter);
            }
            QFilter finalQFilter = qFilter;
            // The paged query is timed and logged under msg. It selects only the business and
            // group-by keys and is ordered by getOrderByKeyWnenQueyData, so consecutive page
            // indexes return disjoint, stable slices.
            DynamicObject[] dys = LogUtils.printTimeCostLog(msg, () -> midTableDomainService
                    .queryPageCollection(taskInfo.getMidTableNumber(), getBussinessKeyQuery(), finalQFilter.toArray(), orderByKeyWnenQueyData, pageIndex, coarseningPageSize));
            // The flag is true only for the final coarse page. distributePage uses it to mark the
            // very last chunk of this pass.
            lastCoarseningPage = pageIndex == pageCount - 1;
            // Layer 0 and isTreeModel false mean no trailing appendTask call for general paging.
            distributePage(taskList, actualPageList, distributeExecTaskService, dys, 0, false, executeBatch);
        }
    }

    /**
     * 生成查询中间表数据排序字段，这里使用主键或者分组字段
     * @param taskInfo
     * @return
     */
    protected String getOrderByKeyWnenQueyData(TaskInfo taskInfo) {
        // The group-by key wins, and its pipes become commas: "org|dept" orders by "org,dept,id".
        // Ordering by the grouping keeps rows of one group next to each other across page
        // boundaries, and the id keeps rows with equal keys in one order.
        if(StringUtils.isNotEmpty(taskInfo.getGroupByKey())){
            return taskInfo.getGroupByKey().replaceAll("\\|",",") + ",id";
        }
        String bussinessKey = taskInfo.getBussinessKey();
        if(StringUtils.isNotEmpty(bussinessKey)){
            // With no group-by key, the columns come from ImportTempHelper's business-key set for
            // the entity, joined with commas and followed by the id.
            return Joiner.on(",").join(Sets.union(ImportTempHelper.getBusinessKeySet(taskInfo.getEntityNumber() , bussinessKey), Sets.newHashSet("id")));
        }
        // If neither key is configured, the primary key id orders the pages.
        return "id";
    }


    /**
     * 自关联关系，自建实体数据创建子任务
     * @param taskList 任务链表
     * @param actualPageList 命中连接分发任务成功返回的最后一个任务
     * @param distributeExecTaskService 生成子任务服务
     * @param executeBatchQfilter 批次范围框下条件
     * @param currExecuteBatch 异步批次Id
     */
    private void treeModelDistributeTask(List<DynamicObject> taskList, List<DynamicObject> actualPageList,
                                         DistributeExecTaskService distributeExecTaskService, QFilter executeBatchQfilter, int currExecuteBatch) {
        DynamicObject[] dys;
        // Layers are read from 1 up to maxLayer, so parents are distributed before their children.
        // If maxLayer is still 0 because treeModelHandle never ran or found no rows, nothing is
        // distributed.
        for (int i = 1; i <= maxLayer; i++) {
            QFilter layerQFilter = new QFilter("initlayer", "=", i);
            if (executeBatchQfilter != null) {
                layerQFilter = layerQFilter.and(executeBatchQfilter);
            }
            // Each layer is read whole, without paging, and only the business and group-by key
            // columns are selected.
            dys = midTableDomainService.queryData(taskInfo.getMidTableNumber(), taskInfo.findQFilterObj().and(layerQFilter).toArray(), getBussinessKeyQuery());
            LOG.info("TreeModel curent is {} layer , and the data count is:{}", i, dys.length);
            // Only the deepest layer counts as the last page, so only its final chunk gets the
            // closing flag.
            lastCoarseningPage = maxLayer == i;
            // The layer number goes to the service, and isTreeModel true triggers the appendTask
            // step at the end of distributePage.
            distributePage(taskList, actualPageList, distributeExecTaskService, dys, i, true, currExecuteBatch);
        }
    }

    /**
     * 生成对应子任务方法
     * @param taskList 任务链表任务链表
     * @param actualPageList 命中连接分发任务成功返回的最后一个任务
     * @param distributeExecTaskService 生成子任务服务
     * @param dys 对应中间表数据
     * @param layer 属于树模型中的哪一层,如果不是树模型传0
     * @param isTreeModel 是不是树模型
     * @param executeBatch 异步批次Id
     */
    private void distributePage(List<DynamicObject> taskList, List<DynamicObject> actualPageList,
                                DistributeExecTaskService distributeExecTaskService, DynamicObject[] dys, int layer, boolean isTreeModel, int executeBatch) {
        // An empty or null batch adds nothing and skips the append step.
        if (!HRArrayUtils.isEmpty(dys)) {
            DynamicObject[] subDynamicObjects;
            int index = 0;
            // The batch is copied into slices of at most taskInfo.getPageSize() rows. For example,
            // 7000 rows with a page size of 3000 give slices of 3000, 3000 and 1000.
            while (index < dys.length) {
                Integer remainIndex = dys.length - index;
                Integer subDySize = remainIndex < taskInfo.getPageSize() ? remainIndex : taskInfo.getPageSize();
                subDynamicObjects = new DynamicObject[subDySize];
                System.arraycopy(dys, index, subDynamicObjects, 0, subDynamicObjects.length);
                index += subDySize;
                // The flag is true only for the last slice of the last page or layer. Every
                // earlier slice is passed with false.
                distributeExecTaskService.addOnOrDistributeTask(actualPageList, subDynamicObjects, execTask, taskList,
                        lastCoarseningPage && index == dys.length, layer, executeBatch);
            }
            // In tree mode, whatever the service left in actualPageList after this layer is
            // appended as a task for the same layer and batch.
            if (isTreeModel && CollectionUtils.isNotEmpty(actualPageList)) {
                distributeExecTaskService.appendTask(actualPageList, execTask, taskList, layer, executeBatch);
            }
        }
    }


    /**
     * 判断任务是否已经存在子任务
     * @return boolean
     */
    private boolean checkDone() {
        // Checks by the parent's id whether child tasks already exist. distributeTask stops when
        // they do.
        return execTaskDomainService.isExistSubExecTask(execTask.getLong("id"));
    }

    /**
     * 初始化粗化页面条数
     */
    private void initCoarseningPageSize() {
        //分批数量
        int mayPageCount = (int) Math.ceil((double) normalPageSize / taskInfo.getPageSize());
        // Rounds normalPageSize up to a whole multiple of the child page size, so a coarse page
        // splits into full child chunks. For example, 50000 with a page size of 3000 gives
        // ceil(16.67) = 17 chunks, so 51000.
        coarseningPageSize = mayPageCount * taskInfo.getPageSize();
    }

    /**
     * 获取业务键组合
     * @return
     */
    private String getBussinessKeyQuery() {
        // Built once and cached in businessKeyQuery. An empty result is rebuilt on every call.
        if (HRStringUtils.isEmpty(businessKeyQuery)) {
            List<String> bussinessKeyList = Splitter.on("|").trimResults().omitEmptyStrings().splitToList(taskInfo.getBussinessKey());
            // Pipe-separated business keys such as "number | name" are trimmed, empties are
            // dropped, and the rest are put into a set. Group-by keys are merged into it, so
            // duplicates are selected once.
            Set<String> set = Sets.newHashSet(bussinessKeyList);
            //分组字段不为空，则查询的时候亦需要将分组字段也查询
            if (!HRStringUtils.isEmpty(taskInfo.getGroupByKey())) {
                List<String> groupByKeyList = Splitter.on("|").trimResults().omitEmptyStrings().splitToList(taskInfo.getGroupByKey());
                set.addAll(groupByKeyList);
            }
            // The keys come from a HashSet, so the column order in the select string is not fixed.
            businessKeyQuery = Joiner.on(",").join(set);
        }
        return businessKeyQuery;
    }

    @Override
    public void run() {
        // The outer catch covers failures while creating or closing the lock. The inner catch
        // covers failures in the task work itself.
        try {
            //创建分布式锁
            try (DLock dLock = DLock.createReentrant(DLOCK_EXECTASK_DISTRIBUTE + execTask.getLong("id"))) {
                //获取锁成功方法体才能执行
                if (dLock.tryLock()) {
                    try {
                        // 预先计算任务的树模型化数据
                        preCalculateHandle();
                        // 自动生成子任务任务
                        distributeTask();
                    } catch (Exception e) {
                        // On failure, the parent is ended with status G and the error message, and
                        // the owning init task is suspended with the full stack trace.
                        LOG.error("preCalculateHandle or distributeTask fail, the error is：", e);
                        // 以异常状态结束任务
                        execTaskDomainService.finishExceptionTaskStatus(execTask.getLong("id"), e.getMessage(), "G");
                        // 若执行异常，则更新初始化父任务，挂起状态
                        execTaskDomainService.suspendInitTask(execTask.getLong("id"), ExceptionUtils.getStackTraceString(e));
                    }
                } else {
                    LOG.warn("task is processing, no need process again");
                }
            }
        } catch (Exception ex) {
            LOG.error("AutoGenerateExecTask Error", ex);
        }
    }

    /**
     * 计算树模型化和对历史数据的执行批次，在自动生成子任务前
     */
    private void preCalculateHandle() {
        // Operations outside BIZ_OPERATION_SET leave treeModelResultMap empty and maxLayer at 0.
        OperateEnum operate = OperateEnum.getOperateEnumByOperateType(execTask.getString("operatetype"));
        // 校验是否是需要发起任务的操作，排除一些事务性的校验操作
        if (!HRDMConstants.BIZ_OPERATION_SET.contains(operate)) {
            return;
        }
        // 获取构建的树模型层级结果
        treeModelResultMap = taskInfo.getTreeModelResultMap();
        // 若是异步导入,则跳过
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "1")) {
            // Asynchronous import needs neither layers nor batches, so only the tree result map is
            // loaded.
            return;
        }
        // 依次导入
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "0")) {
            // 不处于树模型的时候，直接跳过,不需要做计算处理
            if (treeModelResultMap.containsKey(Boolean.FALSE)) {
                return;
            }
            // Layers are computed over every row matching the task filter.
            treeModelHandle(taskInfo.findQFilterObj().toArray());
        } else if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {// 成批差异导入
            // 计算成批差异导入各个版本，及对应的树状层次
            calculateBatchAndTreeModel();
        }
    }

    /**
     * 计算成批差异导入各个版本
     */
    private void calculateBatchAndTreeModel() {
        // Builds the execution batches, then computes tree layers for the batch 1 rows and, when
        // history is imported in batches, for the other rows too.
        String midTableNumber = taskInfo.getMidTableNumber();
        String entityNumber = taskInfo.getEntityNumber();
        String bussinessKey = taskInfo.getBussinessKey();
        // 初始化业务数据服务
        BizDataHandleHelper bizDataHandleHelper = new BizDataHandleHelper(midTableNumber, entityNumber, bussinessKey);
        // 需要获取的字段只需要查询出这些字段即可
        String selectField = String.join(",", bizDataHandleHelper.getEntityOnlyKeyStr(), "executebatch", "initlayer", "boid", "hrdmbizid", "bsed");
        // 查询中间表数据
        DynamicObject[] midDys = midTableDomainService.queryData(midTableNumber, taskInfo.findQFilterObj().toArray(), selectField);
        // Base data lookups for the mid rows are prepared by the entity's mid-operation handler
        // and passed on to the business data query.
        Map<String, List<DynamicObject>> baseDataInfoMap = InitMidOpHandleFactory
                .getInitMidOpHandle(entityNumber, bussinessKey, midTableNumber, null, null, 0)
                .getBaseDataInfoMap(midDys);
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityNumber);
        List<QFilter> qFilterList = Lists.newArrayList();
        // For entities with a history model, only current versions are matched, so a mid row
        // counts as existing only if a current version exists.
        if (hisModelEntityConfig != null) {
            // 过滤一下,保证查只查询当前数据
            qFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // 查询已存在的业务数据
        Map<String, DynamicObject> bizDataMap = bizDataHandleHelper.getBizData(midDys, baseDataInfoMap, false, qFilterList);
        // 计算执行批次，任务生成子任务分发时，也需要使用
        calculateExecuteBatch(midTableNumber, bizDataHandleHelper, midDys, bizDataMap);
        // Layers for rows in batch 1 can only be computed after calculateExecuteBatch has saved
        // executebatch values.
        if (treeModelResultMap.containsKey(Boolean.TRUE)) {
            // 获取构建的树模型化，在这一步已经计算并且更新了initlayer层级
            treeModelHandle(taskInfo.findQFilterObj().and(new QFilter("executebatch", "=", 1)).toArray());
        }
        // When history goes in batches, layers are also computed over every row outside batch 1.
        // maxLayer then holds the deeper call's result, because each call keeps the higher value.
        if (currAndHisEntity != null &&   currAndHisEntity.getHisVersionInBatches()) {
            // 如果是按照历史成批，则先处理历史版本的数据，这里排除执行批次为1，并且需要按照树形结构导入的即可
            treeModelHandle(taskInfo.findQFilterObj().and(new QFilter("executebatch", "!=", 1)).toArray());
        }
    }

    /**
     * Groups mid rows by main entity and numbers each group's rows into execution batches ordered
     * by bsed. It also assigns boid and hrdmbizid, saves the rows, and counts the rows in each
     * batch.
     */
    private void calculateExecuteBatch(String midTableNumber, BizDataHandleHelper bizDataHandleHelper, DynamicObject[] midDys,
                                       Map<String, DynamicObject> bizDataMap) {
        // 批量生成id
        long[] ids = ORM.create().genLongIds(midTableNumber, midDys.length);
        Queue<Long> idQueue = new LinkedList<>();
        Arrays.stream(ids).forEach(idQueue::add);
        Map<String, List<DynamicObject>> midTblDataMap = Maps.newHashMap();
        // 按主实体分组中间表数据
        Stream.of(midDys).forEach(dy -> bizDataHandleHelper.distributeMainEntity(dy, midTblDataMap));
        midTblDataMap.forEach((k, v) -> {
            // 真实数据中存在此行
            if (bizDataMap.containsKey(k)) {
                // A group that already exists keeps its business object's boid. Its rows start at
                // batch 2 in ascending bsed order, so three rows get batches 2, 3 and 4.
                long boId = bizDataMap.get(k).getLong("boid");
                AtomicInteger executeBatch = new AtomicInteger(2);
                v.stream().sorted(Comparator.comparing(d -> d.getDate("bsed"))).forEach(dyc -> {
                    dyc.set("executebatch", executeBatch.getAndIncrement());
                    dyc.set("hrdmbizid", idQueue.poll());
                    dyc.set("boid", boId);
                });
            } else {  // 不存在，头一次插入这类数据
                // A new group gets a fresh boid. Its rows are numbered from batch 1, ascending by
                // bsed, or descending when history is imported in batches, so the newest version
                // becomes batch 1.
                long boId = idQueue.poll();
                AtomicInteger executeBatch = new AtomicInteger(1);
                Comparator<DynamicObject> comparing = Comparator.comparing(d -> d.getDate("bsed"));
                if (currAndHisEntity != null && currAndHisEntity.getHisVersionInBatches()) {
                    comparing = comparing.reversed();
                }
                v.sort(comparing);
                for (DynamicObject dyc : v) {
                    // 成批差异第一批是当前版本，所以这里取第一条设置boId值即可
                    if (executeBatch.get() == 1) {
                        dyc.set("hrdmbizid", boId);
                    } else {
                        // 除开当前版本以外的bizId都直接获取队列中，进行自增序列
                        dyc.set("hrdmbizid", idQueue.poll());
                    }
                    dyc.set("executebatch", executeBatch.getAndIncrement());
                    dyc.set("boid", boId);
                }
            }
        });
        // 更新中间表数据
        midTableDomainService.save(midTableNumber, midDys);
        // Counts rows per batch, for example {1=500, 2=120, 3=40}. distributeTask uses these keys
        // and counts for its batch filters and page counts.
        executeBatchCountMap = Arrays.stream(midDys).map(dyc -> dyc.getInt("executebatch")).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Currently adding historical migration, the quantity of each batch and the corresponding statistical data are：{} ", executeBatchCountMap.toString());
        }
    }


    /**
     * 更新父子关系属性，以及initlayer串
     */
    private void treeModelHandle(QFilter[] qFilters) {
        // Assumes treeModelResultMap has a TRUE entry. Its curentlayer and parentlayer values name
        // the mid-table columns holding the node key and the parent key.
        Map<String, String> fiedRelMap = treeModelResultMap.get(Boolean.TRUE);
        String curLayer = fiedRelMap.get("curentlayer");
        String parentLayer = fiedRelMap.get("parentlayer");
        LOG.info("The current layer field is :{}, and the parent layer field is:{}", curLayer, parentLayer);
        // 查询层级相关字段
        String selectField = String.join(",", "id", curLayer, parentLayer, "initlayer");
        DynamicObject[] dataDycArr = midTableDomainService.queryData(taskInfo.getMidTableNumber(), qFilters, selectField);
        List<TreeNode> nodes = new ArrayList<>();
        // 构建树模型节点
        Arrays.stream(dataDycArr).forEach(dyc -> nodes.add(new TreeNode(dyc.getLong("id"), dyc.getString(curLayer), dyc.getString(parentLayer))));
        // 计算层级
        List<TreeNode> treeNodes = TreeLayerCalculator.calculateTreeLayers(nodes);
        // The map is keyed by row id, and when ids repeat the later row is kept.
        Map<Long, DynamicObject> dataMap = Arrays.stream(dataDycArr).collect(Collectors.toMap(dyc -> dyc.getLong("id"), v -> v, (v1, v2) -> v2));

        // 更新中间表层级字段
        treeNodes.forEach(node -> dataMap.get(node.getId()).set("initlayer", node.getInitLayer()));
        // 更新树层级
        midTableDomainService.save(taskInfo.getMidTableNumber(), dataMap.values().toArray(new DynamicObject[0]));
        // maxLayer takes the highest saved initlayer, unless an earlier call found a deeper one.
        Optional<Integer> maxLayerOption = dataMap.values().stream().map(dyc -> dyc.getInt("initlayer")).max(Integer::compareTo);
        maxLayerOption.ifPresent(maxLayer -> this.maxLayer = Math.max(this.maxLayer, maxLayer));
        LOG.info("The treeModel maxLayer is :{}", maxLayer);
    }
}
