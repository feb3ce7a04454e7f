/*
 * Builds or updates the designer metadata and physical table of an intermediate table from an
 * import template that names the table, a business object and a tree of fields flagged for import.
 * The constructor walks the template's field tree and builds an ordered alias-to-MidField map;
 * autoGenerateMiddleTableAndMetadata then runs fixed steps that rely on each other's state. It
 * loads or creates the old metadata and copies it, removes and re-adds metadata nodes through the
 * node handlers, and drops main-table language columns. It then saves the metadata and its unit,
 * alters columns, and adds indexes. The MetaInfoContext built in the node step is shared by every
 * later step, so the order of steps must stay as written.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.common.entity.IInitMetadataEntityService;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.ImportTreeEntryBo;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.EntityMetaNodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.EntityTreeNodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.FormMetaNodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.IsvInfoHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.ListMetaNodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.MysqlRowSizeLimitHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.NodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.NodeRepeatHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.handle.UiNodeHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.BizObjectMetaItemInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.MidTableAlterHandle;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.TableInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.IndexUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MetadataUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.TableUtils;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 中间表构造
 */
public class MidTableGenerate {

    private static final Log LOG = LogFactory.getLog(MidTableGenerate.class);

    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String FIELD_ISIMPORT = "isimport";
    private static final String BIZ_OBJECT = "entityobjscope";

    /**
     * Database route of the hrdm_initmidtpl entity, read once when the class loads; every column
     * drop and index call in this class runs against this route.
     */
    private static String dbRouteKey;

    static {
        // An empty object is generated only to reach its entity type and read the route key from
        // it.
        DynamicObject obj = new HRBaseServiceHelper("hrdm_initmidtpl").generateEmptyDynamicObject();
        dbRouteKey = obj.getDataEntityType().getDBRouteKey();
    }

    /**
     * Resolved at construction; it saves the metadata map and the model unit binding.
     */
    private IInitMetadataEntityService iInitMetadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
    /**
     * 中间表编号
     */
    private String midNumber;
    /**
     * 需要导入的业务对象
     */
    private DynamicObject bizObject;
    /**
     * 业务对象编码
     */
    private String bizObjectNumber;

    /**
     * 中间表字段映射
     * key: 导入字段别名，值：业务对象字段信息类
     */
    private LinkedHashMap<String, MidField> midFieldMap = Maps.newLinkedHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);

    /**
     * 业务对象元数据map集合
     */
    private Map<String, Map<String, Object>> bizObjectMetaMap;

    /**
     * 旧的中间表元数据
     */
    private Map<String, Object> midOldMeta;

    /**
     * 新的中间表元数据
     */
    private Map<String, Object> midNewMeta;

    /**
     * 要新增的元数据节点
     */
    private List<String> addNodeList;
    /**
     * 要删除的元数据节点
     */
    private List<String> removeNodeList;
    /**
     * 是否存在当前设计期元数据
     */
    private boolean existMeta;

    /**
     * 实体类型集合
     */
    private List<MainEntityType> entityTypeList;
    /**
     * 中间表构造上下文
     */
    private MetaInfoContext metaInfoContext;

    /**
     * 导入模板实体数据
     */
    private DynamicObject importTemplateDy;

    /**
     * 异常信息记录
     */
    private List<String> errorMsgList = Lists.newArrayList();

    /**
     * 根据导入模板实体数据进行实例化数据
     *
     * @param importTemplateDy 导入模板实体数据
     */
    public MidTableGenerate(DynamicObject importTemplateDy) {
        // init reads everything from this template at once, so later changes to the template
        // object don't change the computed field map.
        this.importTemplateDy = importTemplateDy;
        this.init();
    }

    /**
     * 初始化
     */
    private void init() {
        // When the business object is missing, init stops before entityTypeList and midFieldMap
        // are filled, leaving the empty map from the field initializer, which doCheck then
        // reports.
        this.midNumber = importTemplateDy.getString("intermediatetable");
        this.bizObject = importTemplateDy.getDynamicObject(BIZ_OBJECT);
        if (Objects.isNull(bizObject)) {
            return;
        }

        this.bizObjectNumber = bizObject.getString("number");
        // Loaded before getMidFieldMap runs, because getProperty searches these entity types for
        // every imported row.
        this.entityTypeList = MetadataUtils.getEntityTypeList(bizObjectNumber);
        this.midFieldMap = getMidFieldMap();
    }

    /**
     * 根据配置生成中间表
     */
    public boolean autoGenerateMiddleTableAndMetadata() {
        // doCheck returns true when it recorded errors, so true here means failure; the messages
        // stay readable through getErrorMsgList.
        if (doCheck()) {
            LOG.error("error msg: {}", errorMsgList);
            return false;
        }
        LOG.info(ResManager.loadKDString("生成缓存表开始。缓存表标识：“{}”, 业务对象标识：“{}”。",
                "MidTableGenerate_0",
                "hdtc-hrdm-business",
                new Object[0]),
                midNumber, bizObjectNumber);
        // Each step runs inside printTimeCostLog; an exception from any step propagates and the
        // remaining steps don't run, so only the check failure produces a false result.
        printTimeCostLog(ResManager.loadKDString("1.初始化设计期元数据信息。",
                "MidTableGenerate_1",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> initDesignerMeta());

        // Must follow initDesignerMeta, which sets midOldMeta and midNewMeta, and must come before
        // every later step, because it creates the metaInfoContext they read.
        printTimeCostLog(ResManager.loadKDString("2.修改元数据节点信息。",
                "MidTableGenerate_2",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> doModifyMidMeta());
        printTimeCostLog(ResManager.loadKDString("2.1删除主表通用语言字段",
                "MidTableGenerate_13",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> tryDropMainGLColumn());
        // Saving also evicts the cached entity type of the table, so the column and index steps
        // that follow work against the new metadata.
        printTimeCostLog(ResManager.loadKDString("3.保存元数据。",
                "MidTableGenerate_3",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> doSaveMetadata());
        printTimeCostLog(ResManager.loadKDString("4.保存元数据分组。",
                "MidTableGenerate_4",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> doSaveUnit());
        printTimeCostLog(ResManager.loadKDString("5.请修改缓存表字段类型。",
                "MidTableGenerate_5",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> compareAndAlterColumn());
        printTimeCostLog(ResManager.loadKDString("6.生成缓存表索引。",
                "MidTableGenerate_6",
                "hdtc-hrdm-business",
                new Object[0]),
                (param) -> addIndexOnTable());
        return true;
    }

    /**
     * Indexes the batch-number and task-id columns, then the template's unique-value columns;
     * addUniqueStringIndex throws when no unique value is configured.
     */
    private void addIndexOnTable() {
        TableUtils.addIndexOnTable(dbRouteKey, midNumber, "finitbatchnumber");
        IndexUtils.addIndexOnTable(dbRouteKey, midNumber, new String[]{"fhrdmtaskid"});
        addUniqueStringIndex();
    }

    private void addUniqueStringIndex() {
        // The unique value is a comma-separated list of field aliases, for example "a,b" splits
        // into two aliases.
        String uniqueField = importTemplateDy.getString("uniquestring");
        String[] uniqueFields = StringUtils.split(uniqueField, ",");
        if (HRObjectUtils.isEmpty(uniqueField) || uniqueFields.length <= 0) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString(
                    "中间表配置(编码:%s)的数据替换唯一值为空，无法为数据替换唯一值字段添加索引。",
                    "MidTableGenerate_14",
                    "hdtc-hrdm-business",
                    new Object[0]),
                    importTemplateDy.getString("number")));
        }
        TableInfo tableInfo = metaInfoContext.getTableInfoHelper().getMidTableInfo();
        TableInfo multiTableInfo = tableInfo.getMutiLangTableInfo();
        // Keeps only aliases that have no column in the multi-language table and maps each one to
        // its column name in the main table, so the index covers only main-table columns.
        String[] tableFieldArr = Arrays.stream(uniqueFields)
                .filter(it -> multiTableInfo == null || multiTableInfo.getColumnInfo(it) == null)
                .map(it -> tableInfo.getColumnInfo(it).getName())
                .collect(Collectors.toList())
                .toArray(new String[0]);

        IndexUtils.addIndexOnTable(dbRouteKey, midNumber, tableFieldArr);
    }
    /**
     * Drops the columns that the node handlers put into the context's drop set, on table "t_" plus
     * the table number.
     */
    private void tryDropMainGLColumn() {
        Set<String> dropMainTableColumnSet = metaInfoContext.getDropMainTableColumnSet();
        String midTableName = "t_" + midNumber;
        dropMainTableColumnSet.forEach(it -> {
            // Each drop is guarded on its own, so one failing column is logged and the remaining
            // columns are still dropped.
            try {
                TableUtils.dropTableColumn(dbRouteKey, midTableName, it);
            } catch (Exception e) {
                LOG.error(e);
            }
        });

    }

    private void compareAndAlterColumn() {
        new MidTableAlterHandle(metaInfoContext).handle();
    }

    /**
     * compareMidMeta must run first: it reads the old form items before modifyNewMidMeta edits
     * metadata. midNewMeta is only a shallow copy, so nested maps are shared with midOldMeta.
     */
    private void doModifyMidMeta() {
        compareMidMeta();
        modifyNewMidMeta();
        if (LOG.isWarnEnabled()) {
            LOG.warn(ResManager.loadKDString(
                    "忽略的节点为：{}。",
                    "MidTableGenerate_7",
                    "hdtc-hrdm-business",
                    new Object[0]),
                    metaInfoContext.getIgnoreNodeSet());
        }
    }

    /**
     * The consumer's argument is always null and unused. If the consumer throws, the completion
     * line with the elapsed milliseconds is never logged.
     */
    private void printTimeCostLog(String logInfo, Consumer<String> consumer) {
        LOG.info(logInfo);
        long start = System.currentTimeMillis();
        consumer.accept(null);
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString(
                    "{}完成，用时: {}ms",
                    "MidTableGenerate_8",
                    "hdtc-hrdm-business",
                    new Object[0]),
                    logInfo, System.currentTimeMillis() - start);
        }
    }

    /**
     * 初始化设计期元数据
     */
    private void initDesignerMeta() {
        // 获取业务对象元数据实体类型，转为map，方便检索
        this.bizObjectMetaMap = new BizDesignerMetaGenerator(this.bizObjectNumber).generateAllMap();

        // 获取或者生成中间表设计期元数据
        this.midOldMeta = getOrGenerateOldMeta(this.midNumber);
        // A shallow copy: the top-level keys are separate, but the node maps and lists inside them
        // are the same objects as in midOldMeta.
        this.midNewMeta = new LinkedHashMap<>(midOldMeta);
    }

    /**
     * The context ties the business object metadata, the new table metadata and the field map
     * together, and every handler below works on it.
     */
    private void modifyNewMidMeta() {

        this.metaInfoContext = new MetaInfoContext(bizObjectMetaMap, midNewMeta, midFieldMap);
        initRelationMetaInfo(metaInfoContext);
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString(
                "缓存表字段:\n{}",
                "MidTableGenerate_9",
                "hdtc-hrdm-business",
                new Object[0]),
                midFieldMap);
        }
        List<NodeHandle> handleList = Arrays.asList(
                new EntityMetaNodeHandle(metaInfoContext),
                new EntityTreeNodeHandle(metaInfoContext),
                new FormMetaNodeHandle(metaInfoContext),
                new UiNodeHandle(metaInfoContext),
                new ListMetaNodeHandle(metaInfoContext)
        );
        // All handlers remove the old nodes before any handler adds new ones, so a later handler's
        // removal can't drop nodes that an earlier handler already added.
        handleList.forEach(it -> it.removeNode(removeNodeList));
        handleList.forEach(it -> {
            it.addNode(addNodeList);
            it.addOtherInfo();
        });
        // These run after all nodes are in place because they check the finished node set,
        // including the row-size limit.
        new NodeRepeatHandle(metaInfoContext).handle();
        new MysqlRowSizeLimitHandle(metaInfoContext).handle();
        new IsvInfoHandle().handle(metaInfoContext);

    }

    /**
     * Generates metadata for the basedata entity behind each field that has a relation basedata
     * number and stores it in the context's relation map, keyed by that basedata number.
     */
    private void initRelationMetaInfo(MetaInfoContext metaInfoContext) {
        for (Map.Entry<String, MidField> entry : midFieldMap.entrySet()) {
            Map<String, BizObjectMetaItemInfo> relationMetaInfoMap = metaInfoContext.getRelationMetaInfoMap();
            if (relationMetaInfoMap.containsKey(entry.getKey())) {
                continue;
            }
            String relationBasedataNumber = entry.getValue().getRelationBasedataNumber();
            if (HRStringUtils.isNotEmpty(relationBasedataNumber)) {
                relationMetaInfoMap.put(relationBasedataNumber, new BizObjectMetaItemInfo(new BizDesignerMetaGenerator(relationBasedataNumber).generate()));
            }
        }
    }

    /**
     * 保存模型分组信息
     */
    private void doSaveUnit() {

        // existMeta is set when the designer metadata already exists; then no unit is bound.
        if (existMeta) {
            // 如果是现有设计期元数据构造，无需进行实体分组。
            return;
        }
        // The form id is the table number, which getDesignerMetadataFromParent stores under "id"
        // for new models.
        String formId = (String) midNewMeta.get("id");
        String bizUnitId = MetaNodeConstants.BIZ_UNIT_ID;
        String bizAppId = (String) midNewMeta.get(MetaNodeConstants.BIZ_APP_ID);
        iInitMetadataEntityService.saveAppUnit(formId, bizUnitId, bizAppId);
    }

    /**
     * 构造设计期元数据
     */
    private void doSaveMetadata() {

        // A missing "success" entry counts as failure. The errors are serialized to JSON for the
        // exception message; if serialization fails, their toString is used, or an empty message
        // when there are none.
        Map<String, Object> result = iInitMetadataEntityService.save(midNewMeta);
        boolean isSuccess = (boolean) result.getOrDefault("success", false);
        if (!isSuccess) {
            List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
            String errorMsg;
            try {
                errorMsg = HRJSONUtils.toString(errorList);
            } catch (IOException e) {
                errorMsg = errorList == null ? "" : errorList.toString();
            }
            throw new KDBizException(errorMsg);
        }
        // 移除缓存中的EntityType，后续重新加载
        EntityMetadataCache.removeDataEntityTypeLocalCache(midNumber);
    }

    private void compareMidMeta() {
        addNodeList = getAddNodeList();
        removeNodeList = getRemoveNodeList();
    }

    /**
     * Reads formmeta.Items of the old metadata; when any level is missing the list is empty and
     * nothing is removed.
     */
    private List<String> getRemoveNodeList() {
        LinkedHashMap<String, Map<String, Object>> removeFieldMap = new LinkedHashMap<>();
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) Optional
                .ofNullable(midOldMeta)
                .map(it -> it.get("formmeta"))
                .map(it -> ((Map<String, Object>) it).get("Items"))
                .orElseGet(Lists::newArrayList);
        // Collects the Ids of items marked Inherit; an item without the flag counts as not
        // inherited.
        Set<String> idSet = new HashSet<>();
        for (Map<String, Object> it : mapList) {
            String id = (String) it.get("Id");
            if((Boolean) it.getOrDefault("Inherit", false)) {
              idSet.add(id);
            }

        }
        // Every item whose Id is not in that set is queued for removal by Key, and an item without
        // a Key is stored under "". The LinkedHashMap drops duplicate keys but keeps the first
        // position of each key.
        for (Map<String, Object> it : mapList) {
            Object key = it.getOrDefault("Key", "");
            String id = (String) it.get("Id");
            if (!idSet.contains(id)) {
                removeFieldMap.put((String) key, it);
            }
        }
        return new ArrayList<>(removeFieldMap.keySet());
    }

    /**
     * Every current alias is added, so together with the removal of all non-inherited nodes the
     * field nodes are rebuilt from midFieldMap on each run.
     */
    private List<String> getAddNodeList() {
        return new ArrayList<>(midFieldMap.keySet());
    }

    /**
     * 检查必输项是否填写
     */
    private boolean doCheck() {
        // Checks are independent and all messages are collected. Calling doCheck again appends the
        // same messages a second time.
        if (HRStringUtils.isEmpty(midNumber)) {
            errorMsgList.add(ResManager.loadKDString("缓存表编码为空。",
                    "MidTableGenerate_10",
                    "hdtc-hrdm-business",
                    new Object[0]));
        }
        if (bizObject == null) {
            errorMsgList.add(ResManager.loadKDString("业务对象为空",
                    "MidTableGenerate_11",
                    "hdtc-hrdm-business",
                    new Object[0]));
        }
        if (midFieldMap.isEmpty()) {
            errorMsgList.add(ResManager.loadKDString("暂无可导入的属性。",
                    "MidTableGenerate_12",
                    "hdtc-hrdm-business",
                    new Object[0]));
        }
        return errorMsgList.size() > 0;
    }

    /**
     * MetadataDao.checkNumber decides whether designer metadata with this number already exists;
     * if it doesn't, a blank model is built from fixed parent parameters.
     */
    private Map<String, Object> getOrGenerateOldMeta(String number) {
        //设计期元数据是否存在
        Map<String, Object> designerMetadata = null;
        if (MetadataDao.checkNumber(number)) {
            //如果存在设计期元数据，直接获取
            designerMetadata = MetadataUtils.getDesignerMetadata(number);
            existMeta = true;
        } else {
            // 不存在设计期元数据，构造设计期元数据
            designerMetadata = getDesignerMetadataFromParent(number);
        }

        return designerMetadata;
    }

    /**
     * 根据父模型创建设计期元数据默认信息
     *
     * @param midnumber 单据类型编码
     */
    private Map<String, Object> getDesignerMetadataFromParent(String midnumber) {
        // Model id and name come from the table number and the business object name; the unit,
        // parent and app ids are fixed constants.
        Map<String, Object> param = new HashMap<>(10);
        param.put(MetaNodeConstants.BIZ_UNIT_ID_SYM, MetaNodeConstants.BIZ_UNIT_ID);

        param.put(MetaNodeConstants.PARENT_ID_SYM, MetaNodeConstants.MID_TEMP_ID);

        param.put(MetaNodeConstants.BIZ_APP_ID, MetaNodeConstants.HRDM_APP_ID);

        param.put(MetaNodeConstants.MODEL_TYPE, "BaseFormModel");

        param.put("id", midnumber);

        param.put("name", getMidTableName());
        return MetadataUtils.createBlankModel(param);
    }

    /**
     * Uses the business object's name in the current locale followed by a localized suffix.
     */
    private String getMidTableName() {
        return new StringBuilder(bizObject.getLocaleString("name").getLocaleValue())
                .append(ResManager.loadKDString(
                        "[迁移]",
                        "MidTableGenerate_15",
                        "hdtc-hrdm-business",
                        new Object[0]))
                .toString();
    }

    /**
     * 使用到的业务字段获取，key:导入字段别名，value: 导入字段信息
     *
     * @return 需生成的中间表字段的map
     */
    private LinkedHashMap<String, MidField> getMidFieldMap() {
        // Insertion order follows a depth-first walk of the template tree, parents before
        // children, and decides the order of nodes added later.
        LinkedHashMap<String, MidField> midFieldMap = new LinkedHashMap<>();

        // The row-id-to-owning-entity map must be built from the flat collection before the tree
        // walk, because each row's own entity number is looked up by its id.
        DynamicObjectCollection dynamicObjectCollection = importTemplateDy.getDynamicObjectCollection(TREEENTRYENTITY);

        //获取其所属实体

        Map<Long, String> entityMap = getEntityMap(dynamicObjectCollection);
        ImportTreeEntryBo importTreeEntryBo = new ImportTreeEntryBo(dynamicObjectCollection);
        appendEntryToMidField(importTreeEntryBo, midFieldMap, entityMap);
        // Range end fields are dropped only after the whole tree has been walked.
        dealDateRangeCase(midFieldMap);
        return midFieldMap;

    }

    /**
     * Visits one tree node and then its children. Each early return in the import branch also
     * skips the children of that row.
     */
    private void appendEntryToMidField(ImportTreeEntryBo importTreeEntryBo, LinkedHashMap<String, MidField> midFieldMap, Map<Long, String> entityMap) {
        DynamicObject rowDy = importTreeEntryBo.getDynamicObject();
        if (rowDy == null) {
            return;
        }
        boolean isImport = rowDy.getBoolean(FIELD_ISIMPORT);
        if (isImport) {
            String entityNumber = rowDy.getString("entitynumber");
            // The property is looked up in the row's owning top-level entity, found through
            // entityMap by row id.
            DynamicProperty property = this.getProperty(entityNumber, entityMap.get(rowDy.getLong("id")));
            if (checkIgnoreEntityNumber(entityNumber)) {
                return;
            }

            // A null, entry-type or join property is skipped without a field, but its children are
            // still visited.
            if (accessProp(property)) {
                MidField midFieldTemp = new MidField(rowDy, property, entityMap.get(rowDy.getLong("id")));
                // Keyed by numberalias, so a later row with the same alias replaces the earlier
                // field in the map.
                midFieldMap.put(rowDy.getString("numberalias"), midFieldTemp);
                // 基础数据字段多一个名称字段
                String importprop = rowDy.getString("importprop");
                if (!HRStringUtils.equals(importprop, "number")
                        && !HRStringUtils.equals(importprop, "name")
                ) {
                    return;
                }
                // A basedata field imported by "number" also gets a second field for the
                // basedata's name property, under the alias plus "a"; for example alias "dept"
                // gives "depta".
                if (Objects.nonNull(midFieldTemp.getRelationBasedataNumber()) &&
                        "number".equals(midFieldTemp.getNumberProp())) {
                    String key = midFieldTemp.getNumber();
                    String alias = midFieldTemp.getNumberAlias() + "a";
                    String relationBasedataNumber = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(relationBasedataNumber);
                    String numberProp = HrdmDynamicObjectUtils.getImportProp("name", relationBasedataNumber);
                    // No second field when the name import property equals the number property.
                    if (HRStringUtils.equals(numberProp, midFieldTemp.getNumberProp())) {
                        return;
                    }

                    // The name field is added only when the basedata type actually has that
                    // property.
                    if (HRStringUtils.isNotEmpty(numberProp)
                            &&
                            dataEntityType.getProperty(numberProp) != null
                    ) {
                        MidField midFieldTempName = new MidField(rowDy,
                                property,
                                entityMap.get(rowDy.getLong("id"))
                                , alias,
                                key,
                                "name");
                        midFieldMap.put(alias, midFieldTempName);
                    }
                }
            }
        }
        for (ImportTreeEntryBo treeEntryBo : importTreeEntryBo.getChildList()) {
            appendEntryToMidField(treeEntryBo, midFieldMap, entityMap);
        }


    }

    /**
     * A date-time or time field that is the end of a range (not the start, but linked to a related
     * range field) is removed, so only the range's start field remains.
     */
    private void dealDateRangeCase(LinkedHashMap<String, MidField> midFieldMap) {
        Set<String> needRemoveKeySet = Sets.newHashSet();
        for (Map.Entry<String, MidField> fieldEntry : midFieldMap.entrySet()) {
            MidField midField = fieldEntry.getValue();
            DynamicProperty dynamicProperty = MetadataUtils.getDynamicProperty(midField.getOwnEntityNumber(),
                    midField.getNumber());
            if (dynamicProperty instanceof DateTimeProp) {
                DateTimeProp dateTimeProp = (DateTimeProp) dynamicProperty;
                if (!dateTimeProp.isStartDateTimeRange() && HRStringUtils.isNotEmpty(dateTimeProp.getRelateDateTimeRange())) {
                    needRemoveKeySet.add(fieldEntry.getKey());
                }
            }

            if (dynamicProperty instanceof TimeProp) {
                TimeProp timeProp = (TimeProp) dynamicProperty;
                if (!timeProp.isStartTimeRange() && HRStringUtils.isNotEmpty(timeProp.getRelateTimeRange())) {
                    needRemoveKeySet.add(fieldEntry.getKey());
                }
            }
        }

        // Removal happens after the loop so the map isn't modified while it is being iterated.
        needRemoveKeySet.forEach(alias -> {
            midFieldMap.remove(alias);
        });
    }

    /***
     * 判断是否需要忽略实体
     * @param entityNumber 实体标识
     * @return true - 需要忽略，false - 无需忽略
     */
    private boolean checkIgnoreEntityNumber(String entityNumber) {
        // Rows without an entity number, and the "id" row, are ignored.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return true;
        }
        return HRStringUtils.equals(entityNumber, "id");
    }

    /**
     * 获取实体编号
     *
     * @param dynamicObjectCollection 树实体
     * @return 实体id+实体编号 map
     */
    private Map<Long, String> getEntityMap(DynamicObjectCollection dynamicObjectCollection) {

        // Maps every row id to the entity number of its top-level ancestor, the row with pid 0.
        Map<Long, String> idEntityNumberMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());

        // Only top-level rows are kept here, id to entitynumber; when ids repeat the later row
        // wins.
        Map<Long, String> topEntityNumberMap = dynamicObjectCollection
                .stream()
                .filter(dy -> dy.getLong("pid") == 0)
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getString("entitynumber"), (number1, number2) -> number2));

        // Every row's id to pid; when ids repeat the first row wins.
        Map<Long, Long> idPidMap = dynamicObjectCollection
                .stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("pid"), (o1, o2) -> o1));

        for (int row = 0; row < dynamicObjectCollection.size(); row++) {
            DynamicObject rowDy = dynamicObjectCollection.get(row);
            idEntityNumberMap.put(rowDy.getLong("id"), findEntityNumber(rowDy.getLong("pid"), idPidMap, topEntityNumberMap));
        }
        return idEntityNumberMap;
    }

    /***
     * 递归查找实体编码
     * @param pid 实体pid
     * @param idPidMap 父节点map
     * @param topEntityNumberMap 一级实体map
     * @return 实体编码
     */
    private String findEntityNumber(long pid, Map<Long, Long> idPidMap, Map<Long, String> topEntityNumberMap) {
        if (idPidMap.get(pid) == null || idPidMap.get(pid) == 0L) {
            return topEntityNumberMap.get(pid);
        }
        return findEntityNumber(idPidMap.get(pid), idPidMap, topEntityNumberMap);
    }

    /**
     * 校验是否可生成的属性字段
     *
     * @param prop 动态属性字段
     * @return 是否可生成。true: 可以， false: 不可以
     */
    private boolean accessProp(DynamicProperty prop) {
        if (prop == null) {
            return false;
        }
        return !checkNotAccessProp(prop);
    }

    /**
     * 校验是否为不可生成的属性字段
     *
     * @return true: 不可生成
     */
    private boolean checkNotAccessProp(DynamicProperty prop) {
        // A property counts as not accessible when it is an instance of any listed class, so
        // subclasses are excluded too.
        return getNotAccessProps().stream().anyMatch(it -> it.isInstance(prop));
    }

    private List<Class> getNotAccessProps() {
        return Arrays.asList(EntryProp.class, JoinProperty.class);
    }

    /**
     * 根据实体编码和业务字段编码决定动态属性
     *
     * @param entityNumber 业务字段编码
     * @param ownEntityNumber 所属实体
     * @return 动态属性
     */
    private DynamicProperty getProperty(String entityNumber, String ownEntityNumber) {

        // Only entity types named ownEntityNumber are searched, so a row whose owner isn't found
        // yields null and creates no field.
        for (MainEntityType entityType : this.entityTypeList) {
            if (!HRStringUtils.equals(entityType.getName(), ownEntityNumber)) {
                continue;
            }
            DynamicProperty property = findProperty(entityNumber, entityType);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    private DynamicProperty findProperty(String entityNumber, MainEntityType entityType) {
        // Searches the header and every entry of the entity type, returning the first property
        // with this key in the map's iteration order.
        for (Map.Entry<String, EntityType> subEntityTypeEntry : entityType.getAllEntities().entrySet()) {
            DynamicProperty property = subEntityTypeEntry.getValue().getProperty(entityNumber);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * 异常信息参数获取
     *
     * @return 异常信息
     */
    public List<String> getErrorMsgList() {
        // Returns the live list, so callers see and can change the accumulated messages.
        return errorMsgList;
    }
}
