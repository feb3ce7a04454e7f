/*
 * Pushes one execution task's batch of migration middle-table rows into the business entity's
 * write-in or validation operation, then records each row's outcome back on the middle table.
 * handle() drives the run: it skips the task if the parent init task is suspended, locks the exec
 * task, converts middle rows into business objects through midDyc2BizDyc, adjusts version flags
 * and dates, drops already written data on retries, and lets callBizOp run the platform operation.
 * The steps share bizDycMap (business objects under "data", business id to middle-row ids under
 * "idmapping"), idMappingMap, midTblDataMap and collectedRelatedDatas, so they must run in this
 * order on one instance. Rows that fail, or whose rows with the same business key failed, get the
 * operate's error or related-error status and are saved, and the exec task is finished, or marked
 * exceptional with its init task suspended.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.LogUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.helper.ImportTempHelper;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.service.awake.FinishAllProcess;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * Per-run working state lives in instance fields that handle() fills step by step; callBizOp sets
 * bizDycMap and midTblDataMap to null once they have been used.
 */
public class BizOperatCoreDeal {

    private static Log LOG = LogFactory.getLog(BizOperatCoreDeal.class);
    /**
     * Sent as the invoker value in every operate option built by getOperateOption.
     */
    private static final String DATA_MIGRATION = "dataMigration";

    //调用方标识
    private static final String HR_INVOKER_PARAM_INVOKER = "hrInvokerParam#invoker";

    //HRDM用来标记业务传进服务/操作的入参到底属于什么操作
    private static final String HR_INVOKER_PARAM_OPERATE = "hrInvokerParam#operate";

    /**
     * Hire-initialisation entities whose already-written data is looked up in hrpi_employee during
     * the retry idempotency check.
     */
    private static final Set<String> PERSON_SPECIAL_ENTITY_SET = Sets.newHashSet("hrpi_employeehired_init", "hrpi_reemployeehired_init");

    /**
     * Used when getCurrentOp yields an empty operation name; the exec task is then marked
     * exceptional and the init task is suspended.
     */
    private static final String OP_ERROR_MSG = ResManager.loadKDString("迁移对象中没有指定对应版本写入服务，请在迁移对象中指定需要执行的服务。", "BizOperatCoreDeal_1",
            "hdtc-hrdm-business", new Object[0]);

    /**
     * Appended to initerrormsg by validateExistBoAndSetBoId when no current business data matches
     * a row's unique key.
     */
    private static final String NO_BO_ERROR_MSG = ResManager.loadKDString("当前数据在业务侧不存在当前版本数据（BO），请先迁移当前版本数据。", "BizOperatCoreDeal_2", "hdtc-hrdm-business", new Object[0]);

    /**
     * Appended to initerrormsg whenever a row is given the related-error status, whether from a
     * key group check or from an operation error code.
     */
    private static final String relErrorMsg = ResManager.loadKDString("同一业务对象下有校验失败的数据，将失败的数据修订完成后，关联失败的数据状态会重置为待数据清洗。",
            "InitValidateServiceHandle_19", "hdtc-hrdm-business", new Object[0]);

    /**
     * 业务操作返回的关联失败错误码
     */
    private static final String INIT_ERR_RELATION_001 = "INIT_ERR_RELATION_001";

    protected DynamicObject execTask;
    protected Long execTaskId;
    protected TaskInfo taskInfo;
    /**
     * True on a retry; it is passed to the lock-and-begin update and, for SYNCBIZ, enables
     * idempotentHandle.
     */
    private boolean updateRetryTimes;
    protected OperateEnum operate;
    protected String entityNumber;
    protected String midTableNumber;
    /**
     * Set only by generalHandleFailData when the operation failed without any per-row error; when
     * non-empty, callBizOp marks the exec task exceptional instead of finished.
     */
    private String batchSaveErrorMsg;

    /**
     * Business key field names in a fixed order; their values joined with "#" form the grouping
     * key in validateRelatedErr and updateRelateDataFailStatus.
     */
    private final List<String> businessKeyList;

    /**
     * Replaced by the converter's result map in midDyc2BizDyc; its "data" list is edited in place
     * by the later steps before callBizOp sends it.
     */
    private Map<String, Object> bizDycMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
    /**
     * Business object id to the ids of the middle rows merged into it; one business object can
     * stand for several middle rows, so every status update fans out over the set.
     */
    private Map<Long, Set<Long>> idMappingMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
    /**
     * key - id
     * value - 中间表行数据详细信息
     */
    private Map<Long, DynamicObject> midTblDataMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    private final CurrAndHisEntity currAndHisEntity;
    /**
     * Passed to the converter for layered tree data; stays an empty map unless the four-argument
     * constructor supplies one.
     */
    private Map<Integer, Map<String, DynamicObject>> parentLayerMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    /**
     * 从中间表查询出的业务主键相同的关联数据，key为业务主键值拼接
     */
    Map<String, List<DynamicObject>> collectedRelatedDatas = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    protected IInitExecTaskDomainService execTaskDomainService;
    protected IInitTaskDomainService initTaskDomainService;
    private IInitBaseConfigDomainService baseConfigDomainService;

    private IBaseCommonDomainService baseCommonDomainService;

    /**
     * Resolves the domain services, parses the exec task's "taskinfo" big-text JSON into TaskInfo
     * (a parse IOException is rethrown as KDHrdmException), then loads the entity's
     * current-and-history config and the business key list.
     */
    public BizOperatCoreDeal(DynamicObject execTask, boolean updateRetryTimes, OperateEnum operate) {
        this.execTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);
        this.initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);
        this.baseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);
        this.baseCommonDomainService = (IBaseCommonDomainService) kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBaseCommonDomainService.class);

        this.execTask = execTask;
        this.execTaskId = execTask.getLong("id");
        this.updateRetryTimes = updateRetryTimes;
        this.operate = operate;
        try {
            this.taskInfo =
                    JSONUtils.cast(DynamicObjectUtils.getBigText(execTask, "taskinfo"), TaskInfo.class);
            this.midTableNumber = this.taskInfo.getMidTableNumber();
        } catch (IOException e) {
            throw new KDHrdmException(e.getMessage());
        }

        // May be null; handle() checks for null before reading getHisVersionInBatches.
        currAndHisEntity = this.baseConfigDomainService.getCurrAndHisEntity(this.taskInfo.getEntityNumber());

        this.entityNumber = this.taskInfo.getEntityNumber();
        this.midTableNumber = this.taskInfo.getMidTableNumber();

        this.businessKeyList = Lists.newArrayList(ImportTempHelper.getBusinessKeySet(this.entityNumber, this.taskInfo.getBussinessKey()));
    }

    /**
     * Same as the three-argument form, except that the caller's parent-layer map replaces the
     * empty default.
     */
    public BizOperatCoreDeal(DynamicObject execTask, boolean updateRetryTimes, OperateEnum operate, Map<Integer, Map<String, DynamicObject>> parentLayerMap) {
        this(execTask, updateRetryTimes, operate);
        this.parentLayerMap = parentLayerMap;
    }

    /**
     * Returns false when the init task is suspended or any Throwable escapes, and true otherwise,
     * including when callBizOp itself marks the task exceptional. Any Throwable finishes the exec
     * task with the stack trace and status "G" and suspends the parent init task, so one failing
     * batch halts the whole init task.
     */
    public boolean handle() {
        LOG.info("The task:{} is currently being exec, threadID is:{}", execTask.getLong("id"), Thread.currentThread().getName());
        try {
            // 初始化任务被暂停
            long initTaskId = execTask.getLong("batchnumber");
            DynamicObject initTask = initTaskDomainService.getTask(initTaskId);
            // Per the log text, "D" is the suspended state; returning before the lock leaves the
            // exec task untouched so it can run later.
            if (StringUtils.equals(initTask.getString("taskstatus"), "D")) {
                LOG.info("do bizoperation skiped. initTask status is suspend. execTaskId:{}, PID:{}", execTaskId, execTask.getLong("pid"));
                return false;
            }

            this.execTaskDomainService.lockAndUpdateExectaskStatusWhenBegin(execTask, updateRetryTimes);
            midDyc2BizDyc();
            // When the converter produced nothing, the method returns without calling an operation
            // and without changing the exec task status.
            if (CollectionUtils.isEmpty(bizDycMap)) {
                LOG.info("The bizDycMap is empty.");
                return true;
            }
            // The business ids are written into hrdmbizid before the operation runs, so the
            // mapping is persisted even if the operation later fails.
            if (operate == OperateEnum.SYNCBIZ && !HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
                // 业务数据id回写中间表
                saveBizIdInMidTbl();
            }
            if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
                List<DynamicObject> resultList = (List) this.bizDycMap.get("data");
                //凡是在中间表接收任务里面的是最新版的
                if (execTask.getInt("executebatch") == 1) {
                    resultList.forEach(dyc -> {
                        dyc.set("iscurrentversion", "1");
                    });
                } else {
                    List<DynamicObject> copyResultList = new ArrayList<>(resultList.size());
                        resultList.forEach(dyc -> {
                            DynamicObject dycCopy = new DynamicObject(dyc.getDynamicObjectType());
                            DynamicObjectUtils.copy(dyc, dycCopy);
                            dycCopy.set("iscurrentversion", "0");
                            copyResultList.add(dycCopy);
                        });
                    this.bizDycMap.put("data", copyResultList);
                }
            }


            // Only the first batch of an entity that loads history versions in batches gets its
            // bsed pulled back to the earliest version.
            if (execTask.getInt("executebatch") == 1 && currAndHisEntity != null && currAndHisEntity.getHisVersionInBatches()) {
                resetBizBsed(this.bizDycMap);
            }
            //幂等性控制，如果是失败重试，业务数据已存在则直接置为成功且不再写入，防止重复写入问题
            if (updateRetryTimes && this.operate == OperateEnum.SYNCBIZ) {
                // Must run after conversion, because it trims both idMappingMap and the "data"
                // list that callBizOp reads.
                idempotentHandle();
            }
            // 业务数据传入写入服务
            callBizOp();
            return true;
        } catch (Throwable throwable) {
            LOG.error("current operate is {}, importhisversion is {},  exectask id is {}", new Object[] { operate.getOpName(), taskInfo.getImportHisVersion(), execTaskId });
            LOG.error(throwable);
            execTaskDomainService.finishExceptionTaskStatus(execTaskId, ExceptionUtils.getStackTraceString(throwable), "G");
            execTaskDomainService.suspendInitTask(execTask.getLong("pid"), ExceptionUtils.getStackTraceString(throwable));

        }

        return false;
    }

    /**
     * Loads every middle row in the task filter that shares a boid with the converted data, groups
     * them by boid with the latest bsed first, and gives a business object the oldest bsed only
     * when its boid has several rows and the latest row belongs to this task. Example: boid 7 has
     * rows 11, 12 and 13 from latest to oldest; if row 11 is in this task, the object takes row
     * 13's bsed; if only row 12 is, nothing changes.
     */
    private void resetBizBsed(Map<String, Object> bizDycMap) {
        //遍历查询到执行任务中需要导入的业务数据
        List<Long> midTblIdList = taskInfo.getMidTblIdList();
        Set<Long> midTblIdSet = new HashSet<>(midTblIdList);
        List<DynamicObject> resultList = (List) bizDycMap.get("data");
        List<Long> boIds = resultList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        DynamicObject[] allMidDys = BusinessDataServiceHelper.load(this.midTableNumber, HrdmDynamicObjectUtils.getFieldByPage(this.midTableNumber), QFilter.fromSerializedString(this.taskInfo.getQfilter()).and("boid", "in", boIds).toArray());
        // Each group's list is sorted by bsed descending, so index 0 is the latest version and the
        // last index is the earliest.
        Map<Long, List<DynamicObject>> midDyBoMap = Arrays.stream(allMidDys).collect(Collectors.groupingBy(dy -> dy.getLong("boid"), Collectors.collectingAndThen(Collectors.toList(), list1 -> {
            return list1.stream().sorted(Comparator.comparing((DynamicObject dyn) -> {
                return dyn.getDate("bsed");
            }).reversed()).collect(Collectors.toList());
        })));
        //找到boId对应的最新版本和业务日期最小的版本
        for (DynamicObject bizDyc : resultList) {
            List<DynamicObject> list = midDyBoMap.get(bizDyc.getLong("boid"));
            if (CollectionUtils.isNotEmpty(list) && list.size() > 1) {
                DynamicObject currentVersionDy = list.get(0);
                //只有当前任务传入的是最新版本时，才把业务日期改为最小版本的业务日期
                if (midTblIdSet.contains(currentVersionDy.getLong("id"))) {
                    DynamicObject firstVersionDy = list.get(list.size() - 1);
                    bizDyc.set("bsed", firstVersionDy.getDate("bsed"));
                }
            }
        }

    }

    /**
     * Queries which of the converted business ids already exist, marks their middle rows
     * successful, and removes them from idMappingMap and the "data" list, so a retried batch does
     * not write them twice. Rows handled here are then skipped by the success and failure handlers
     * and saved with the rest in callBizOp.
     */
    private void idempotentHandle() {
        //幂等性控制，判断业务数据是否存在
        Set<Long> bizIdSet = idMappingMap.keySet();
        String entityNumber = this.taskInfo.getEntityNumber();
        if (PERSON_SPECIAL_ENTITY_SET.contains(entityNumber)) {
            //是入职初始化实体，判断hrpi_employee是否存在
            entityNumber = "hrpi_employee";
        }
        // Reemployment relation data is never checked, so on retry all of it is sent again.
        if (HRStringUtils.equals(entityNumber, "hrpi_reemploymentrel")) {
            return;
        }
        //判断业务数据是否存在
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        String alias = mainEntityType.getAlias();
        // An entity without an alias is not checked and all of its data is sent.
        if (HRStringUtils.isEmpty(alias)) {
            return;
        }
        QFilter qFilter;
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityNumber);
        //历史模式默认查询最新数据
        if (hisModelEntityConfig != null) {
            qFilter = (new QFilter("id", "in", bizIdSet)).and(new QFilter("iscurrentversion", "=", "1"));
        } else {
            qFilter = new QFilter("id", "in", bizIdSet);
        }
        DynamicObject[] bizDataArr = new HRBaseServiceHelper(entityNumber).queryOriginalArray("id", qFilter.toArray());
        Set<Long> existIdSet = Arrays.stream(bizDataArr).map(biz -> biz.getLong("id")).collect(Collectors.toSet());
        LOG.info(String.format(Locale.ROOT, ResManager.loadKDString("业务侧已存在如下主键ID的数据：%1$s", "BizOperatCoreDeal_0", "hdtc-hrdm-business", new Object[0]), existIdSet.toString()));
        existIdSet.forEach((pkId) -> {
            Set<Long> midPkIdSet = this.idMappingMap.remove(pkId);
            midPkIdSet.forEach((midPkId) -> {
                DynamicObject midTblDyc = this.midTblDataMap.get(midPkId);
                midTblDyc.set("initstatus", this.operate.getSuccessStatus());
            });
        });
        List<DynamicObject> resultList = (List)this.bizDycMap.get("data");
        Iterator<DynamicObject> iterator = resultList.iterator();

        while(iterator.hasNext()) {
            DynamicObject element = iterator.next();
            if (existIdSet.contains(element.getLong("id"))) {
                //从业务数据从删除
                iterator.remove();
            }
        }

    }

    /**
     * Loads the task's middle rows and runs them through the validation stages that apply to the
     * import mode; each stage marks failures, and updateMidTableInfo saves them and drops them
     * from the array. The rows left are converted into business objects, and they alone make up
     * midTblDataMap.
     */
    private void midDyc2BizDyc() {
        String businessKey = this.taskInfo.getBussinessKey();
        //遍历查询到执行任务中需要导入的业务数据
        List<Long> midTblIdList = taskInfo.getMidTblIdList();
        //加载所有的中间表字段
        DynamicObject[] midDys = BusinessDataServiceHelper.load(this.midTableNumber, HrdmDynamicObjectUtils.getFieldByPage(this.midTableNumber), new QFilter("id", "in", midTblIdList).toArray());

        Map<Boolean, Map<String, String>> treeModelResultMap = this.taskInfo.getTreeModelResultMap();
        // In mode "2", rows that clash with hand-made data in the version store are rejected
        // before any other check.
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "2")) {
            // 校验是否存在源数据与版本库自制数据重复的场景
            BizDataHandleHelper bizDataHandleHelper = new BizDataHandleHelper(taskInfo.getMidTableNumber(), taskInfo.getEntityNumber(), taskInfo.getBussinessKey());
            Map<String, List<DynamicObject>> baseDataInfoMap = InitMidOpHandleFactory.getInitMidOpHandle(entityNumber, businessKey, midTableNumber, null, null, 0).getBaseDataInfoMap(midDys);
            bizDataHandleHelper.validateHasHandmadeData(midDys, baseDataInfoMap, operate);
            midDys = updateMidTableInfo(midDys);
        }
        //历史版本数据需校验同一业务对象下是否存在失败的关联数据
        if (HRStringUtils.equalsAny(this.taskInfo.getImportHisVersion(), new String[]{"1", "2"})) {
            midDys = this.validateRelatedErr(midDys, this.operate);
        }

        // A true key means the entity is tree-modelled; the layer check runs for mode "0", or for
        // mode "2" when the batch is 1, since && binds tighter than ||.
        if (treeModelResultMap.containsKey(true)) {
            if (HRStringUtils.equals(this.taskInfo.getImportHisVersion(), "0") || HRStringUtils.equals(this.taskInfo.getImportHisVersion(), "2") && this.execTask.getInt("executebatch") == 1) {
                treeModelValidateHandle(midDys);
                midDys = updateMidTableInfo(midDys);
            }
        }
        //把中间表的数据转换成业务数据
        this.bizDycMap =
                InitMidOpHandleFactory.getInitMidOpHandle(entityNumber, businessKey, midTableNumber, parentLayerMap,
                        treeModelResultMap, execTask.getInt("initlayer"))
                        .handleData(midDys, this.operate, this.taskInfo.getImportHisVersion());

        this.idMappingMap = (Map)this.bizDycMap.get("idmapping");

        // In history mode "1" each object must match existing current business data to take its
        // boid; rows that do not match are saved as errors and dropped.
        if (HRStringUtils.equals(this.taskInfo.getImportHisVersion(), "1")) {
            validateExistBoAndSetBoId(midDys);
            midDys = updateMidTableInfo(midDys);
        }

        // Keyed by middle row id; if an id appears twice, the later row wins.
        midTblDataMap =
                Stream.of(midDys).collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (it1, it2) -> it2));
        midDys = null;
    }

    /**
     * Marks rows of this layer as failed when their parent row on the layer above failed
     * validation or sync. It collects the middle-row ids of all sibling exec tasks with the same
     * pid one layer up, loads those rows that have an error or related-error status, and checks
     * each current row's parent-layer value against their current-layer values. Example: a parent
     * row whose current-layer value is A01 failed, so a row here whose parent value is A01 gets
     * the error status and a message naming the parent field. Layer 1 and below have no parent and
     * return at once.
     */
    private void treeModelValidateHandle(DynamicObject[] midDys) {

        int curLayer = this.execTask.getInt("initlayer");
        if (curLayer <= 1) {
            return;
        }
        long pId = this.execTask.getLong("pid");
        QFilter pIdQFilter = new QFilter("pid", "=", pId);
        QFilter layerQFilter = new QFilter("initlayer", "=", curLayer - 1);
        DynamicObject[] dys = this.execTaskDomainService.queryExecTaskByIdList(pIdQFilter.and(layerQFilter));
        List<Long> midTblIdList = new ArrayList<>();
        Arrays.stream(dys).forEach(dyc -> {
            // A sibling task whose taskinfo cannot be parsed is logged and skipped, so its failed
            // rows do not block children here.
            try {
                TaskInfo taskInfo =
                        JSONUtils.cast(DynamicObjectUtils.getBigText(dyc, "taskinfo"), TaskInfo.class);
                midTblIdList.addAll(taskInfo.getMidTblIdList());
            } catch (IOException e) {
                LOG.error("JSONUtils.cast error", e);
            }

        });
        Map<Boolean, Map<String, String>> treeModelResultMap = this.taskInfo.getTreeModelResultMap();
        // The tree config maps "curentlayer" and "parentlayer" to the middle-table field names
        // that link a child row to its parent.
        Map<String, String> fiedRelMap = treeModelResultMap.get(true);
        String curLayerField = fiedRelMap.get("curentlayer");
        String parentLayerField = fiedRelMap.get("parentlayer");
        List<String> errorStatusList =
                Lists.newArrayList(new String[]{this.operate.getErrorStatus(), this.operate.getRelatedErrorStatus()});
        QFilter statusQFilter = new QFilter("initstatus", "in", errorStatusList);
        QFilter idQFilter = new QFilter("id", "in", midTblIdList);
        DynamicObject[] upperLayerDys = BusinessDataServiceHelper.load(this.midTableNumber, curLayerField,
                statusQFilter.and(idQFilter).toArray());
        //上一层校验/同步失败的数据
        Set<String> errorDataSet = Arrays.stream(upperLayerDys).map((dyc) -> {
            return dyc.getString(curLayerField);
        }).collect(Collectors.toSet());
        upperLayerDys = null;
        // Display name of the parent-layer field, inserted into the error message.
        String parentFieldName = Optional.ofNullable(MetadataUtils.getMainEntityType(this.midTableNumber).getAllFields().get(parentLayerField).getDisplayName().getLocaleValue()).orElse("");
        Arrays.stream(midDys).forEach((midDy) -> {
            String parentVal = midDy.getString(parentLayerField);
            if (errorDataSet.contains(parentVal)) {
                String curErrMsg = ResManager.loadKDString("因为%1$s：%2$s对应数据行校验/同步失败，导致当前数据行被动校验/同步失败，请先处理%1$s对应行的数据。",
                        "BizOperatCoreDeal_3", "hdtc-hrdm-business", new Object[]{parentFieldName, parentVal});
                HrdmDynamicObjectUtils.setBigText(midDy, "initerrormsg", curErrMsg);
                midDy.set("initstatus", this.operate.getErrorStatus());
            }

        });
    }

    /**
     * Splits rows by status: rows with the operate's error or related-error status are saved at
     * once, and the rest are returned to continue. It is called after each validation stage, so
     * failures are persisted even if a later step throws.
     */
    private DynamicObject[] updateMidTableInfo(DynamicObject[] midDys) {
        List<DynamicObject> needUpdateDataList = new ArrayList<>();
        List<DynamicObject> needCallOPDataList = new ArrayList<>();

        Arrays.stream(midDys).forEach((midDy) -> {
            if (HRStringUtils.equalsAny(midDy.getString("initstatus"), new String[]{this.operate.getErrorStatus(), this.operate.getRelatedErrorStatus()})) {
                needUpdateDataList.add(midDy);
            } else {
                needCallOPDataList.add(midDy);
            }
        });
        new HRBaseServiceHelper(this.midTableNumber).save(needUpdateDataList.toArray(new DynamicObject[0]));
        return needCallOPDataList.toArray(new DynamicObject[0]);
    }


    /**
     * Used in history mode "1": for each business object, the first middle row of its mapping
     * supplies a unique key. If existing current business data has that key, the object takes that
     * data's boid; if not, every mapped middle row gets NO_BO_ERROR_MSG and the error status, and
     * the object leaves both idMappingMap and "data". The rows changed here are elements of the
     * caller's array, so the updateMidTableInfo call that follows saves them.
     */
    private void validateExistBoAndSetBoId(DynamicObject[] midDys) {
        Map<Long, DynamicObject> midTblDataMap =
                Stream.of(midDys).collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (it1, it2) -> it2));
        Map<String, List<DynamicObject>> baseDataInfoMap = InitMidOpHandleFactory.getInitMidOpHandle(entityNumber, this.taskInfo.getBussinessKey(), midTableNumber, null, null, 0).getBaseDataInfoMap(midDys);

        BizDataHandleHelper bizDataHandleHelper =
                new BizDataHandleHelper(midTableNumber, entityNumber, this.taskInfo.getBussinessKey());

        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityNumber);
        List<QFilter> qFilterList = Lists.newArrayList();
        //历史模式默认查询最新数据
        if (hisModelEntityConfig != null) {
            // For history-model entities only the current version is matched.
            qFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        }
        Map<String, DynamicObject> bizDataMap = bizDataHandleHelper.getBizData(midDys, baseDataInfoMap, false,
                qFilterList);
        Map<Long, String> midIdAndUniqueValueMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
        for (DynamicObject midDyn : midDys) {
            // Key field values are joined with no separator, so E001 and 2 give E0012; this string
            // is the lookup key into bizDataMap.
            StringBuilder sb = new StringBuilder();
            for (String key : bizDataHandleHelper.getEntityOnlyKeySet()) {
                sb.append(midDyn.get(key));
            }
            midIdAndUniqueValueMap.put(midDyn.getLong("id"), sb.toString());
        }
        List<DynamicObject> bizDataList = (List) bizDycMap.get("data");
        Iterator<DynamicObject> iterator = bizDataList.iterator();
        while (iterator.hasNext()) {
            DynamicObject bizDyn = iterator.next();
            Set<Long> midTableIdSet = idMappingMap.get(bizDyn.getLong("id"));
            // Only the first middle row id in the set is used to build the key for the whole
            // business object.
            Long midTableId = midTableIdSet.iterator().next();
            String uniqueValue = midIdAndUniqueValueMap.get(midTableId);
            if (!bizDataMap.containsKey(uniqueValue)) {

                for (Long midId : midTableIdSet) {
                    DynamicObject midDyn = midTblDataMap.get(midId);
                    String errorMsg = HrdmDynamicObjectUtils.getBigText(midDyn, "initerrormsg");
                    HrdmDynamicObjectUtils.setBigText(midDyn, "initerrormsg", errorMsg + NO_BO_ERROR_MSG);
                    midDyn.set("initstatus", operate.getErrorStatus());
                }

                idMappingMap.remove(bizDyn.getLong("id"));
                iterator.remove();
            } else {
                // 拿当前版本的boid
                DynamicObject dbBoDyn = bizDataMap.get(uniqueValue);
                bizDyn.set("boid", dbBoDyn.getLong("boid"));
            }

        }
    }


    /**
     * Reloads id and hrdmbizid for every mapped middle row, sets hrdmbizid to the business id it
     * maps to, and saves these separately loaded objects, not the ones in midTblDataMap.
     */
    private void saveBizIdInMidTbl() {
        Set<Long> midIdSet = Sets.newHashSet();
        idMappingMap.values().forEach((idSet) -> {
            midIdSet.addAll(idSet);
        });
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(this.midTableNumber);
        DynamicObject[] midTblDataArr = hrBaseServiceHelper.query("id,hrdmbizid", new QFilter("id", "in", midIdSet).toArray());
        Map<Long, DynamicObject> midTblDataMap = Arrays.stream(midTblDataArr).collect(Collectors.toMap((dyc) -> {
            return dyc.getLong("id");
        }, (dyc) -> {
            return dyc;
        }, (k1, k2) -> {
            return k1;
        }));
        this.idMappingMap.entrySet().forEach((entry) -> {
            entry.getValue().forEach((midId) -> {
                midTblDataMap.get(midId).set("hrdmbizid", entry.getKey());
            });
        });
        hrBaseServiceHelper.save(midTblDataMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Sends the sorted business data to the resolved operation, writes per-row outcomes into
     * midTblDataMap, saves all those rows, then either finishes the exec task (and finishes the
     * whole process when the parent task completes) or marks it exceptional and suspends the init
     * task.
     */
    private void callBizOp() {
        List<DynamicObject> resultList = (List) this.bizDycMap.get("data");
        // A missing "data" list returns without touching the exec task status.
        if (resultList == null) {
            LOG.info("The resultList is empty.");
            return;
        }

        String currentOp = getCurrentOp();

        if (HRStringUtils.isEmpty(currentOp)) {
            this.execTaskDomainService.finishExceptionTaskStatus(this.execTaskId, OP_ERROR_MSG, "G");
            this.execTaskDomainService.suspendInitTask(this.execTask.getLong("pid"), OP_ERROR_MSG);
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("the call op param is :{}", resultList.toString());
        }

        // 把调用操作的耗时单独记录在一行
        OperationResult result =
                LogUtils.printTimeCostLog("Call biz op ", () -> {
                    return OperationServiceHelper.executeOperate(currentOp, this.entityNumber, this.sort(resultList),
                            this.getOperateOption(this.operate));
                });
        if (LOG.isDebugEnabled()) {
            LOG.debug("the call result is :{}", SerializationUtils.toJsonString(result));
        }

        // From here the result handlers use only idMappingMap and midTblDataMap.
        bizDycMap = null;
        // 处理返回结果
        this.hadleReturnResult(result);

        // Saves every remaining row, including those set to success in idempotentHandle, whether
        // the operation succeeded or not.
        new HRBaseServiceHelper(this.midTableNumber).save(this.midTblDataMap.values().toArray(new DynamicObject[0]));
        midTblDataMap = null;

        // batchSaveErrorMsg is set only when the operation failed without any per-row error
        // detail.
        if (HRStringUtils.isEmpty(batchSaveErrorMsg)) {
            execTaskDomainService.finishTaskStatus(execTaskId);
            boolean finishParentTask = execTaskDomainService.tryFinishParentTask(execTaskId, execTask);
            if (finishParentTask) {
                new FinishAllProcess(this.execTask).handle();
            }
        } else {
            execTaskDomainService.finishExceptionTaskStatus(execTaskId, batchSaveErrorMsg, "G");
            execTaskDomainService.suspendInitTask(execTask.getLong("pid"), batchSaveErrorMsg);
        }

    }

    /**
     * Orders the data by bsed for history-model-template entities and by startdate for timeline
     * entities, with nulls first. When both apply, startdate decides, and because List.sort is
     * stable, rows with equal startdate keep their bsed order.
     */
    private DynamicObject[] sort(List<DynamicObject> resultList) {
        //处理历史模板实体的数据
        boolean heEnt = HisModelServiceHelper.isInheritHisModelTemplate(this.entityNumber);
        if (heEnt) {
            LOG.info("current entity {} is HisModel.", this.entityNumber);
            resultList.sort(Comparator.comparing((dyc) -> {
                return dyc.getDate("bsed");
            }, Comparator.nullsFirst(Comparator.naturalOrder())));

        }

        // 处理时间轴数据
        boolean manage = TimelineService.getInstance().getEntityConfig(this.entityNumber) != null;
        if (manage) {
            LOG.info("current entity {} is Timeline.", this.entityNumber);
            resultList.sort(Comparator.comparing((dyc) -> {
                return dyc.getDate("startdate");
            }, Comparator.nullsFirst(Comparator.naturalOrder())));
        }

        return resultList.toArray(new DynamicObject[0]);
    }

    /**
     * Mode "0" uses the write-in operation, mode "1" the history write-in operation, and mode "2"
     * the write-in one for batch 1 and the history one otherwise. Any other mode gives "", which
     * callBizOp treats as a configuration error.
     */
    private String getCurrentOp() {
        String importHisVersion = taskInfo.getImportHisVersion();
        String op = "";
        //当前版本使用写入操作
        if (HRStringUtils.equals(importHisVersion, "0")) {
            op = taskInfo.getWriteInOperate();
        }
        //历史版本使用历史版本写入操作
        else if (HRStringUtils.equals(importHisVersion, "1")) {
            op = taskInfo.getHisWriteInOperate();
        }
        //首批使用写入操作，其余批次使用历史版本写入操作
        else if (HRStringUtils.equals(importHisVersion, "2")) {
            if (execTask.getInt("executebatch") == 1) {
                op = taskInfo.getWriteInOperate();
            } else {
                op = taskInfo.getHisWriteInOperate();
            }
        }
        return op;
    }


    /**
     * 同一业务对象下，如果存在校验失败或关联失败的数据，则当前数据置为关联失败，不再执行
     *
     * @param midDys 中间表数据
     * @param operateEnum 当前操作
     * @return 需要继续执行的中间表数据
     */
    protected DynamicObject[] validateRelatedErr(DynamicObject[] midDys, OperateEnum operateEnum) {
        List<DynamicObject> filterdMidDys = Lists.newArrayListWithExpectedSize(midDys.length);
        List<DynamicObject> relatedErrMidDys = Lists.newArrayListWithExpectedSize(midDys.length);
        if (this.execTask.getInt("executebatch") != 1) {
            // 当前批次的所有数据行的id
            List<Long> currDataIds = Lists.newArrayListWithExpectedSize(midDys.length);
            // 用于批量查询相关联数据
            Map<String, Set<Object>> businessKeyValMap = this.businessKeyList.stream()
                    .collect(Collectors.toMap(businessKey -> businessKey,
                            businessKey -> Sets.newHashSetWithExpectedSize(midDys.length), (s1, s2) -> s2));
            Arrays.stream(midDys).forEach((dy) -> {
                currDataIds.add(dy.getLong("id"));
                String businessKeyVal =
                        this.businessKeyList.stream().map((key) -> {
                            return String.valueOf(dy.get(key));
                        }).collect(Collectors.joining("#"));
                this.collectedRelatedDatas.put(businessKeyVal, Lists.newArrayList());
                businessKeyValMap.forEach((businessKey, valSet) -> {
                    valSet.add(dy.get(businessKey));
                });
            });

            QFilter qFilter = (new QFilter("initstatus", "in", Lists.newArrayList(new String[]{operateEnum.getErrorStatus(), operateEnum.getRelatedErrorStatus(), operateEnum.getSuccessStatus()}))).and("hrdmtaskid", "=",
                    this.execTask.getLong("batchnumber")).and("id", "not in", currDataIds);
            businessKeyValMap.forEach((businessKey, valSet) -> {
                valSet =
                        valSet.stream().map((val) -> {
                            // Localized values are reduced to the current-locale string so they
                            // can be used in the "in" filter.
                            return val instanceof OrmLocaleValue ?
                                    ((OrmLocaleValue) val).getLocaleValue() : val;
                        }).collect(Collectors.toSet());
                qFilter.and(businessKey, "in", valSet);
            });

            DynamicObject[] relatedDatas = BusinessDataServiceHelper.load(this.midTableNumber,
                    HrdmDynamicObjectUtils.getFieldByPage(this.midTableNumber), qFilter.toArray());

            for (DynamicObject relatedData : relatedDatas) {
                String businessKeyVal = this.businessKeyList.stream().map((businessKey) -> {
                    return String.valueOf(relatedData.get(businessKey));
                }).collect(Collectors.joining("#"));
                if (collectedRelatedDatas.get(businessKeyVal) != null) {
                    collectedRelatedDatas.get(businessKeyVal).add(relatedData);
                }
            }

            for (DynamicObject midDy : midDys) {
                String businessKeyVal = this.businessKeyList.stream().map((businessKey) -> String.valueOf(midDy.get(businessKey))).collect(Collectors.joining("#"));
                List<DynamicObject> currBoRelatedDatas = collectedRelatedDatas.getOrDefault(businessKeyVal, Collections.emptyList());
                List<DynamicObject> failData = currBoRelatedDatas.stream().filter(item -> {
                    return !this.operate.getSuccessStatus().equals(item.getString("initstatus"));
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(failData)) {
                    midDy.set("initstatus", operateEnum.getRelatedErrorStatus());
                    String errorMsg =
                            HrdmDynamicObjectUtils.getBigText(midDy, "initerrormsg") + relErrorMsg;
                    HrdmDynamicObjectUtils.setBigText(midDy, "initerrormsg", errorMsg);
                    relatedErrMidDys.add(midDy);
                } else {
                    filterdMidDys.add(midDy);
                }
            }
            if (CollectionUtils.isNotEmpty(relatedErrMidDys)) {
                new HRBaseServiceHelper(this.midTableNumber).save(relatedErrMidDys.toArray(new DynamicObject[0]));
            }
            return filterdMidDys.toArray(new DynamicObject[0]);
        }
        return midDys;
    }

    /**
     * After a BIZCHECK failure, gives every still-successful sibling row in the failed rows' key
     * groups the related-error status and saves them. Groups exist only when validateRelatedErr
     * ran for a batch after the first, so in batch 1 this does nothing.
     */
    private void updateRelateDataFailStatus(List<DynamicObject> failMidDys, OperateEnum operateEnum) {
        if (operateEnum != OperateEnum.BIZCHECK || CollectionUtils.isEmpty(failMidDys)) {
            return;
        }
        List<DynamicObject> relatedErrMidDys = Lists.newArrayListWithExpectedSize(failMidDys.size());
        for (DynamicObject failMidDy : failMidDys) {
            String businessKeyVal = businessKeyList.stream().map(businessKey -> String.valueOf(failMidDy.get(businessKey))).collect(Collectors.joining("#"));
            List<DynamicObject> currBoRelatedNotFailDatas = collectedRelatedDatas.getOrDefault(businessKeyVal, Collections.emptyList());
            for (DynamicObject item : currBoRelatedNotFailDatas) {
                if (operateEnum.getSuccessStatus().equals(item.getString("initstatus"))) {
                    item.set("initstatus", operateEnum.getRelatedErrorStatus());
                    String errMsg = HrdmDynamicObjectUtils.getBigText(item, "initerrormsg") + relErrorMsg;
                    HrdmDynamicObjectUtils.setBigText(item, "initerrormsg", errMsg);
                    relatedErrMidDys.add(item);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(relatedErrMidDys)) {
            new HRBaseServiceHelper(this.midTableNumber).save(relatedErrMidDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理接口返回的结果
     *
     * @param result 操作结果
     */
    private void hadleReturnResult(OperationResult result) {

        // 成功数据中间表状态更新成成功
        List<Long> successPkIdList = result.getSuccessPkIds().stream().map((id) -> {
            return (Long) id;
        }).collect(Collectors.toList());
        if (this.operate == OperateEnum.BIZCHECK) {
            if (result.isSuccess()) {
                successPkIdList = result.getBillNos().keySet().stream().map((billId) -> {
                    return Long.parseLong(billId.toString());
                }).collect(Collectors.toList());
                this.handleSuccessData(successPkIdList);
            } else {
                this.generalHandleFailData(result);
            }

        } else if (this.operate == OperateEnum.SYNCBIZ) {
            if (result.isSuccess()) {
                this.handleSuccessData(successPkIdList);
            } else {
                this.generalHandleFailData(result);
            }

        }
    }

    /**
     * 处理接口返回的结果 - 处理失败情况下的结果
     *
     * @param result 操作结果
     */
    private void generalHandleFailData(OperationResult result) {
        if (result == null) {
            LOG.error("the result is fail, but result is null");
            return;
        }

        Map<Long, Set<String>> errorMsgMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

        ValidateResultCollection validateResult = result.getValidateResult();
        List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();

        if (validateResult != null && !CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
            errorMsgMap.putAll(
                    ConvertUtils.saveOpErrorConvert(validateResult));
        }

        if (!CollectionUtils.isEmpty(allErrorInfo)) {
            ConvertUtils.saveOpErrorConvert2(allErrorInfo).entrySet().forEach((entry) -> {
                Long pkId = entry.getKey();
                Set<String> errorInfoSet = entry.getValue();
                if (errorMsgMap.containsKey(pkId)) {
                    errorInfoSet.forEach((errorMsg) -> {
                        errorMsgMap.get(pkId).add(errorMsg);
                    });
                } else {
                    errorMsgMap.put(pkId, errorInfoSet);
                }
            });
        }

        if (!CollectionUtils.isEmpty(errorMsgMap)) {
            this.handleFailData(errorMsgMap);
        }

        if ((validateResult == null || CollectionUtils.isEmpty(validateResult.getValidateErrors())) && CollectionUtils.isEmpty(allErrorInfo)) {
            String resultStr = SerializationUtils.toJsonString(result);
            LOG.info("the result is fail, but validateResult is null, result:{}", resultStr);
            this.batchSaveErrorMsg = result.getMessage();
        }

    }

    /**
     * BIZCHECK asks for validation only and tags the call as migration validation; SYNCBIZ tags it
     * as a sync. Both get the invoker, the init task id and flags that skip warnings, approval,
     * permission checks and the modify-date update.
     */
    private OperateOption getOperateOption(OperateEnum operate) {
        OperateOption operateOption = OperateOption.create();
        if (OperateEnum.BIZCHECK == operate) {
            operateOption.setVariableValue("onlyvalidate", String.valueOf(true));
            operateOption.setVariableValue("hr_hrdmvalidatetag_of_datasource", "true");
            operateOption.setVariableValue(HR_INVOKER_PARAM_OPERATE, "migrationValidate");
        } else if (OperateEnum.SYNCBIZ == operate) {
            operateOption.setVariableValue("hr_hrdmsynctag_of_datasource", "true");
            operateOption.setVariableValue(HR_INVOKER_PARAM_OPERATE, "syncData");
        }
        operateOption.setVariableValue(HR_INVOKER_PARAM_INVOKER, DATA_MIGRATION);
        operateOption.setVariableValue("updateModifyDate", String.valueOf(false));
        operateOption.setVariableValue("inittaskid", this.execTask.getString("batchnumber"));
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreResetEnable", Boolean.TRUE.toString());
        // 强制不走审批
        operateOption.setVariableValue("forceNoAudit", String.valueOf(true));
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        //跳过数据权限校验
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        // A configured post-state number is resolved to its hbss_poststate id; when no record
        // matches, an empty value is passed.
        String postSate = this.baseConfigDomainService.get("resignation.join.poststate");
        if (!HRStringUtils.isEmpty(postSate)) {
            DynamicObject[] postStateDyns = this.baseCommonDomainService.queryByFilter("hbss_poststate", "id",
                    new QFilter[]{new QFilter("number", "=", postSate)});
            if (postStateDyns == null || postStateDyns.length == 0L) {
                // 未找到对应岗位状态时传空值
                operateOption.setVariableValue("resignation.join.poststate", "");
            } else {
                operateOption.setVariableValue("resignation.join.poststate", postStateDyns[0].getString("id"));
            }
        }
        return operateOption;
    }

    /**
     * 处理失败数据
     *
     * @param errorMsgMap 业务数据id - 错误信息
     */
    private void handleFailData(Map<Long, Set<String>> errorMsgMap) {
        // 处理业务数据：业务数据id - 中间表数据id集合
        List<DynamicObject> errorMidDys = Lists.newArrayListWithExpectedSize(errorMsgMap.size());
        idMappingMap.forEach((pkId, midPkIdSet) -> {
            midPkIdSet.forEach(midPkId -> {
                boolean isExistError = errorMsgMap.containsKey(pkId);
                DynamicObject midTblDyc = this.midTblDataMap.get(midPkId);
                midTblDyc.set("initstatus", isExistError ? this.operate.getErrorStatus() :
                        this.operate.getSuccessStatus());
                if (isExistError) {
                    Set<String> errorMsgs = Sets.newLinkedHashSet(errorMsgMap.get(pkId));
                    //任职经历返回关联失败错误码时，对应中间表的状态设置为关联失败
                    if (HRStringUtils.equals(this.entityNumber, "hrpi_empposorgrel") && errorMsgs.remove("EMP_POS_ORG_REL_FAIL")) {
                        errorMsgs.add(relErrorMsg);
                        midTblDyc.set("initstatus", this.operate.getRelatedErrorStatus());
                    }
                    boolean hasInitErrRelation = errorMsgs.remove(INIT_ERR_RELATION_001);
                    if (hasInitErrRelation) {
                        if (errorMsgs.size() == 0) {
                            midTblDyc.set("initstatus", this.operate.getRelatedErrorStatus());
                        }
                        errorMsgs.add(relErrorMsg);
                    }
                    String allErrorMsg = Joiner.on("\n").skipNulls().join(errorMsgs);
                    // 存大字段
                    HrdmDynamicObjectUtils.setBigText(midTblDyc, "initerrormsg", allErrorMsg);
                    errorMidDys.add(midTblDyc);
                }
            });

        });

        //历史版本写入时，同一业务对象下已成功的关联数据状态置为关联失败
        if (HRStringUtils.equalsAny(taskInfo.getImportHisVersion(), new String[]{"1", "2"})) {
            updateRelateDataFailStatus(errorMidDys, operate);
        }
    }

    /**
     * 处理成功数据
     *
     * @param successPkIdList 成功的业务数据id
     */
    private void handleSuccessData(List<Long> successPkIdList) {
        if (CollectionUtils.isEmpty(successPkIdList)) {
            //没有返回成功id时，所有数据置为成功
            idMappingMap.entrySet().forEach((entry) -> {
                entry.getValue().forEach((midPkId) -> {
                    DynamicObject midTblDyc = this.midTblDataMap.get(midPkId);
                    midTblDyc.set("initstatus", this.operate.getSuccessStatus());
                    midTblDyc.set("initerrormsg", "");
                    midTblDyc.set("initerrormsg_tag", "");
                });
            });

        }
        successPkIdList.stream().filter((pkId) -> {
            return this.idMappingMap.containsKey(pkId);
        }).forEach((pkId) -> {
            this.idMappingMap.get(pkId).forEach((midPkId) -> {
                DynamicObject midTblDyc = this.midTblDataMap.get(midPkId);
                midTblDyc.set("initstatus", this.operate.getSuccessStatus());
                midTblDyc.set("initerrormsg", "");
                // 大文本字段需同时清空标签字段
                midTblDyc.set("initerrormsg_tag", "");
            });
        });
    }

}
