/*
 * Turns a batch of mid-table rows into business-entity data objects and finds which of them
 * already exist in the business tables. The constructor splits the business key into an ordered
 * set of unique fields, and every row is grouped under a key joined from those field values.
 * handleData then runs a fixed sequence: subclass init, grouping, subclass basedata loading, the
 * existing-data lookup, and subclass entity building. The filters and value conversion read the
 * shared instance maps (baseDataMap, midTblDataMap, pkRelMap) that earlier steps fill, so the
 * steps must run in that order.
 */
package kd.hdtc.hrdm.business.service.middyctranhandle;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.config.IInitBaseConfigDomainService;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.midtable.IMidTableDomainService;
import kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.BeforeMidTableHandlerFactory;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.setter.PropertySetterFactory;
import kd.hdtc.hrdm.common.setter.Setter;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * @description: 转移单数据接口顶层抽象类
 */
public abstract class AbstractInitMidOpHandle implements IInitMidOpHandle {

    protected static Log LOG = LogFactory.getLog(AbstractInitMidOpHandle.class);

    /**
     * Key under which handleData returns pkRelMap; the entity list goes under "data".
     */
    protected static final String IDMAPPING = "idmapping";

    /**
     * 实体业务编码
     */
    protected String entityCode;

    /**
     * 业务主键
     */
    protected String bussinessKey;

    /**
     * 中间表编码
     */
    protected String midTableNumber;

    /**
     * 实体数据类
     */
    protected MainEntityType dataEntityType;

    /**
     * 当前正在处理的Dyc数组
     */
    protected DynamicObject[] currHandleBatchData;

    /**
     * 实体唯一性
     */
    protected LinkedHashSet<String> entityOnlyKeySet = new LinkedHashSet<>();

    /**
     * 旧主键和新id关系映射
     */
    protected Map<Long, Set<Long>> pkRelMap = new HashMap<>();

    /**
     * Keyed by mid-table field name; each value is split on "." by the code, with index 0 the
     * entity name and index 1 the entity field name. It is loaded once in the constructor.
     */
    protected Map<String, String> midTblAndEntityMappingMap;

    /**
     * 基础资料map
     */
    protected Map<String, List<DynamicObject>> baseDataMap = new HashMap<>();

    /**
     * 中间表字段类
     */
    protected DataEntityPropertyCollection midTblProps;

    /**
     * 业务实体集合
     */
    protected List<DynamicObject> entityDycList = new ArrayList<>();

    /**
     * 中间表字段集合
     */
    protected Set<String> midTableFieldSet = new HashSet<>();

    /**
     * 业务库存在的业务数据
     */
    protected Map<String, DynamicObject> bizExistDataMap = new HashMap<>();

    /**
     * 中间表聚合数据map
     * key:"唯一性字段值|"
     **/
    protected Map<String, List<DynamicObject>> midTblDataMap = Maps.newHashMap();

    protected Map<String, IDataEntityProperty> billHeadFieldMap = new HashMap<>();

    /**
     * Field initializers run before the constructor body, so this service is already available
     * when the constructor loads midTblAndEntityMappingMap.
     */
    protected IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    protected IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    protected IInitBaseConfigDomainService baseConfigDomainService = ServiceFactory.getService(IInitBaseConfigDomainService.class);

    /**
     * The constructor replaces this with the caller's map, so the empty initial map is discarded
     * and the state is shared with the caller by reference.
     */
    protected Map<Boolean, Map<String, String>> treeModelResultMap = new HashMap<>();

    /**
     * 层级关系Map
     */
    protected Map<Integer, Map<String, DynamicObject>> parentLayerMap = new HashMap<>();

    /**
     * 当前层
     */
    protected int curLayer;

    /**
     * 导入的历史版本号
     */
    protected String importHisVersion;

    /**
     * k-中间表字段名 v-基础资料中间表导入字段名
     **/
    protected Map<String, String> midTblBaseDataFieldMap = Maps.newHashMap();

    /**
     * 是否为业务库已存在数据的更新 为true时中间表中为空且需保留原值的字段不覆盖
     */
    protected boolean isPersonAttachUpdate = false;

    /**
     * 模型配置
     */
    protected HisModelEntityConfig hisModelEntityConfig;

    /**
     * 中间表字段是否保留原值
     */
    Map<String, Boolean> isKeepOriginalValueMap = new HashMap<>();

    /**
     * The order of steps matters: the mapping and the unique-key set are built before any data is
     * handled, and both stay fixed for the handler's lifetime.
     */
    public AbstractInitMidOpHandle(String entityCode, String bussinessKey, MainEntityType dataEntityType,
                                   String midTableNumber, Map<Integer, Map<String, DynamicObject>> parentLayerMap,
                                   Map<Boolean, Map<String, String>> treeModelResultMap, int curLayer) {
        this.entityCode = entityCode;
        this.bussinessKey = bussinessKey;
        this.dataEntityType = dataEntityType;
        this.midTableNumber = midTableNumber;
        // Loaded once per handler; every field-name translation in this class reads this map.
        midTblAndEntityMappingMap = midTableDomainService.getMidTableAndEntityMappingWithoutName(midTableNumber);
        final List<String> entityOnlykeyList = new ArrayList<>();
        // For a business key " number|bsed||name " this yields [number, bsed, name]: parts are
        // trimmed and empty segments are dropped.
        Splitter.on("|")
                .trimResults()
                .omitEmptyStrings()
                .splitToList(bussinessKey)
                .forEach(field -> entityOnlykeyList.add(field));
        //bsed这个值特殊处理 放到最后
        boolean success = entityOnlykeyList.remove("bsed");
        // The LinkedHashSet keeps insertion order and drops duplicates. Every key built by
        // iterating it therefore has a stable field order, here number, name, bsed.
        entityOnlykeyList.forEach(field -> entityOnlyKeySet.add(field));
        if (success) {
            entityOnlyKeySet.add("bsed");
        }
        midTblProps = MetadataServiceHelper.getDataEntityType(midTableNumber).getProperties();
        this.parentLayerMap = parentLayerMap;
        this.treeModelResultMap = treeModelResultMap;
        this.curLayer = curLayer;
        // Stays null when the entity has no history-model configuration.
        hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityCode);
    }


    /**
     * 业务数据处理接口
     */
    @Override
    public Map<String, Object> handleData(DynamicObject[] dys, OperateEnum operate, String importHisVersion) {
        // Returns a map with "data" holding the built entities sorted by old primary key, and
        // IDMAPPING holding pkRelMap.
        Map<String, Object> returnMap = new HashMap<>();
        // init() must run first. midTblDataMap, baseDataMap, entityDycList and pkRelMap are
        // instance fields that are never cleared in this class.
        init();
        // entity-specific preparation of the mid rows before they become business data
        if (dys.length > 0) {
            BeforeMidTableHandlerFactory.getBeforeMidTableOpHandler(entityCode).handle(dys);
        }
        this.currHandleBatchData = dys;
        this.importHisVersion = importHisVersion;
        // Only containsKey is consulted later, so a field mapped to false still counts as "keep
        // original value".
        isKeepOriginalValueMap = importTempDomainService.getIsKeepOriginalValueMap(midTableNumber);
        // Rows with equal unique-field values end up in one list under a single key.
        Stream.of(currHandleBatchData).forEach(dy -> {
            distributeMainEntity(dy, midTblDataMap);
        });

        //查询并组装基础资料都置map
        loadBasedata();
        //查询业务库存在的业务数据
        loaBizExistData(operate);
        // Expected to fill entityDycList and pkRelMap; the sort below needs an entry in pkRelMap
        // for each built entity id.
        structBizEntity();
        // An empty build returns immutable empty collections rather than the shared fields.
        if (CollectionUtils.isEmpty(entityDycList)) {
            returnMap.put("data", Collections.emptyList());
            returnMap.put(IDMAPPING, Collections.emptyMap());
            return returnMap;
        }
        //按照id升序排序
        dynamicObjectSort(entityDycList);
        returnMap.put("data", entityDycList);
        returnMap.put(IDMAPPING, pkRelMap);
        return returnMap;
    }

    /**
     * 获取基础资料信息map
     */
    @Override
    public Map<String, List<DynamicObject>> getBaseDataInfoMap(DynamicObject[] dys) {
        // Runs only the grouping and basedata-loading steps of handleData and returns the live
        // baseDataMap, not a copy.
        init();
        this.currHandleBatchData = dys;
        Stream.of(currHandleBatchData).forEach(dy -> {
            distributeMainEntity(dy, midTblDataMap);
        });
        //查询并组装基础资料都置map
        midTableFieldSet = entityOnlyKeySet;
        loadBasedata();
        return baseDataMap;
    }

    /**
     * 获取中间表原始数据在数据库中已存在的业务数据
     *
     * @param dys 中间表数据包
     * @return 返回唯一性导入的原始值-业务实体dyc的映射map
     */
    @Override
    public Map<String, List<DynamicObject>> queryExsitBizData(DynamicObject[] dys) {
        // Rebuilds the grouping and basedata first, because the filters map import values to
        // basedata ids through baseDataMap.
        this.baseDataMap = getBaseDataInfoMap(dys);
        Map<String, List<DynamicObject>> resultMap = Maps.newHashMap();
        // The boolean result is ignored. When no employee-model configuration exists, the map is
        // returned empty.
        getBizExistData(resultMap);
        return resultMap;
    }


    /**
     * 获取实体唯一性字段set
     */
    @Override
    public LinkedHashSet<String> getEntityOnlyKeySet() {
        // Returns the live set; changing it changes the key order used by grouping and lookup.
        return entityOnlyKeySet;
    }

    /**
     * 查询业务表数据ForDataComparison
     */
    @Override
    public Map<String, List<DynamicObject>> queryExsitBizDataForDataComparison(DynamicObject[] dys) {
        // Unlike queryExsitBizData, the model type comes from the local history-model
        // configuration, not the remote service, so the query always runs.
        this.baseDataMap = getBaseDataInfoMap(dys);
        Map<String, List<DynamicObject>> resultMap = Maps.newHashMap();
        // 导入模板映射关系
        Map<String, String> importFieldMap = importTempDomainService.getImportFieldMap(midTableNumber);
        // 业务实体的字段
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getProperties().stream()
                .collect(Collectors.toMap(pro -> pro.getName(), pro -> pro, (v1, v2) -> v2));
        String modelType = "0";
        // This local variable shadows the field and is queried again. Only its presence decides
        // modelType "1" (current version only) or "0".
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityCode);
        if (hisModelEntityConfig != null) {
            modelType = "1";
        }
        // A single unique field becomes one "in" query. Several fields need one AND filter per
        // distinct value combination.
        if (entityOnlyKeySet.size() == 1) {
            // 单列唯一性
            querySingleUniqueBizData(resultMap, importFieldMap, propertyMap, modelType);
        } else {
            // 多列唯一性 拚字段做key
            queryMoreUniqueBizData(resultMap, importFieldMap, propertyMap, modelType);
        }
        return resultMap;
    }

    private void querySingleUniqueBizData(Map<String, List<DynamicObject>> resultMap, Map<String, String> importFieldMap,
                                          Map<String, IDataEntityProperty> propertyMap, String modelType) {
        // Requires at least one unique field; findFirst on an empty set leaves get() with nothing
        // to return.
        String uniqueField = entityOnlyKeySet.stream().findFirst().get();
        IDataEntityProperty property = propertyMap.get(uniqueField);
        String importProp = "";
        // For a basedata field, the result key uses the referenced record's import property (for
        // example its code), so it matches the raw values held in the mid-table.
        if (property instanceof BasedataProp) {
            String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            importProp = importFieldMap.get(uniqueField);
            // 代码(ID)转换成代码
            importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
        }
        // 获取单唯一性qfilter
        QFilter qFilter = getSingleUniqueSceneQFilter(importFieldMap, propertyMap, modelType);
        // Loads all matches in one query built from the "in" filter.
        DynamicObject[] bizDataArr = new HRBaseServiceHelper(entityCode).loadDynamicObjectArray(qFilter.toArray());
        for (DynamicObject biz : bizDataArr) {
            String key;
            if (property instanceof BasedataProp) {
                DynamicObject dyc = biz.getDynamicObject(uniqueField);
                // A record with no referenced basedata is keyed as "|".
                if (dyc == null) {
                    key = "";
                } else {
                    key = biz.getDynamicObject(uniqueField).getString(importProp);
                }
            } else {
                key = biz.getString(uniqueField);
            }
            // 唯一字段之间会增加"|"增加唯一性
            key = key + "|";
            // Several business records can share a key, for example one per history version when
            // modelType is not "1", so they are collected in a list.
            List<DynamicObject> dynList = resultMap.getOrDefault(key, new ArrayList<>());
            dynList.add(biz);
            resultMap.put(key, dynList);
        }
    }

    private void queryMoreUniqueBizData(Map<String, List<DynamicObject>> resultMap, Map<String, String> importFieldMap,
                                        Map<String, IDataEntityProperty> propertyMap, String modelType) {
        // 基础资料类型的唯一性字段对应的导入属性
        Map<String, String> baseDataImportPropMap = new HashMap<>();
        for (String uniqueField : entityOnlyKeySet) {
            IDataEntityProperty property = propertyMap.get(uniqueField);
            if (property instanceof BasedataProp) {
                String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
                String importProp = importFieldMap.get(uniqueField);
                // 代码(ID)转换成代码
                importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
                baseDataImportPropMap.put(uniqueField, importProp);
            }
        }
        // One AND filter per distinct combination of unique values; this list is consumed by the
        // paging loop below.
        List<QFilter> qFilters = getMoreUniqueSceneQFilter(importFieldMap, propertyMap, modelType);
        // 分页查询业务库对应数据
        int pageSize = ConvertUtils.getPageSize(entityOnlyKeySet.size() + 1);
        long pageCount = (int) Math.ceil((double) qFilters.size() / pageSize);
        for (int index = 0; index < pageCount; index++) {
            // remove(0) consumes the list in place. Each page starts from one filter and ORs in up
            // to pageSize - 1 more, stopping early when the list runs out.
            QFilter lastQFilter = qFilters.remove(0);
            for (int i = 0; i < pageSize - 1; i++) {
                if (CollectionUtils.isEmpty(qFilters)) {
                    break;
                }
                lastQFilter = lastQFilter.or(qFilters.remove(0));
            }
            DynamicObject[] bizDataArr = new HRBaseServiceHelper(entityCode).loadDynamicObjectArray(lastQFilter.toArray());
            Arrays.stream(bizDataArr).forEach(bizDyc -> {
                StringBuilder sb = new StringBuilder();
                //拚聚合唯一字段值作为map唯一性key
                for (String uniqueField : entityOnlyKeySet) {
                    // bsed不参与拼接key
                    if (HRStringUtils.equals(uniqueField, "bsed")) {
                        continue;
                    }
                    IDataEntityProperty property = propertyMap.get(uniqueField);
                    if (property instanceof BasedataProp) {
                        DynamicObject dyc = bizDyc.getDynamicObject(uniqueField);
                        if (dyc == null) {
                            // A missing reference leaves an empty segment, so fields number and
                            // dept with no dept give "E001||".
                            sb.append("");
                        } else {
                            sb.append(bizDyc.getDynamicObject(uniqueField).getString(baseDataImportPropMap.get(uniqueField)));

                        }
                    } else {
                        sb.append(bizDyc.getString(uniqueField));
                    }
                    sb.append("|");
                }
                String key = sb.toString();
                List<DynamicObject> dynList = resultMap.getOrDefault(key, new ArrayList<>());
                dynList.add(bizDyc);
                resultMap.put(key, dynList);
            });
            // Drops the page's array reference before the next query.
            bizDataArr = null;
        }
    }


    /**
     * 查询业务库已存在的业务数据并put到内部的map
     */
    private void loaBizExistData(OperateEnum operate) {
        // The lookup only runs for entities with an alias and for operations listed in
        // HRDMConstants.BIZ_OPERATION_SET.
        if (!HRStringUtils.isEmpty(dataEntityType.getAlias()) && HRDMConstants.BIZ_OPERATION_SET.contains(operate)) {
            Map<String, List<DynamicObject>> resultMap = Maps.newHashMap();
            // true means there is no employee-model configuration or model type, so nothing is
            // looked up and the update flag stays false.
            if (getBizExistData(resultMap)) {
                return;
            }
            // Only the first record found for each key is kept; the previous value returned by put
            // is discarded.
            resultMap.entrySet().forEach(entry -> {
                bizExistDataMap.put(entry.getKey(), entry.getValue().get(0));
            });
            // Set whenever the lookup ran, even if nothing matched. valueConvert then leaves blank
            // "keep original" fields untouched.
            isPersonAttachUpdate = true;
        }
    }

    /**
     * 获取业务库存在的业务数据并put到resultMap 无需查询时返回true
     */
    private boolean getBizExistData(Map<String, List<DynamicObject>> resultMap) {
        // Asks a remote HR service for the employee-model configuration of this single entity; the
        // call returns a list of maps.
        final List<Map<String, Object>> resultList =
                (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
                        "IHRPIEmployeeModelConfigService", "queryConfigByEntityNumberList",
                        new Object[]{Lists.newArrayList(entityCode)});
        if (CollectionUtils.isEmpty(resultList)) {
            return true;
        }
        // Only the first configuration entry is read.
        Map<String, Object> resutMap = resultList.get(0);
        Object modelType = resutMap.get("modelType");
        if (ObjectUtils.isEmpty(modelType)) {
            return true;
        }

        // 导入模板映射关系
        Map<String, String> importFieldMap = importTempDomainService.getImportFieldMap(midTableNumber);
        // 业务实体的字段
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getProperties().stream()
                .collect(Collectors.toMap(pro -> pro.getName(), pro -> pro, (v1, v2) -> v2));
        // The model type string is passed through; only "1" restricts the query to current
        // versions.
        if (entityOnlyKeySet.size() == 1) {
            // 单列唯一性
            querySingleUniqueBizData(resultMap, importFieldMap, propertyMap, modelType.toString());
        } else {
            // 多列唯一性 拚字段做key
            queryMoreUniqueBizData(resultMap, importFieldMap, propertyMap, modelType.toString());
        }
        return false;
    }

    /**
     * 获取多列唯一性qfilter
     *
     * @param importFieldMap 导入模板映射关系
     * @param propertyMap    业务实体的字段
     * @param modelType      模型配置
     * @return 唯一性qfilter
     */
    private List<QFilter> getMoreUniqueSceneQFilter(Map<String, String> importFieldMap,
                                                    Map<String, IDataEntityProperty> propertyMap, String modelType) {
        // For each basedata unique field, maps an import value (for example a code) to the
        // referenced record's id, so filters can compare ids.
        Map<String, Map<String, Object>> baseDataMappingMap = new HashMap<>();
        Map<String, ISimpleProperty> primarKeyTypeMap = new HashMap<>();
        for (String uniqueField : entityOnlyKeySet) {
            IDataEntityProperty property = propertyMap.get(uniqueField);
            if (property instanceof BasedataProp) {
                String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
                // The primary-key type decides the placeholder used when an import value has no
                // matching basedata record.
                ISimpleProperty primaryKey = MetadataUtils.getMainEntityType(entityId).getPrimaryKey();
                primarKeyTypeMap.put(uniqueField, primaryKey);
                // Relies on loadBasedata having put a list for entityId; the stream below needs
                // it.
                List<DynamicObject> baseDataList = baseDataMap.get(entityId);
                String importProp = importFieldMap.get(uniqueField);
                // 代码(ID)转换成代码
                importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
                String finalImportProp = importProp;
                // If two basedata records share an import value, the first one's id is kept.
                Map<String, Object> baseDataPkIdMappingMap = baseDataList.stream()
                        .collect(Collectors.toMap(baseData -> baseData.getString(finalImportProp),
                                baseData -> baseData.getLong("id"), (k1, k2) -> k1));
                baseDataMappingMap.put(uniqueField, baseDataPkIdMappingMap);
            }
        }
        List<QFilter> qFilters = new ArrayList<>(midTblDataMap.size());
        // 组装唯一性校验的字段filter with 唯一性字段value去重
        Set<String> uniqueSet = new HashSet<>();
        for (Map.Entry<String, List<DynamicObject>> it : midTblDataMap.entrySet()) {
            QFilter qFilter = null;
            StringBuilder sb = new StringBuilder();
            for (String uniqueField : entityOnlyKeySet) {
                // bsed不参与唯一性过滤
                if (HRStringUtils.equals(uniqueField, "bsed")) {
                    continue;
                }
                // The first row stands for its whole group, since all rows in a group share the
                // unique values.
                DynamicObject midTblDyc = it.getValue().get(0);
                QFilter fieldQFilter;
                // 映射基础资料id作为匹配
                if (baseDataMappingMap.containsKey(uniqueField)) {
                    ISimpleProperty iSimpleProperty = primarKeyTypeMap.get(uniqueField);
                    Object value = baseDataMappingMap.get(uniqueField).get(midTblDyc.get(uniqueField).toString());
                    if (iSimpleProperty instanceof LongProp) {
                        // A missing mapping becomes 0L or " " so the filter still carries a value
                        // of the key's type. The same placeholder goes into the dedup key.
                        value = value == null ? 0L : value;
                    } else if (iSimpleProperty instanceof VarcharProp) {
                        value = value == null ? " " : value;
                    }
                    fieldQFilter = new QFilter(uniqueField, "=", value);
                    sb.append(value);
                } else if (propertyMap.get(uniqueField) instanceof MuliLangTextProp) {
                    // Multi-language text is compared by its value in the current locale.
                    String localeValue = midTblDyc.getLocaleString(uniqueField).getLocaleValue();
                    fieldQFilter = new QFilter(uniqueField, "=", localeValue);
                    sb.append(localeValue);
                } else {
                    fieldQFilter = new QFilter(uniqueField, "=", midTblDyc.get(uniqueField));
                    sb.append(midTblDyc.get(uniqueField));
                }
                // The per-field conditions are chained with AND in the key set's order.
                if (qFilter == null) {
                    qFilter = fieldQFilter;
                } else {
                    qFilter = qFilter.and(fieldQFilter);
                }
            }
            // 历史模型数据只查询当前版本
            if (HRStringUtils.equals(modelType, "1") && qFilter != null) {
                qFilter = qFilter.and(new QFilter("iscurrentversion", "=", "1"));
            }
            // qFilter stays null when bsed is the only unique field, and then nothing is queried
            // for that group.
            if (!uniqueSet.contains(sb.toString()) && qFilter != null) {
                qFilters.add(qFilter);
                uniqueSet.add(sb.toString());
            }
        }
        return qFilters;
    }

    /**
     * 获取单唯一性qfilter
     *
     * @param importFieldMap 导入模板映射关系
     * @param propertyMap    业务实体的字段
     * @param modelType      模型配置
     * @return 唯一性qfilter
     */
    private QFilter getSingleUniqueSceneQFilter(Map<String, String> importFieldMap,
                                                Map<String, IDataEntityProperty> propertyMap, String modelType) {
        QFilter qFilter;
        String uniqueField = entityOnlyKeySet.stream().findFirst().get();
        IDataEntityProperty property = propertyMap.get(uniqueField);
        if (property instanceof BasedataProp) {
            String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            List<DynamicObject> baseDataList = baseDataMap.get(entityId);
            String importProp = importFieldMap.get(uniqueField);
            // 代码(ID)转换成代码
            importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
            String finalImportProp = importProp;
            // Import value mapped to id; if import values repeat, the first record wins.
            Map<String, Long> baseDataPkIdMappingMap = baseDataList.stream()
                    .collect(Collectors.toMap(baseData -> baseData.getString(finalImportProp),
                            baseData -> baseData.getLong("id"), (k1, k2) -> k1));
            Set<Long> baseDataIdSet = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<String, List<DynamicObject>> it : midTblDataMap.entrySet()) {
                String uniqueFiledVal = it.getValue().get(0).getString(uniqueField);
                // A value with no matching basedata puts null into the id set.
                baseDataIdSet.add(baseDataPkIdMappingMap.get(uniqueFiledVal));
            }
            qFilter = new QFilter(uniqueField, "in", baseDataIdSet);
        } else {
            // 如果唯一性字段是非基础资料字段 则使用导入原始值
            Set<Object> valueSet = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<String, List<DynamicObject>> it : midTblDataMap.entrySet()) {
                if (property instanceof MuliLangTextProp) {
                    valueSet.add(it.getValue().get(0).getLocaleString(uniqueField).getLocaleValue());
                } else {
                    valueSet.add(it.getValue().get(0).get(uniqueField));
                }
            }
            qFilter = new QFilter(uniqueField, "in", valueSet);

        }
        // Only model type "1" adds the current-version condition.
        if (HRStringUtils.equals(modelType, "1")) {
            qFilter = qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        return qFilter;
    }

    /**
     * 初始化，子类一定要实现
     */
    protected abstract void init();


    /**
     * 实体组装，子类一定要实现
     */
    protected abstract void structBizEntity();


    /**
     * Implemented by subclasses to fill baseDataMap, keyed by referenced entity number; the filter
     * builders and valueConvert read that map afterwards.
     */
    protected abstract void loadBasedata();


    /**
     * Loads the basedata records whose import property matches any value in fieldValSet and merges
     * them into baseDataMap under entityType. fieldName must be a query, basedata or
     * multi-basedata property of the entity.
     */
    protected void baseDataMapSetVal(Set<String> fieldValSet, String entityType, String fieldName) {
        //查询的字段
        String importProp = HrdmDynamicObjectUtils.getImportProp(midTblBaseDataFieldMap.get(fieldName), entityType);
        String searchField;
        IDataEntityProperty mainProperties = MetadataServiceHelper.getDataEntityType(entityCode).findProperty(fieldName);
        IDataEntityType relField;
        String relFieldStr;
        // The complex type's text form lists the selected fields in brackets, so "T[number,name]"
        // gives "number,name".
        if (mainProperties instanceof IQueryProp) {
            relField = ((QueryProp) mainProperties).getComplexType();
            relFieldStr = relField.toString();
            // 获取字符串中括号内（也就是字段名称的部分）
            searchField = relFieldStr.substring(relFieldStr.indexOf('[') + 1, relFieldStr.lastIndexOf(']'));
        } else if (mainProperties instanceof BasedataProp) {
            relField = ((BasedataProp) mainProperties).getComplexType();
            relFieldStr = relField.toString();
            // 获取字符串中括号内（也就是字段名称的部分）
            searchField = relFieldStr.substring(relFieldStr.indexOf('[') + 1, relFieldStr.lastIndexOf(']'));
        } else {
            relField = ((MulBasedataProp) mainProperties).getComplexType();
            relFieldStr = relField.toString();
            // 获取字符串中括号内（也就是字段名称的部分）
            searchField = relFieldStr.substring(relFieldStr.indexOf('[') + 1, relFieldStr.lastIndexOf(']'));
        }
        // The import property is added when it is not already selected. With "number,name" and
        // import property "code", the list becomes "number,name,code".
        List<String> searchFieldList = Splitter.on(",").splitToList(searchField);
        if (!searchFieldList.contains(importProp)) {
            searchField = searchField + "," + importProp;
        }
        // "id" is always loaded so records can be merged by id below.
        final List<DynamicObject> resultDys = midTableDomainService.loadBaseDataFromDBByImportProp(entityType, fieldValSet, "id," + searchField, importProp);
        List<DynamicObject> dys = baseDataMap.get(entityType);
        // Records for this entity already in the map are merged with the new ones by id, and on a
        // duplicate id the earlier-loaded record is kept.
        if (!CollectionUtils.isEmpty(dys)) {
            dys.addAll(resultDys);
            Map<Object, DynamicObject> dycMap = dys.stream().collect(Collectors.toMap(dyc -> dyc.get("id"), dyc -> dyc, (k1, k2) -> k1));
            baseDataMap.put(entityType, dycMap.values().stream().collect(Collectors.toList()));
        } else {
            baseDataMap.put(entityType, resultDys);
        }
    }

    /**
     * 以唯一性key作为key存放中间表数据包中dyc
     *
     * @param dy
     * @param midTblDataMap
     */
    protected void distributeMainEntity(DynamicObject dy, Map<String, List<DynamicObject>> midTblDataMap) {
        // Joins each unique field's string value with a trailing "|", so number "E001" and name
        // "Tom" give "E001|Tom|". The field order is the order of entityOnlyKeySet.
        StringBuilder sb = new StringBuilder();
        entityOnlyKeySet.forEach(it -> {
            sb.append(dy.getString(it)).append("|");
        });
        String key = sb.toString();
        // Rows with the same key keep their batch order within the list.
        if (!midTblDataMap.containsKey(key)) {
            midTblDataMap.put(key, new ArrayList<>());
        }
        midTblDataMap.get(key).add(dy);
    }

    /**
     * 中间表字段值转换并赋值到业务实体
     *
     * @param midDyc
     * @param bizDyc
     * @param property
     */
    protected void valueConvert(DynamicObject midDyc, DynamicObject bizDyc, IDataEntityProperty property) {
        // Reads the mid-table value under the mapped mid-table field name, or under the entity
        // field name when no mapping exists.
        String propName = entityField2MidTblField(property);
        String midDycFieldVal = midDyc.getString(propName);
        //判断是否是已存在数据更新&&中间表该字段为空&&配置了保留原值 则忽略
        if (isPersonAttachUpdate
                && HRStringUtils.isEmpty(midDycFieldVal)
                && isKeepOriginalValueMap.containsKey(propName)) {
            return;
        }
        //单基础
        if (property instanceof BasedataProp && HRStringUtils.isNotEmpty(midDycFieldVal)) {
            String entityId;
            // A query property resolves its referenced entity through the relation helper; a plain
            // basedata property uses its base entity id.
            if (property instanceof IQueryProp) {
                entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            } else {
                entityId = ((BasedataProp) property).getBaseEntityId();
            }
            //中间表导入中的字段
            String importProp = HrdmDynamicObjectUtils.getImportProp(midTblBaseDataFieldMap.get(propName), entityId);
            // Needs the basedata list for entityId already in baseDataMap.
            baseDataHandle(importProp, bizDyc, midDycFieldVal, baseDataMap.get(entityId), propName);
            return;
            //多基础资料
        } else if (property instanceof MulBasedataProp) {
            // The multi-basedata value is read through getBigText. When it is empty, nothing is
            // written and the field is left as it was.
            midDycFieldVal = HrdmDynamicObjectUtils.getBigText(midDyc, propName);
            if (HRStringUtils.isNotEmpty(midDycFieldVal)) {
                String entityId = ((MulBasedataProp) property).getBaseEntityId();
                //中间表导入中的字段
                String importProp = HrdmDynamicObjectUtils.getImportProp(midTblBaseDataFieldMap.get(propName), entityId);
                mulBaseDataHandle(importProp, bizDyc, midDycFieldVal, baseDataMap.get(entityId), propName);
                return;
            }
        } else {
            // Every other property type is converted by its type-specific setter.
            Setter setter = PropertySetterFactory.createSetter(property);
            setter.midTblDyc2BizEntityDyc(bizDyc, midDyc.get(propName));
        }
    }


    /**
     * 基础资料字段特殊处理
     *
     * @param importProp
     * @param bizDyc
     * @param dycFieldVal
     * @param dys
     * @param propName
     */
    protected void baseDataHandle(String importProp, DynamicObject bizDyc, String dycFieldVal, List<DynamicObject> dys,
                                  String propName) {
        // Scans the loaded records and assigns the first whose import property equals the value.
        // If none matches, the business field is not changed.
        DataEntityPropertyCollection bizDycProperties = bizDyc.getDynamicObjectType().getProperties();
        for (DynamicObject dyc : dys) {
            if (HRStringUtils.equals(dycFieldVal, dyc.getString(importProp))) {
                // When the business type has no property with the mid-table name, the value is
                // written to the mapped entity field name instead.
                if (!bizDycProperties.containsKey(propName)) {
                    bizDyc.set(midTblField2EntityField(propName), dyc);
                    return;
                }
                bizDyc.set(propName, dyc);
                return;
            }
        }
    }

    /**
     * 多基础资料字段special处理
     *
     * @param importProp
     * @param bizDyc
     * @param dycFieldVal
     * @param dys
     * @param propName
     */
    protected void mulBaseDataHandle(String importProp, DynamicObject bizDyc, String dycFieldVal,
                                     List<DynamicObject> dys, String propName) {
        // Adds to the collection already on the business object, read under the mapped entity field
        // name when the business type has no property with the mid-table name. "A, B,,C" is split
        // into A, B and C, and each value adds one entry for every loaded record that matches it.
        DataEntityPropertyCollection bizDycProperties = bizDyc.getDynamicObjectType().getProperties();
        String fieldName = bizDycProperties.containsKey(propName) ? propName : midTblField2EntityField(propName);
        DynamicObjectCollection docs = bizDyc.getDynamicObjectCollection(fieldName);
        List<String> fieldValList = Lists.newArrayList(Splitter.on(",").trimResults()
                .omitEmptyStrings().splitToList(dycFieldVal));
        fieldValList.forEach(val -> dys.stream()
                .filter(dyc -> HRStringUtils.equals(val, dyc.getString(importProp)))
                .forEach(dyc -> structMulBaseDataDyc(docs, dyc)));
        bizDyc.set(fieldName, docs);
    }

    /**
     * 组装多基础资料dyc
     */
    private void structMulBaseDataDyc(DynamicObjectCollection docs, DynamicObject dyc) {
        // Each entry row holds the referenced record in its "fbasedataid" property.
        DynamicObject dy = new DynamicObject(docs.getDynamicObjectType());
        dy.set("fbasedataid", dyc);
        docs.add(dy);

    }

    /**
     * 按照原实体id升序排序
     * @param entityDycList
     */
    private void dynamicObjectSort(List<DynamicObject> entityDycList) {
        // Orders entities by the first old primary key that pkRelMap records for each new id. An
        // empty set counts as 0, which sorts it first.
        entityDycList.sort((dyc1, dyc2) -> {
            Long dycId1 = pkRelMap.get(dyc1.getLong("id")).stream().findFirst().orElse(0L);
            Long dycId2 = pkRelMap.get(dyc2.getLong("id")).stream().findFirst().orElse(0L);
            return dycId1.compareTo(dycId2);
        });
    }

    /**
     * Collects the distinct raw values of one mid-table field across the whole batch, then loads
     * the matching basedata through baseDataMapSetVal.
     */
    protected void handleBaseDataOrMulBaseData(Map<String, IDataEntityProperty> entityFieldMap, String fieldName, IDataEntityProperty prop) {
        Set<String> fieldValSet = new HashSet<>();
        if (prop instanceof BasedataProp) {
            // Single basedata: one value per row, with duplicates removed by the set.
            Arrays.stream(currHandleBatchData).map(dyc -> dyc.getString(fieldName))
                    .forEach(fieldVal -> fieldValSet.add(fieldVal));
            String entityFieldName = midTblField2EntityField(entityFieldMap, fieldName);
            String entityType;
            if (prop instanceof IQueryProp) {
                entityType = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(entityFieldMap.get(entityFieldName));
            } else {
                entityType = ((BasedataProp) entityFieldMap.get(entityFieldName)).getBaseEntityId();
            }
            baseDataMapSetVal(fieldValSet, entityType, entityFieldName);
        } else if (prop instanceof MulBasedataProp) {
            // Multi basedata: the field and its "_tag" companion are joined and split on commas,
            // so "A,B" and "C" give {A, B, C}.
            Arrays.stream(currHandleBatchData).map(dyc -> dyc.getString(fieldName) + "," + dyc.getString(fieldName + "_tag"))
                    .forEach(fieldVal -> fieldValSet.addAll(new HashSet<>(Lists.newArrayList(Splitter
                            .on(",").trimResults().omitEmptyStrings()
                            .splitToList(fieldVal)))));
            String entityFieldName = midTblField2EntityField(entityFieldMap, fieldName);
            String entityType = ((MulBasedataProp) entityFieldMap.get(entityFieldName)).getBaseEntityId();
            baseDataMapSetVal(fieldValSet, entityType, entityFieldName);
        }

    }

    /**
     * Translates the name only when the entity has no such property and a mapping exists; a
     * mapping "entry.field" then returns "field".
     */
    private String midTblField2EntityField(Map<String, IDataEntityProperty> entityFieldMap, String fieldName) {
        IDataEntityProperty property = entityFieldMap.get(fieldName);
        String fieldVal = midTblAndEntityMappingMap.get(fieldName);
        if (property == null && HRStringUtils.isNotEmpty(fieldVal)) {
            List<String> entryFieldNameList = Lists.newArrayList(Splitter.on(".").trimResults()
                    .omitEmptyStrings().splitToList(fieldVal));
            return entryFieldNameList.get(1);
        } else {
            return fieldName;
        }
    }

    /**
     * Unlike the overload above, this version translates whenever a mapping exists, whatever the
     * entity's properties.
     */
    private String midTblField2EntityField(String fieldName) {
        String fieldVal = midTblAndEntityMappingMap.get(fieldName);
        if (HRStringUtils.isNotEmpty(fieldVal)) {
            List<String> entryFieldNameList = Lists.newArrayList(Splitter.on(".").trimResults()
                    .omitEmptyStrings().splitToList(fieldVal));
            return entryFieldNameList.get(1);
        } else {
            return fieldName;
        }
    }


    /**
     * 实体字段转成中间表字段
     *
     * @param property
     * @return 中间表字段名 无映射时返回实体字段名
     */
    protected String entityField2MidTblField(IDataEntityProperty property) {
        // Reverse lookup: finds the mid-table field whose mapping names this property's parent
        // entity and the property itself.
        String propertyName = property.getName();
        String belongEntityName = property.getParent().getName();
        // Scans the whole mapping on every call; if several entries match, the first one found
        // wins.
        Optional<String> midTblFieldName = midTblAndEntityMappingMap.entrySet().stream().filter(entry -> {
            List<String> entityFieldList = Splitter.on(".").splitToList(entry.getValue());
            // 判断实体名称 & 属性名称
            if (HRStringUtils.equals(entityFieldList.get(0), belongEntityName) && HRStringUtils.equals(entityFieldList.get(1), propertyName)) {
                return true;
            }
            return false;
        }).map(entry -> entry.getKey()).findFirst();
        if (midTblFieldName.isPresent()) {
            return midTblFieldName.get();
        } else {
            // Falls back to the entity field name, which then has to exist on the mid-table under
            // the same name.
            return propertyName;
        }
    }
}
