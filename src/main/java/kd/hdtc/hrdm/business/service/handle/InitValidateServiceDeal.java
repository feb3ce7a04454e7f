/*
 * Runs the first validation pass over batches of mid-table rows before they are moved into the
 * target entity. The constructor loads, once per instance, everything the checks need: mid-table
 * and target field metadata, combo option sets, template-driven required, base-data, existence and
 * uniqueness settings, the row IDs already found duplicated for each unique field group, and
 * tree-model parent values. handleData then takes one batch and works through it in order: it
 * preloads referenced base data into baseDataMap, then runs the required, combo, existence,
 * uniqueness and business-key checks. Along the way it appends messages to initerrormsg, sets
 * initstatus, applies history-version or tree-model follow-ups, and saves the batch back to the
 * mid table. The build steps in init feed each other, so their order must be kept.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.service.handle.handlehelper.MidTableDataHandleHelper;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ControlUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hdtc.hrdm.common.util.HrdmObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * One instance serves one task. Every map below is filled by init and then only read, except
 * baseDataMap, which gains entries on each handleData call.
 */
public class InitValidateServiceDeal {

    private static Log LOG = LogFactory.getLog(InitValidateServiceDeal.class);

    // 引入服务
    private IImportTempDomainService importTempDomainService;
    /**
     * Runs the tree-model value lookup, the per-group duplicate ID queries, the sync-success
     * duplicate queries and the loading of base data records by import property.
     */
    private IMidTableDomainService midTableDomainService;

    // 目标实体
    private String entityCode;

    // 中间表
    private String midTableNumber;

    /**
     * Passed to the tree-model lookup (as the hrdmtaskid filter) and to both duplicate queries, so
     * their results cover all rows of this task rather than only the current batch.
     */
    private Long taskID;

    // 中间表字段属性Map
    private Map<String, IDataEntityProperty> midTableFieldMap = Maps.newHashMap();

    // 中间表的日期类型字段
    private Set<String> dateFieldSet = Sets.newHashSetWithExpectedSize(16);

    //底座的字段属性
    private Map<String, IDataEntityProperty> fieldMap = Maps.newHashMap();


    // 下拉字段map（包含多选下拉），包含字段的所有下拉选项值
    private Map<String, Set<String>> comboFieldMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    //必录字段map，记录中间表字段的名称
    private Map<String, String> mustinputFieldMap = Maps.newHashMap();

    //记录基础资料是否需要执行存在性校验
    private Map<String, Boolean> existFieldMap = Maps.newHashMap();

    //基础资料map，value为对应的导入属性
    private Map<String, String> bdFieldMap = Maps.newHashMap();

    // 组合唯一性
    private Set<String> combinedUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);

    // 单个字段唯一性，作为临时字段参与唯一性查询的非空条件
    private Set<String> entryUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);

    // key为组合唯一性，值为组合唯一性下重复数据的id
    private Map<String, Set<Long>> repeatIdMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
    // key为组合唯一性，值为组合唯一性下重复且同步成功的id
    private Map<String, Set<Long>> globalRepeatSyncSucIdMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    // 全局校验实体
    private static final String VALIDATE_SYNC_SUCCESS_ENTITY_CODE = "hrpi_employeehired_init";

    // 验证人员是否已同步成功资源文本
    private final String GLOBAL_VERIFY_REPEAT_SYNC_SUCCESS_MSG = ResManager.loadKDString("人员已同步成功，无法重复同步。", "InitValidateServiceHandle_12",
        "hdtc-hrdbs-business");

    // 基础资料Map，外层key为基础资料实体编码，内层key为导入属性值
    private Map<String, Map<String, List<DynamicObject>>> baseDataMap = Maps.newConcurrentMap();
    // 单据体中不放入fieldMap的字段
    private List<String> ENTRY_FILTER_FIELD = Lists.newArrayList("id", "seq");

    /**
     * Set to true only by treeModelHandle. When true, validateExists accepts a parent value that
     * appears as a current-layer value of this task even if it is not yet in base data.
     */
    private boolean isTreeModel = false;

    /**
     * Supplies the target entity number, mid table number, business key, history-version flag and
     * tree-model result map read throughout the checks.
     */
    private TaskInfo taskInfo;

    /**
     * Keyed by the parent-layer field name, holding the current-layer values of this task's rows;
     * treeModelHandle puts at most one entry.
     */
    Map<String, Set<String>> treeModelValMappingMap = new HashMap<>();

    /**
     * The services, entityCode and midTableNumber must be set before init runs, because every
     * build step reads them; all metadata and duplicate queries therefore happen here, not per
     * batch.
     */
    public InitValidateServiceDeal(Long taskID, TaskInfo taskInfo) {
        this.importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);
        this.midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
        this.taskID = taskID;
        this.taskInfo = taskInfo;
        this.entityCode = taskInfo.getEntityNumber();
        this.midTableNumber = taskInfo.getMidTableNumber();
        init();
    }

    /**
     * The order matters: buildComboFieldMap reads midTableFieldMap, initTemplateConfig fills
     * combinedUniqueFieldSet and entryUniqueFieldSet, and initUniqueVerify then queries with those
     * sets and with midTableFieldMap and dateFieldSet from the first step.
     */
    private void init() {
        // 加载中间表字段配置
        buildMidTableFieldMap();

        // 加载底座实体字段属性配置
        buildFieldMap();

        // 初始化单据下拉列表字段配置
        buildComboFieldMap();

        // 加载模板配置
        initTemplateConfig();

        // 加载唯一性校验
        initUniqueVerify();

        // 树形模型处理
        treeModelHandle();
    }

    /**
     * Gathers current-layer values across the whole task so a row may reference a parent that is
     * only being imported in the same task. Nothing is gathered for history-version value "1".
     */
    private void treeModelHandle() {
        if (HRStringUtils.equals(taskInfo.getImportHisVersion(), "1")) {
            return;
        }

        Map<Boolean, Map<String, String>> treeModelResultMap = taskInfo.getTreeModelResultMap();
        // A FALSE key ends processing. Otherwise the TRUE entry must exist and hold the
        // curentlayer and parentlayer field names, since they are read from it without a check.
        if (treeModelResultMap.containsKey(Boolean.FALSE)) {
            return;
        }
        Map<String, String> fiedRelMap = treeModelResultMap.get(Boolean.TRUE);
        String curLayer = fiedRelMap.get("curentlayer");
        String parentLayer = fiedRelMap.get("parentlayer");

        QFilter idQFilter = new QFilter("hrdmtaskid", "=", taskID);
        // Only rows whose initstatus is A, B1 or C1 are read, and only the current-layer column is
        // selected.
        QFilter statusQFilter = new QFilter("initstatus", "in", Sets.newHashSet("A", "B1", "C1"));
        QFilter qFilter = idQFilter.and(statusQFilter);

        DynamicObject[] dataDycArr = midTableDomainService.queryData(taskInfo.getMidTableNumber(), qFilter.toArray(),
            curLayer);
        Set<String> curLayerFieldValSet =
            Arrays.stream(dataDycArr).map(dyc -> dyc.getString(curLayer)).collect(Collectors.toSet());

        // The key is the parent-layer name because validateExists looks the set up by the base
        // data property name. For example, parentlayer "parent" with rows holding "D01" and "D02"
        // gives {"parent" -> {"D01","D02"}}.
        treeModelValMappingMap.put(parentLayer, curLayerFieldValSet);
        isTreeModel = true;
    }

    /**
     * Fields whose mid-table property is not a ComboProp get no entry and so no option check in
     * validateComboField.
     */
    private void buildComboFieldMap() {
        for (Map.Entry<String, IDataEntityProperty> midTableFieldEntry : this.midTableFieldMap.entrySet()) {
            if (midTableFieldEntry.getValue() instanceof ComboProp) {
                this.comboFieldMap.put(midTableFieldEntry.getKey(),
                    ControlUtils.getComboValueSet(midTableFieldEntry.getValue()));
            }
        }
    }

    /**
     * 获取模板配置
     */
    private void initTemplateConfig() {
        // 获取中间表配置的引入模板信息
        DynamicObject templateDyn = importTempDomainService.getInitTemplateByMidNumber(midTableNumber);
        // 获取配置的实体
        String entityNumber = templateDyn.getDynamicObject("entityobjscope").getString("number");

        LOG.info(ResManager.loadKDString("数据清洗：正在解析模板配置，模板编码为{0}", "InitValidateServiceHandle_7",
            "hdtc-hrdm-business", templateDyn.getString("number"), midTableNumber, taskID));

        // 唯一性校验方案
        String uniqueString = templateDyn.getString("uniquestring");

        // 获取模板配置信息，页签treeentryentity
        DynamicObjectCollection templateEntryCol = templateDyn.getDynamicObjectCollection("treeentryentity");

        // Must run before buildTmpValidateField: it adds every isvalidateunique field to
        // entryUniqueFieldSet, and that step then removes the fields already named in the unique
        // scheme.
        buildFieldConfigMap(templateEntryCol, entityNumber);

        // 唯一性方案中已配置的字段不作为临时字段
        buildTmpValidateField(uniqueString);

        // For a query entity the whole scheme becomes one combined group with no header/entry
        // split. Single-field groups from isvalidateunique rows stay beside it.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 应用模型类型无需拆分唯一性字段
        if (mainEntityType instanceof QueryEntityType) {
            // Drops the first and last character of the stored scheme, so ",a,b," becomes the
            // group "a,b". The scheme must be at least two characters long.
            combinedUniqueFieldSet.add(uniqueString.substring(1, uniqueString.length() - 1));
            return;
        }

        // 应用模型以外实体需根据头表字段配置确定需要校验的组合唯一性信息
        buildUniqueFieldsByTpl(uniqueString, templateEntryCol);
    }

    /**
     * 从临时唯一性字段中移除唯一性方案中已配置的字段
     *
     * @param uniqueString 在模板中配置的唯一性校验字符串
     */
    private void buildTmpValidateField(String uniqueString) {
        // Empty pieces from leading, trailing or doubled commas are dropped. Each named field
        // loses only its extra non-empty query condition; it stays in combinedUniqueFieldSet.
        List<String> uniqueFields =
            Arrays.stream(uniqueString.split(",")).filter(field1 -> HRStringUtils.isNotEmpty(field1))
                .collect(Collectors.toList());
        for (String field : uniqueFields) {
            entryUniqueFieldSet.remove(field);
        }
    }

    /**
     * Runs one duplicate query per combined group over the whole task and stores the hit IDs in
     * repeatIdMap, so validateUnique only needs a set lookup per row. Every field in a group must
     * be in midTableFieldMap, or the alias lookups fail.
     */
    private void initUniqueVerify() {

        // 对于本地配置的各组合唯一性字段的数据进行重复筛查
        combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
            Set<Long> repeatIdSet = Sets.newHashSetWithExpectedSize(16);

            // A group such as "a,b" is split into its field names. uniqueFieldInDB joins their
            // column aliases in the same order, and the three typed sets pass the aliases of
            // multilingual, datetime and numeric or time columns to the query.
            String[] uniqueFieldArray = uniqueFields.split(",");
            // 中间表对应的唯一性字段
            String uniqueFieldInDB = Arrays.stream(uniqueFieldArray)
                .map(field -> midTableFieldMap.get(field).getAlias()).collect(Collectors.joining(","));
            // 过滤属于mul language text的属性
            Set<String> mulLangFieldInDBSet = Arrays.stream(uniqueFieldArray)
                .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof MuliLangTextProp)
                .map(midTableField -> midTableFieldMap.get(midTableField).getAlias()).collect(Collectors.toSet());
            // 过滤属于datetime的属性
            Set<String> dateTimeFieldInDBSet = Arrays.stream(uniqueFieldArray)
                .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof DateTimeProp)
                .map(midTableField -> midTableFieldMap.get(midTableField).getAlias()).collect(Collectors.toSet());
            // 过滤属于数值及时间的属性
            Set<String> dataFieldInDBSet = Arrays.stream(uniqueFieldArray)
                .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof DecimalProp
                    || midTableFieldMap.get(midTableField) instanceof LongProp
                    || midTableFieldMap.get(midTableField) instanceof TimeProp)
                .map(midTableField -> midTableFieldMap.get(midTableField).getAlias()).collect(Collectors.toSet());
            // 获取临时字段
            String[] tmpUniques = Arrays.stream(uniqueFieldArray).filter(it -> entryUniqueFieldSet.contains(it))
                .collect(Collectors.toSet()).toArray(new String[0]);
            // 对于字符串字段，查询条件不允许不存在、为null、空字符串
            repeatIdSet.addAll(
                midTableDomainService.queryUniqueFieldGroup(dateTimeFieldInDBSet, dataFieldInDBSet, mulLangFieldInDBSet,
                    uniqueFields, uniqueFieldInDB, midTableNumber, taskID, getUniqueFieldNotEmptyQFilter(tmpUniques),
                    dateFieldSet));
            // Stored even when empty, so validateUnique can read every group without a null check.
            repeatIdMap.put(uniqueFields, repeatIdSet);

            // 全局同步成功数据的重复校验
            if (HRStringUtils.equals(entityCode, VALIDATE_SYNC_SUCCESS_ENTITY_CODE)) {
                Set<Long> globalRepeatSyncSucIdSet =
                    midTableDomainService.queryUniqueFieldSyncSucIdSet(dateTimeFieldInDBSet, dataFieldInDBSet,
                        mulLangFieldInDBSet, uniqueFields, uniqueFieldInDB, midTableNumber, taskID,
                        getUniqueFieldNotEmptyQFilter(tmpUniques), dateFieldSet);
                globalRepeatSyncSucIdMap.put(uniqueFields, globalRepeatSyncSucIdSet);
            }
        });
    }

    /**
     * 获取唯一性字段不为空条件
     *
     * @param uniqueFieldArray 唯一性字段数组
     * @return 不为空的查询条件
     */
    private QFilter getUniqueFieldNotEmptyQFilter(String[] uniqueFieldArray) {
        // Returns null for an empty array. Otherwise the first field's condition is the base and
        // each later field's condition is combined with and.
        QFilter qFilter = null;
        for (String uniqueField : uniqueFieldArray) {
            // A field missing from midTableFieldMap gives a null prop, which falls into the plain
            // isNotNull branch.
            IDataEntityProperty prop = midTableFieldMap.get(uniqueField);
            if (qFilter == null) {
                qFilter = getNotEmptyFilter(uniqueField, prop);
            } else {
                qFilter.and(getNotEmptyFilter(uniqueField, prop));
            }
        }
        return qFilter;
    }

    /**
     * 获取不为空的查询条件
     *
     * @param uniqueField 唯一性字段的单个字段
     * @param prop        字段属性
     * @return 不为空的查询条件
     */
    private QFilter getNotEmptyFilter(String uniqueField, IDataEntityProperty prop) {
        QFilter qFilter;
        // 字符串字段查询条件不能为空字符串
        if ((prop instanceof TextProp) || (prop instanceof LargeTextProp) || (prop instanceof VarcharProp)
            || (prop instanceof MuliLangTextProp) || (prop instanceof ComboProp)) {
            qFilter = QFilter.notEqualsContainsEmpty(uniqueField, null);
            qFilter.and(new QFilter(uniqueField, "!=", ""));
        } else {
            qFilter = QFilter.isNotNull(uniqueField);
        }
        return qFilter;
    }

    /**
     * 对导入的数据进行数据清洗校验
     *
     * @param execTaskId 清洗任务id
     * @param dys        清洗数据
     */
    public void handleData(Long execTaskId, DynamicObject[] dys) {
        // The elapsed time logged at the end covers base data loading, all checks and the save.
        long beginTime = System.currentTimeMillis();
        // 加载基础资料值
        LOG.info(ResManager.loadKDString("数据清洗：开始加载基础资料", "InitValidateServiceHandle_3", "hdtc-hrdm-business"));
        LOG.info("InitValidate: bdFieldMap key-value： {}", this.bdFieldMap);
        // Must come before validateBDExists, whose existence check reads the records loaded into
        // baseDataMap.
        loadBaseData(dys);
        LOG.info(
            ResManager.loadKDString("数据清洗：开始校验必填和存在性必录字段，必录字段:{0}", "InitValidateServiceHandle_4", "hdtc-hrdm-business",
                mustinputFieldMap.keySet().toString()));

        LOG.info("InitValidate: existFieldMap key-value： {}", this.existFieldMap);
        LOG.info("InitValidate: mustInputFieldMap key-value： {}", this.mustinputFieldMap);
        // 校验必填和存在性，
        List<DynamicObject> errorDys = validateBDExists(dys);
        LOG.info(ResManager.loadKDString("数据清洗：校验组合唯一性和单个字段唯一性。", "InitValidateServiceHandle_5", "hdtc-hrdm-business"));
        // 校验唯一性
        errorDys.addAll(validateUnique(dys));
        LOG.info(
            ResManager.loadKDString("数据清洗：校验唯一性结束。校验信息已落库。", "InitValidateServiceHandle_8", "hdtc-hrdm-business"));
        // Flags rows whose business key matches more than one existing business record.
        errorDys.addAll(validateBizUnique(dys));
        LOG.info(ResManager.loadKDString("数据清洗：校验业务数据唯一性结束。校验信息已落库。", "InitValidateServiceHandle_23",
            "hdtc-hrdm-business"));

        String importHisVersion = taskInfo.getImportHisVersion();
        // Only the values "1" and "2" take the history-version branch. Any other value goes to the
        // tree-model cascade in the else branch.
        if (HRStringUtils.equalsAny(importHisVersion, "1", "2")) {
            OperateEnum operateEnum = OperateEnum.INITCHECK;
            MidTableDataHandleHelper midTableDataHandleHelper =
                new MidTableDataHandleHelper(taskInfo.getMidTableNumber(), taskInfo.getEntityNumber(),
                    taskInfo.getBussinessKey());
            // 校验历史版本数据是否存在对应的底座BO数据和当前版本数据
            if (HRStringUtils.equals(importHisVersion, "1")) {
                // Value "1": each row must match exactly one current business record, and the
                // latest version of each record needs an end date.
                errorDys.addAll(validateHisExists(dys));
                errorDys.addAll(validateHisVersionMustInputEndDate(dys));
            } else if (HRStringUtils.equals(importHisVersion, "2")) {
                LOG.info("begin validate has hand made data.execTaskId:{}", execTaskId);
                // Value "2": the helper flags rows based on business data not imported through the
                // mid table, and the continuity check runs only for the NO_INTERRUPTION_NO_OVERLAP
                // model.
                errorDys.addAll(validateHasHandmadeData(dys));
                EntityInheritTypeEnum entityInheritTypeEnum =
                    HisModelServiceHelper.queryEntityModelType(taskInfo.getEntityNumber());
                if (EntityInheritTypeEnum.NO_INTERRUPTION_NO_OVERLAP.equals(entityInheritTypeEnum)) {
                    errorDys.addAll(midTableDataHandleHelper.valiDateHisContinuity(dys, operateEnum));
                }
            }

            // 筛选关联数据状态
            Map<String, List<DynamicObject>> midTableDataMap = Maps.newHashMap();
            // Groups the batch by main entity, so rows that belong together can fail together
            // below.
            Stream.of(dys).forEach(dy -> midTableDataHandleHelper.distributeMainEntity(dy, midTableDataMap));

            // A row failed by several checks appears several times in errorDys; the ID set removes
            // the repeats.
            Set<Long> checkFailIds = errorDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(checkFailIds)) {
                midTableDataMap.forEach((key, dyList) -> {
                    Set<Long> batchDyIds = dyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                    // Groups without any failed row are left unchanged.
                    if (batchDyIds.stream().noneMatch(checkFailIds::contains)) {
                        return;
                    }
                    // Rows that failed on their own keep their own message. Every other row in a
                    // group with a failure gets relErrorMsg appended.
                    dyList.forEach(dy -> {
                        if (checkFailIds.contains(dy.getLong("id"))) {
                            return;
                        }
                        String errorMsg = HrdmDynamicObjectUtils.getBigText(dy, "initerrormsg");
                        HrdmDynamicObjectUtils.setBigText(dy, "initerrormsg",
                            errorMsg + midTableDataHandleHelper.relErrorMsg);
                        String oldStatus = dy.getString("initstatus");
                        // A row still at the success status moves to the related-error status; any
                        // other status becomes the plain error status.
                        String newStatus = operateEnum.getSuccessStatus().equals(oldStatus)
                            ? operateEnum.getRelatedErrorStatus() : operateEnum.getErrorStatus();
                        dy.set("initstatus", newStatus);
                    });
                });
            }
        } else {
            Map<Boolean, Map<String, String>> treeModelResultMap = taskInfo.getTreeModelResultMap();
            // The tree-model cascade runs only when the result map has a TRUE entry naming the
            // layer fields.
            if (treeModelResultMap.containsKey(Boolean.TRUE)) {
                curVersonTreeModelHandle(dys, treeModelResultMap);
            }
        }

        // Saves the whole batch, passing rows included, so the statuses and messages set above are
        // persisted together.
        HRBaseServiceHelper saveHelper = new HRBaseServiceHelper(this.midTableNumber);
        saveHelper.save(dys);
        LOG.info(ResManager.loadKDString("数据清洗：数据清洗线程（事务Id{0}）已结束，完成该批次数据清洗，耗时{1}毫秒。", "InitValidateServiceHandle_6",
            "hdtc-hrdm-business", execTaskId, System.currentTimeMillis() - beginTime));
    }

    /**
     * Spreads failures down the tree within one batch. For rows A (failed), B (parent A) and C
     * (parent B), sorting gives A, B, C; B fails because A is in the failed set, B's value is then
     * added, and C fails in the same pass.
     */
    private void curVersonTreeModelHandle(DynamicObject[] dys, Map<Boolean, Map<String, String>> treeModelResultMap) {
        Map<String, String> fiedRelMap = treeModelResultMap.get(Boolean.TRUE);
        String curLayer = fiedRelMap.get("curentlayer");
        String parentLayer = fiedRelMap.get("parentlayer");

        DynamicObject[] sortedDys = topologicalSort(dys, curLayer, parentLayer);
        // The failed set starts from rows already at the error status. It is then extended while
        // the cascade runs.
        Set<String> initValidateFialDataSet =
            Arrays.stream(sortedDys).filter(dyc -> HRStringUtils.equals(dyc.getString("initstatus"),
                    OperateEnum.INITCHECK.getErrorStatus())).map(dyc -> dyc.getString(curLayer))
                .collect(Collectors.toSet());

        // Only rows still at the success status can be failed by the cascade; rows with another
        // status are left as they are.
        Arrays.stream(sortedDys).filter(dyc ->
            HRStringUtils.equals(dyc.getString("initstatus"), OperateEnum.INITCHECK.getSuccessStatus())).forEach(dyc -> {
            String parentVal = dyc.getString(parentLayer);
            String curLayerVal = dyc.getString(curLayer);

            // %1$s is the parent-layer field's display name and %2$s the parent value.
            String curErrMsg = ResManager.loadKDString("因为%1$s：%2$s对应数据行清洗失败，导致当前数据行被动清洗失败，请先处理%1$s对应行的数据。",
                "InitValidateServiceDeal_2", "hdtc-hrdm-business",
                midTableFieldMap.get(parentLayer).getDisplayName().getLocaleValue(), parentVal);

            // Because parents come earlier in sortedDys, a parent failed by the cascade is already
            // in the set when its children are reached.
            if (initValidateFialDataSet.contains(parentVal)) {
                initValidateFialDataSet.add(curLayerVal);
                // setBigText overwrites the message here instead of appending to it.
                HrdmDynamicObjectUtils.setBigText(dyc, "initerrormsg", curErrMsg);
                dyc.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }
        });
    }

    /**
     * 拓扑排序（支持树形无环及孤立节点）
     */
    private DynamicObject[] topologicalSort(DynamicObject[] dys, String curLayer, String parentLayer) {
        // Null or single-row input is returned unchanged.
        if (dys == null || dys.length <= 1) {
            return dys;
        }

        // 1. 构建映射：curLayerVal -> DynamicObject（忽略 null 值）
        Map<String, DynamicObject> curLayerValToDy = new LinkedHashMap<>();
        for (DynamicObject dy : dys) {
            String curLayerVal = dy.getString(curLayer);
            if (curLayerVal != null) {
                curLayerValToDy.put(curLayerVal, dy);
            }
        }

        // 2. 构建父子关系映射（只包含有效父子关系）
        Map<String, List<String>> parentToChildren = new LinkedHashMap<>();
        for (DynamicObject dy : dys) {
            String parentVal = dy.getString(parentLayer);
            String curLayerVal = dy.getString(curLayer);
            if (parentVal != null && !parentVal.isEmpty() && curLayerVal != null) {
                parentToChildren.computeIfAbsent(parentVal, k -> new ArrayList<>()).add(curLayerVal);
            }
        }

        // 3. 找出所有根节点：curLayerVal 不为 null 且 其父节点不存在于 curLayerValToDy 中
        List<String> roots = new ArrayList<>();
        for (DynamicObject dy : dys) {
            String parentVal = dy.getString(parentLayer);
            String curLayerVal = dy.getString(curLayer);
            if (curLayerVal != null &&
                (parentVal == null || parentVal.isEmpty() || !curLayerValToDy.containsKey(parentVal))) {
                roots.add(curLayerVal);
            }
        }

        // 4. BFS 拓扑排序（仅处理图中节点）
        List<DynamicObject> result = new ArrayList<>(dys.length);
        Queue<String> queue = new LinkedList<>(roots);
        // visited stops a child reached twice, or a value shared by several rows, from being
        // emitted again.
        Set<String> visited = new HashSet<>(16);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (visited.contains(current)) {
                continue;
            }
            visited.add(current);

            // 添加当前节点
            result.add(curLayerValToDy.get(current));

            // 处理子节点
            List<String> children = parentToChildren.getOrDefault(current, Collections.emptyList());
            for (String child : children) {
                if (!visited.contains(child)) {
                    queue.add(child);
                }
            }
        }

        // 5. 补充未被访问的节点（即游离节点）
        for (DynamicObject dy : dys) {
            String curLayerVal = dy.getString(curLayer);
            if (curLayerVal != null && !visited.contains(curLayerVal)) {
                result.add(dy);
            }
        }

        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 校验是否存在非中间表导入的数据
     *
     * @param dys 需要校验的数据集合
     */
    private List<DynamicObject> validateHasHandmadeData(DynamicObject[] dys) {
        // Gets the base data info for the batch from the entity's init handle and lets
        // BizDataHandleHelper flag rows; the flagged rows are returned for handleData to merge.
        BizDataHandleHelper bizDataHandleHelper =
            new BizDataHandleHelper(midTableNumber, entityCode, taskInfo.getBussinessKey());
        Map<String, List<DynamicObject>> baseDataInfoMap =
            InitMidOpHandleFactory.getInitMidOpHandle(this.entityCode, taskInfo.getBussinessKey(), midTableNumber,
                null, null, 0).getBaseDataInfoMap(dys);
        return bizDataHandleHelper.validateHasHandmadeData(dys, baseDataInfoMap, OperateEnum.INITCHECK);
    }

    /**
     * A row fails when its key, looked up in the existing business data, has more than one match,
     * since the record to update can't be chosen. For example, business key "number|bsed" gives
     * the field set {"number"}, and a value "E001" is looked up as "E001|".
     */
    private List<DynamicObject> validateBizUnique(DynamicObject[] dys) {
        // 生效日期不参与唯一校验
        Set<String> uniqueKeySet =
            Splitter.on("|").trimResults().omitEmptyStrings().splitToStream(taskInfo.getBussinessKey())
                .collect(Collectors.toSet());
        uniqueKeySet.remove("bsed");
        List<DynamicObject> errorDyList = Lists.newArrayListWithExpectedSize(dys.length);
        Map<String, List<DynamicObject>> bizDataMap =
            InitMidOpHandleFactory.getInitMidOpHandle(this.entityCode, taskInfo.getBussinessKey(), this.midTableNumber,
                null, null, 0).queryExsitBizData(dys);
        String errorMsg = ResManager.loadKDString("使用数据替换唯一值找到多条符合条件的数据，无法确定需要更新的数据，请调整中间表的数据替换唯一值条件。",
            "InitValidateServiceHandle_17", "hdtc-hrdm-business");
        Arrays.stream(dys).forEach(dy -> {
            String uniqueKey = getUniqueKey(uniqueKeySet, dy);
            List<DynamicObject> dynList = bizDataMap.get(uniqueKey);
            // No match or a single match passes without a message.
            if (!CollectionUtils.isNotEmpty(dynList) || dynList.size() <= 1) {
                return;
            }
            HrdmDynamicObjectUtils.setBigText(dy, "initerrormsg", HrdmDynamicObjectUtils.getBigText(dy, "initerrormsg") + errorMsg);
            dy.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            errorDyList.add(dy);
        });
        return errorDyList;
    }

    /**
     * Appends each field's value followed by "|" in the set's iteration order. A null value is
     * appended as the text "null".
     */
    private String getUniqueKey(Set<String> uniqueKeySet, DynamicObject dyn) {
        StringBuilder sb = new StringBuilder();
        for (String uniqueField : uniqueKeySet) {
            sb.append(dyn.getString(uniqueField));
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * Requires the latest version of each record to have an end date in bsled. Rows are grouped by
     * business key, sorted within each group by bsed with the latest first, and only that first
     * row is checked.
     */
    private List<DynamicObject> validateHisVersionMustInputEndDate(DynamicObject[] dys) {
        List<DynamicObject> checkedErrDys = Lists.newArrayListWithExpectedSize(dys.length);
        List<String> entityOnlyKeyList =
            Splitter.on("|").trimResults().omitEmptyStrings().splitToStream(taskInfo.getBussinessKey())
                .collect(Collectors.toList());
        entityOnlyKeyList.remove("bsed");
        // Only the first key field other than bsed is used for grouping. The business key must
        // name at least one such field, and every row needs a non-null bsed for the sort.
        String uniqueField = entityOnlyKeyList.get(0);
        Map<String, List<DynamicObject>> rusultMap = Arrays.stream(dys).collect(Collectors.groupingBy(
            dyc -> dyc.getString(uniqueField), Collectors.collectingAndThen(Collectors.toList(),
                list -> list.stream()
                    .sorted((o1, o2) -> o2.getDate("bsed").compareTo(o1.getDate("bsed")))
                    .collect(Collectors.toList()))));
        rusultMap.values().forEach(list -> {
            DynamicObject dyc = list.get(0);
            Date bsled = list.get(0).getDate("bsled");
            if(bsled == null){
                // The message uses the display name of bsled taken from the row's own entity type.
                IDataEntityProperty property = list.get(0).getDataEntityType().getProperties().get("bsled");
                String fielName = property.getDisplayName().getLocaleValue();
                String curErrMsg = ResManager.loadKDString("最后一个历史版本数据的\"%1$s\"字段值不能为空。", "InitValidateServiceHandle_17",
                    "hdtc-hrdm-business", fielName);
                String errorMsg = HrdmDynamicObjectUtils.getBigText(dyc, "initerrormsg");
                HrdmDynamicObjectUtils.setBigText(dyc, "initerrormsg", errorMsg + curErrMsg);
                dyc.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                checkedErrDys.add(dyc);
            }
        });
        return checkedErrDys;
    }

    /**
     * Each row must match exactly one current business record by its entity key. No match adds the
     * "not found" message; more than one adds the "multiple" message.
     */
    private List<DynamicObject> validateHisExists(DynamicObject[] dys) {
        List<DynamicObject> checkedErrDys = Lists.newArrayListWithExpectedSize(dys.length);
        List<QFilter> qFilterList = Lists.newArrayList();
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityCode);
        // The current-version filter is added only when the entity has a history model
        // configuration.
        if (hisModelEntityConfig != null) {
            qFilterList.add(new QFilter("iscurrentversion", "=", "1"));
        }
        Map<String, List<DynamicObject>> baseDataInfoMap =
            InitMidOpHandleFactory.getInitMidOpHandle(this.entityCode, taskInfo.getBussinessKey(), this.midTableNumber,
                null, null, 0).getBaseDataInfoMap(dys);
        BizDataHandleHelper bizDataHandleHelper =
            new BizDataHandleHelper(midTableNumber, entityCode, taskInfo.getBussinessKey());
        Map<String, List<DynamicObject>> bizDataMap =
            bizDataHandleHelper.getBizMoreData(dys, baseDataInfoMap, true, qFilterList);

        Map<Long, String> midIdAndUniqueValueMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
        // The key is the raw values of the helper's key fields concatenated without a separator.
        // The lookup below succeeds only when bizDataMap uses the same concatenation.
        for(DynamicObject midDyn : dys) {
            StringBuilder sb = new StringBuilder();
            for(String key : bizDataHandleHelper.getEntityOnlyKeySet()) {
                sb.append(midDyn.get(key));
            }
            midIdAndUniqueValueMap.put(midDyn.getLong("id"), sb.toString());
        }

        Arrays.stream(dys).forEach(dyn -> {
            Long id = dyn.getLong("id");
            String uniqueValue = midIdAndUniqueValueMap.get(id);
            if (!bizDataMap.containsKey(uniqueValue)) {
                String curErrMsg = ResManager.loadKDString("当前数据在业务侧不存在当前版本数据（BO），请先迁移当前版本数据。",
                    "InitValidateServiceDeal_0", "hdtc-hrdm-business");
                String errorMsg = HrdmDynamicObjectUtils.getBigText(dyn, "initerrormsg");
                HrdmDynamicObjectUtils.setBigText(dyn, "initerrormsg", errorMsg + curErrMsg);
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                checkedErrDys.add(dyn);
            } else {
                int count = bizDataMap.get(uniqueValue).size();
                if (count > 1) {
                    String curErrMsg = ResManager.loadKDString("当前数据在业务侧存在多个当前版本数据（BO），请修复错误数据或修改数据替换唯一值。",
                        "InitValidateServiceDeal_1", "hdtc-hrdm-business");
                    String errorMsg = HrdmDynamicObjectUtils.getBigText(dyn, "initerrormsg");
                    HrdmDynamicObjectUtils.setBigText(dyn, "initerrormsg", errorMsg + curErrMsg);
                    dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                    checkedErrDys.add(dyn);
                }
            }
        });
        return checkedErrDys;
    }

    /**
     * 构建字段校验配置Map
     *
     * @param templateEntryCol 模板配置中的单据体集合
     * @param entityNumber     模板配置的实体编码
     */
    private void buildFieldConfigMap(DynamicObjectCollection templateEntryCol, String entityNumber) {

        // Rows that are not imported, and header rows, are skipped. One row may enter the
        // required, base data and unique maps at the same time.
        for (DynamicObject entryDyn : templateEntryCol) {
            // 不需要导入的行，单据头行，跳过
            if (!entryDyn.getBoolean("isimport") || entryDyn.getBoolean("istablehead")) {
                continue;
            }
            // 必填字段map
            if (entryDyn.getBoolean("ismustinput")) {
                // For a base data field, the name shown in the required message is the field name,
                // a dot, and the display name of the import property in the referenced entity.
                String fieldName = entryDyn.getString("entityname");
                if (entryDyn.getBoolean("isbasedata")) {
                    String entryEntityNumber = entryDyn.getString("entitynumber");
                    String importProp = entryDyn.getString("importprop");
                    String entityId = getRelBaseDataNumber(entityNumber, entryEntityNumber);
                    BasedataEntityType dataEntityType =
                        (BasedataEntityType)MetadataServiceHelper.getDataEntityType(entityId);
                    String numberProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
                    fieldName = fieldName + "." + dataEntityType.getProperty(numberProp).getDisplayName()
                        .getLocaleValue();
                }
                // Keyed by numberalias, the mid-table column name, which validateMustInput reads
                // from each row.
                this.mustinputFieldMap.put(entryDyn.getString("numberalias"), fieldName);
            }
            // 基础资料字段
            if (entryDyn.getBoolean("isbasedata")) {
                String importProp = entryDyn.getString("importprop");
                String fieldName = entryDyn.getString("numberalias");
                String entryEntityNumber = entryDyn.getString("entitynumber");
                // The import property is resolved against the base data entity the field refers
                // to, not against the target entity.
                importProp = HrdmDynamicObjectUtils.getImportProp(importProp, getRelBaseDataNumber(entityNumber, entryEntityNumber));
                this.bdFieldMap.put(fieldName, importProp);
                // Only fields with isvalidateexist true get an entry, so validateExists only tests
                // for the key.
                if(entryDyn.getBoolean("isvalidateexist")){
                    this.existFieldMap.put(fieldName,entryDyn.getBoolean("isvalidateexist"));
                }
            }
            // 唯一性校验
            if (entryDyn.getBoolean("isvalidateunique")) {
                String fieldName = entryDyn.getString("numberalias");
                // Each flagged field is its own single-field group and also a temporary field
                // needing a non-empty condition, unless buildTmpValidateField removes it
                // afterwards.
                this.combinedUniqueFieldSet.add(fieldName);
                this.entryUniqueFieldSet.add(fieldName);
            }
        }

    }

    /**
     * 找出实体下与字段同名的属性，返回其关联的基础资料实体编码
     * @param entityNumber 实体编码
     * @param fieldName 字段名称
     * @return 关联的基础资料实体编码
     */
    private String getRelBaseDataNumber(String entityNumber, String fieldName) {
        // For a query entity, its main entity and then each join entity are searched in order,
        // stopping at the first that has a matching property. Basedata and bill entities are
        // searched directly, and any other type finds nothing.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<IDataEntityProperty> baseDataProFieldList = Lists.newArrayList();
        if(dataEntityType instanceof QueryEntityType){
            List<JoinEntity> joinEntitys = ((QueryEntityType)dataEntityType).getJoinEntitys();
            List<String> entityNameList = Lists.newArrayList(((QueryEntityType)dataEntityType).getEntityName());
            joinEntitys.forEach(entity -> entityNameList.add(entity.getEntityName()));
            for(String entityName : entityNameList){
                if(CollectionUtils.isEmpty(baseDataProFieldList)){
                    collectPropertiesByName(entityName, fieldName, baseDataProFieldList);
                }
            }
        }else if((dataEntityType instanceof BasedataEntityType) || (dataEntityType instanceof BillEntityType)){
            collectPropertiesByName(entityNumber, fieldName, baseDataProFieldList);
        }

        // 实体下没找到对应的属性，说明字段已更名
        if(CollectionUtils.isEmpty(baseDataProFieldList)){
            // Reached when no property with that name exists; the message asks the user to
            // regenerate the cache table.
            throw new KDHrdmException(String.format(Locale.ROOT, ResManager.loadKDString("当前基础资料实体：%1$s中，字段%2$s已更名。请前往“中间表配置”菜单重新生成缓存表后重试。", "InitValidateServiceHandle_15", "hdtc-hrdm-business"), entityNumber,
                fieldName));
        }
        // When several properties match, the first one found decides the referenced base data
        // entity.
        return HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(baseDataProFieldList.get(0));
    }

    /**
     * 从数据实体（含单据体）中获取对应的属性
     */
    private void collectPropertiesByName(String entityNumber, String fieldName, List<IDataEntityProperty> baseDataProFieldList) {
        // Adds every property with that name, whether top-level or directly inside an entry.
        // Properties nested one entry deeper are not searched.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        properties.stream().forEach(pro -> {
            if(pro instanceof EntryProp){
                DataEntityPropertyCollection entryProperties =
                        ((EntryProp)pro).getDynamicCollectionItemPropertyType().getProperties();
                baseDataProFieldList.addAll(entryProperties.stream()
                        .filter(entryPro -> HRStringUtils.equals(entryPro.getName(), fieldName))
                        .collect(Collectors.toList()));
            }else{
                if(HRStringUtils.equals(pro.getName(), fieldName)){
                    baseDataProFieldList.add(pro);
                }
            }
        });
    }

    /**
     * 根据模板配置构建唯一性校验信息
     */
    private void buildUniqueFieldsByTpl(String uniqueString, DynamicObjectCollection templateEntryCol) {
        // 构建唯一性字段信息，
        List<List<String>> uniqueFieldList = Lists.newArrayListWithCapacity(HRDMConstants.LIST_SIZE);
        // The scheme's field names, with empty pieces dropped, decide which template rows count as
        // unique fields below.
        List<String> uniqueFields = Arrays.stream(uniqueString.split(",")).filter(field -> HRStringUtils.isNotEmpty(field))
            .collect(Collectors.toList());
        List<String> headFieldList = null;
        List<String> entryFieldList = null;

        // Nothing is added when the template has no rows.
        if (templateEntryCol == null) {
            return;
        }
        for (DynamicObject entryDyn : templateEntryCol) {
            // Rows whose entitynumber equals the target entity are skipped, as are null rows.
            if (entryDyn == null || HRStringUtils.equals(entryDyn.getString("entitynumber"), this.entityCode)) {
                continue;
            }
            // The first header row opens the header group. Each later header row opens an entry
            // group that starts as a copy of the header fields, so each entry group means header
            // plus entry fields.
            if (entryDyn.getBoolean("istablehead")) {
                if (headFieldList == null) {
                    headFieldList = new ArrayList<>();
                    uniqueFieldList.add(headFieldList);
                    continue;
                } else {
                    // 再次出现头行时，移除上一组为空的分录字段列表
                    if (entryFieldList != null && entryFieldList.size() <= 0) {
                        // An entry group left with no fields is dropped when the next header row
                        // starts a new one.
                        uniqueFieldList.remove(entryFieldList);
                    }
                    entryFieldList = new ArrayList<>();
                    entryFieldList.addAll(headFieldList);
                    uniqueFieldList.add(entryFieldList);
                    continue;
                }
            } else if (headFieldList != null && entryDyn != null
                && uniqueFields.contains(entryDyn.getString("numberalias")) && entryFieldList == null) {
                // Scheme fields before the second header row belong to the header group. After
                // that, scheme fields go only to the latest entry group.
                headFieldList.add(entryDyn.getString("numberalias"));
                continue;
            } else if (entryFieldList != null && entryDyn != null
                && uniqueFields.contains(entryDyn.getString("numberalias"))) {
                entryFieldList.add(entryDyn.getString("numberalias"));
                continue;
            }
        }

        // 存在多组字段时，确定使用单据级或分录级唯一性
        if (uniqueFieldList.size() > 1) {
            final List<String> finalHeadFields = headFieldList;
            // 过滤出有分录字段的校验字段列表（多列）
            List<List<String>> tmpList = uniqueFieldList.stream()
                .filter(fields -> {
                    // A group larger than the header group holds at least one entry field of its
                    // own.
                    return fields.size() > finalHeadFields.size();
                }).collect(Collectors.toList());

            // 无分录字段时仅使用单据级唯一性，否则收集各分录的临时唯一性字段
            if (CollectionUtils.isEmpty(tmpList)) {
                // If no entry group adds a field, only the first group, the header group, is kept.
                uniqueFieldList = uniqueFieldList.subList(0, 1);
            } else {
                uniqueFieldList = tmpList;
                for (int i = 0; i < uniqueFieldList.size(); i++) {
                    List<String> entryUniqueFieldList = uniqueFieldList.get(i);
                    // The entry-only fields of each kept group get a non-empty condition in the
                    // duplicate query, so rows lacking those values are not grouped as duplicates.
                    entryUniqueFieldSet.addAll(entryUniqueFieldList.stream()
                        .filter(entryUniqueField -> !finalHeadFields.contains(entryUniqueField))
                        .collect(Collectors.toSet()));
                }

            }
        }

        // 将唯一性校验字段添加到字段校验信息中
        this.combinedUniqueFieldSet.addAll(uniqueFieldList.stream().map(fieldList -> fieldList.stream().collect(Collectors.joining(",")))
            .collect(Collectors.toSet()));
    }

    /**
     * 构建底座属性Map<String, IDataEntityProperty>
     */
    private void buildFieldMap() {
        // On a name clash the later property wins, both within an entity and across join entities.
        // A name shared by the main and a join entity therefore points at the join entity's
        // property.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.entityCode);
        fieldMap = dataEntityType.getProperties().stream().collect(Collectors
            .toMap(IMetadata::getName, pro -> pro, (value1, value2) -> value2));

        // 应用模型实体，需要将关联实体的字段放入fieldMap
        if (dataEntityType instanceof QueryEntityType) {
            // 存在平级应用模型关联的场景
            List<MainEntityType> allJoinEntityType = ((QueryEntityType)dataEntityType).getAllJoinEntityType();
            for (MainEntityType mainEntityType : allJoinEntityType) {
                fieldMap.putAll(mainEntityType.getProperties().stream().collect(Collectors
                    .toMap(IMetadata::getName, pro -> pro, (value1, value2) -> value2)));
            }
        }

        // 存在单据体，需要将其字段放入fieldMap
        List<IDataEntityProperty> entryPropList = fieldMap.values().stream()
            .filter(pro -> pro instanceof EntryProp)
            .collect(Collectors.toList());
        // Without entry properties the top-level map is complete.
        if (CollectionUtils.isEmpty(entryPropList)) {
            return;
        }
        // Entry fields are lifted to the top level and the entry property itself is removed. id
        // and seq are skipped so they don't replace the header's own properties, but any other
        // entry field sharing a header field's name does replace it.
        entryPropList.stream().forEach(entryProp -> {
            ((EntryProp)entryProp).getDynamicCollectionItemPropertyType().getProperties().stream()
                .filter(pro -> !this.ENTRY_FILTER_FIELD.contains(pro.getName()))
                .forEach(pro -> {
                    this.fieldMap.put(pro.getName(), pro);
                });
            this.fieldMap.remove(entryProp.getName());
        });

    }

    /**
     * 初始化midTableFieldMap和dateFieldSet
     */
    private void buildMidTableFieldMap() {
        // 构建中间表字段实体属性
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(midTableNumber);
        // On a name clash the first property is kept.
        this.midTableFieldMap = dataEntityType.getProperties().stream()
            .collect(Collectors.toMap(IMetadata::getName, pro -> pro, (pro1, pro2) -> pro1));
        // 获取日期类型字段
        this.dateFieldSet =
            dataEntityType.getProperties().stream().filter(it -> it.getPropertyType().getName().equals("java.util.Date"))
                .map(it -> it.getAlias()).collect(Collectors.toSet());
    }

    /**
     * 加载基础资料
     *
     * @param dys 清洗数据
     */
    private void loadBaseData(DynamicObject[] dys) {
        // Only fields whose target property is a BasedataProp or MulBasedataProp are loaded;
        // others, including names missing from fieldMap, load nothing.
        Set<String> bdFieldSet = this.bdFieldMap.keySet();
        bdFieldSet.forEach(fieldName -> {
            IDataEntityProperty prop = fieldMap.get(fieldName);
            Set<String> fieldValSet = new HashSet<>();
            if (prop instanceof BasedataProp) {
                // Collects the distinct single values of this batch, null included, and loads
                // records whose import property matches them.
                Arrays.stream(dys).map(dyc -> dyc.getString(fieldName))
                    .forEach(fieldVal -> fieldValSet.add(fieldVal));
                String entityType = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(prop);
                baseDataMapSetVal(bdFieldMap.get(fieldName), fieldValSet, entityType);
            } else if (prop instanceof MulBasedataProp) {
                // Multi values are comma-separated text. "D01, D02,," is trimmed and split into
                // D01 and D02, with empty pieces dropped.
                Arrays.stream(dys).map(dyc -> HrdmDynamicObjectUtils.getBigText(dyc, fieldName))
                    .forEach(fieldVal -> fieldValSet
                        .addAll(new HashSet<String>(Lists.newArrayList(Splitter.on(",").trimResults()
                            .omitEmptyStrings().splitToList(fieldVal)))));
                String entityType = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(prop);
                baseDataMapSetVal(bdFieldMap.get(fieldName), fieldValSet, entityType);
            }
        });
    }

    /**
     * basedatamap赋值
     *
     * @param importProp  导入属性
     * @param fieldValSet 基础资料字段值
     * @param entityType  实体类型
     */
    private void baseDataMapSetVal(String importProp, Set<String> fieldValSet, String entityType) {
        // The per-entity map is created on first use and kept across batches, so records loaded
        // for earlier batches stay available.
        if (!baseDataMap.containsKey(entityType)) {
            baseDataMap.put(entityType, Maps.newConcurrentMap());
        }
        Map<String, List<DynamicObject>> dycMap = baseDataMap.get(entityType);
        // Only id and the import property are selected, keyed for lookup by the import property
        // value.
        List<DynamicObject> dys = midTableDomainService.loadBaseDataFromDBByImportProp(entityType, fieldValSet,
            "id," + importProp, importProp);
        dys.forEach(dyc -> {
            // 同一导入属性值可对应多条数据，按id去重
            List<DynamicObject> dynList = dycMap.getOrDefault(dyc.getString(importProp), Lists.newArrayList());
            long id = dyc.getLong("id");
            boolean exist = dynList.stream().anyMatch(dyn -> id == dyn.getLong("id"));
            if (!exist) {
                dynList.add(dyc);
                dycMap.put(dyc.getString(importProp), dynList);
            }
        });
    }

    /**
     * 校验重复性
     *
     * @param dys 中间表描述
     * @return 错误集合
     */
    private List<DynamicObject> validateUnique(DynamicObject[] dys) {
        // The one builder is shared by all rows and cleared after each, so messages never leak
        // from one row into the next.
        List<DynamicObject> errorDys = Lists.newArrayListWithExpectedSize(dys.length);
        // 校验信息内容
        StringBuilder errMsgBuidler = new StringBuilder();
        Arrays.stream(dys).forEach(dyn -> {
            // 若存在组合唯一性字段校验
            combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
                Set<Long> combinedRepeatIdSet = repeatIdMap.get(uniqueFields);

                // A row in a group's duplicate set gets that group's message. A row breaking
                // several groups gets one message per group.
                if (combinedRepeatIdSet.contains(dyn.getPkValue())) {
                    errMsgBuidler.append(getUniqueMsg(uniqueFields));
                } else {
                    // The sync-success set is checked only when the row is not a duplicate for
                    // that group, and its message is added at most once per row even if several
                    // groups match.
                    if (HRStringUtils.equals(entityCode, VALIDATE_SYNC_SUCCESS_ENTITY_CODE)) {
                        Set<Long> globalRepeatSyncSucIdSet = globalRepeatSyncSucIdMap.get(uniqueFields);
                        if (globalRepeatSyncSucIdSet.contains(dyn.getPkValue())
                            && errMsgBuidler.indexOf(GLOBAL_VERIFY_REPEAT_SYNC_SUCCESS_MSG) < 0) {
                            errMsgBuidler.append(GLOBAL_VERIFY_REPEAT_SYNC_SUCCESS_MSG);
                        }
                    }
                }
            });

            // 添加错误消息
            if (errMsgBuidler.length()>0) {
                HrdmDynamicObjectUtils.setBigText(dyn, "initerrormsg",
                    HrdmDynamicObjectUtils.getBigText(dyn, "initerrormsg") + errMsgBuidler);

                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                errorDys.add(dyn);
            }

            // 重置错误消息
            errMsgBuidler.setLength(0);
        });
        return errorDys;
    }

    /**
     * 校验存在性
     *
     * @param dys 中间表描述
     * @return 错误集合
     */
    private List<DynamicObject> validateBDExists(DynamicObject[] dys) {
        // Collects required, combo and existence problems per row, then overwrites status and
        // message: success with an empty message when none were found, otherwise error with the
        // collected text.
        List<DynamicObject> errorDys = Lists.newArrayListWithExpectedSize(dys.length);
        Arrays.stream(dys).forEach(dyn -> {
            StringBuilder errBuilder = new StringBuilder();

            // 必填字段存在性
            validateMustInput(dyn, errBuilder);
            // 下拉列表字段配置
            validateComboField(dyn, errBuilder);
            // 基础资料字段存在性
            validateExists(dyn, errBuilder);

            // 添加错误消息
            if (HRStringUtils.isEmpty(errBuilder.toString())) {
                dyn.set("initstatus", OperateEnum.INITCHECK.getSuccessStatus());
                dyn.set("initerrormsg", "");
            } else {

                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                HrdmDynamicObjectUtils.setBigText(dyn, "initerrormsg", errBuilder.toString());
                errorDys.add(dyn);
            }
        });
        return errorDys;
    }

    /**
     * 校验必填字段
     *
     * @param errBuilder 校验信息
     */
    private void validateMustInput(DynamicObject dyn, StringBuilder errBuilder) {
        // Each required column whose raw value HrdmObjectUtils treats as empty adds one message,
        // using the display name stored at build time.
        mustinputFieldMap.keySet().stream().forEach(mustinputField -> {
            if (HrdmObjectUtils.isEmpty(dyn.get(mustinputField))) {
                errBuilder.append(ResManager.loadKDString("请填写必填字段“{0}”的值。", "InitValidateServiceHandle_9", "hdtc-hrdbs-business", mustinputFieldMap.get(mustinputField)));
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }
        });
    }

    /**
     * 校验是否为下拉列表合法值
     *
     * @param errBuilder 校验信息
     */
    private void validateComboField(DynamicObject dyn, StringBuilder errBuilder) {
        for (Map.Entry<String, Set<String>> comboFieldEntry : comboFieldMap.entrySet()) {
            String fieldName = comboFieldEntry.getKey();
            String fieldVal = dyn.getString(fieldName);
            IDataEntityProperty property = this.fieldMap.get(fieldName);

            // 允许为空的下拉列表字段，仅当非空时执行合法性校验
            if (!this.mustinputFieldMap.containsKey(fieldName) && HRStringUtils.isEmpty(fieldVal)) {
                continue;
            }
            // 多选下拉字段校验
            if (property instanceof MulComboProp) {
                Set<String> valSet = comboFieldEntry.getValue();
                List<String> valList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(fieldVal);
                valList.forEach(val -> {
                    if (!valSet.contains(val)) {
                        errBuilder.append(ResManager.loadKDString("多选下拉列表字段“{0}”的所有下拉选项值中，无“{1}”此选项值，请修改。",
                            "InitValidateServiceHandle_16", "hdtc-hrdbs-business",
                            midTableFieldMap.get(fieldName).getDisplayName().getLocaleValue(), val));
                    }
                });
                continue;
            }
            // 下拉字段校验
            if (!comboFieldEntry.getValue().contains(fieldVal)) {
                errBuilder.append(ResManager.loadKDString("下拉列表字段“{0}”无法匹配下拉选项值“{1}”。", "InitValidateServiceHandle_13", "hdtc-hrdbs-business",
                    midTableFieldMap.get(fieldName).getDisplayName().getLocaleValue(), dyn.getString(fieldName)));
            }
        }
    }

    /**
     * 校验基础资料字段存在性
     *
     * @param errBuilder 校验信息
     */
    private void validateExists(DynamicObject dyn, StringBuilder errBuilder) {
        // Only base data fields that have a value and are marked for existence checking are
        // examined, against records that loadBaseData put in baseDataMap for this batch.
        for (String fieldName : this.bdFieldMap.keySet()) {
            if (!HrdmObjectUtils.isEmpty(dyn.get(fieldName)) && this.existFieldMap.containsKey(fieldName)) {
                // 基础资料字段存在性校验
                IDataEntityProperty prop = fieldMap.get(fieldName);
                String baseEntityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(prop);
                // A field with no referenced base data entity is not checked.
                if (HRStringUtils.isNotEmpty(baseEntityId)) {
                    Map<String, List<DynamicObject>> tempMap = baseDataMap.get(baseEntityId);
                    String fieldValues;
                    if (prop instanceof MulBasedataProp) {
                        fieldValues = HrdmDynamicObjectUtils.getBigText(dyn, fieldName);
                    } else {
                        fieldValues = dyn.getString(fieldName);
                    }
                    // Values matching more than one record are reported together. "D01,D02" where
                    // only D01 has two records reports "D01".
                    String dbMulFieldValue = Arrays.stream(fieldValues.split(","))
                        .filter(fieldValue -> CollectionUtils.isNotEmpty(tempMap.get(fieldValue))
                            && tempMap.get(fieldValue).size() > 1).collect(Collectors.joining(","));
                    if(HRStringUtils.isNotEmpty(dbMulFieldValue)){
                        errBuilder.append(ResManager.loadKDString(
                                "字段“{0}”所对应值：{1}在基础资料中存在多个，请调整中间表配置的“导入属性”字段，并填写能够匹配到唯一基础资料的值。",
                                "InitValidateServiceHandle_22", "hdtc-hrdbs-business", fieldMap.get(fieldName).getDisplayName().getLocaleValue(),
                                dbMulFieldValue));
                    }

                    // For a multi field every missing piece is collected; a single field is looked
                    // up as one whole string.
                    String filterValue = "";
                    if(prop instanceof MulBasedataProp){
                        filterValue = Arrays.stream(fieldValues.split(","))
                                .filter(fieldValue -> !tempMap.containsKey(fieldValue)).collect(Collectors.joining(","));
                    }else if(!tempMap.containsKey(fieldValues)){
                        filterValue = fieldValues;
                    }
                    // 树形模型中引用本批数据的上级值视为存在
                    if(this.isTreeModel && prop instanceof BasedataProp && this.treeModelValMappingMap.containsKey(prop.getName())){
                        Set<String> curLayerValSet = this.treeModelValMappingMap.get(prop.getName());
                        if(curLayerValSet.contains(fieldValues)){
                            continue;
                        }
                    }

                    if (HRStringUtils.isNotEmpty(filterValue)) {
                        errBuilder.append(ResManager.loadKDString("字段“{0}”所对应值：{1}在基础资料中不存在。",
                                "InitValidateServiceHandle_10", "hdtc-hrdbs-business", fieldMap.get(fieldName).getDisplayName().getLocaleValue(),
                                filterValue));
                    }
                }
            }
        }
    }

    /**
     * Turns a group such as "a,b" into the display names of those mid-table fields, joined by
     * commas, inside the duplicate message.
     */
    private String getUniqueMsg(String uniqueFields) {
        String fieldNames = Arrays.stream(uniqueFields.split(",")).map(uniqueField -> midTableFieldMap.get(uniqueField).getDisplayName().toString())
            .collect(Collectors.joining(","));
        return String.format(Locale.ROOT, ResManager.loadKDString("数据%s不唯一，请检查。", "InitValidateServiceHandle_12",
            "hdtc-hrdbs-business"), fieldNames);
    }

    /**
     * Exposes the mid table this instance validates and saves to.
     */
    public String getMidTableNumber() {
        return midTableNumber;
    }
}
