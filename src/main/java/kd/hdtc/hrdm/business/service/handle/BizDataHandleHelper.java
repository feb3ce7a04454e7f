/*
 * Finds existing business-entity records that match mid-table rows on the entity's unique fields,
 * and flags mid-table rows whose effective date is not earlier than that of manually maintained
 * business data. Incoming rows are first deduplicated into midTblDataMap by their concatenated
 * unique-field values. With exactly one unique field the query is a single IN filter; with
 * several, each row gets an AND filter and these are ORed together in batches. Base-data unique
 * fields are translated from their import value to an id for filtering and back to the import
 * value for result keys, so result keys line up with mid-table keys. midTblDataMap lives on the
 * instance and is never cleared, so rows from earlier calls stay in later queries.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdm.business.service.handle.handlehelper.AbstractDataHandleHelper;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务数据处理类
 */
public class BizDataHandleHelper extends AbstractDataHandleHelper {

    /**
     * Appended to a mid-table row's error text when its bsed is not before the bsed of the
     * matching manually maintained business record.
     */
    private final String curErrorMsg = ResManager.loadKDString("当前版本数据生效日期大于业务侧手工维护数据的（最早）生效日期，不支持初始化。", "InitValidateServiceHandle_18", "hdtc-hrdm-business", new Object[0]);
    /**
     * 实体属性映射 {属性名:属性}
     */
    protected final Map<String, IDataEntityProperty> propertyMap;
    /**
     * 唯一key去重
     */
    private final Map<String, DynamicObject> midTblDataMap = Maps.newHashMap();

    public BizDataHandleHelper(String midTableNumber, String entityCode, String bussinessKey) {
        super(midTableNumber, entityCode, bussinessKey);

        // 设置metadata
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
        // Indexes the entity's properties by name; if two share a name, the merge function keeps
        // the later one.
        propertyMap = dataEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName, pro -> pro, (v1, v2) -> v2));

    }

    /**
     * 返回业务数据 {唯一字段.值:业务数据}单个
     * @param dys 中间表数据
     * @param baseDataMap 基础资料信息
     * @param isDataCleaning 是否数据清洗
     * @param qFilterList 额外过滤条件
     * @return 符合条件的所有业务数据map {唯一字段.值:业务数据}
     */
    public Map<String, DynamicObject> getBizData(DynamicObject[] dys, Map<String, List<DynamicObject>> baseDataMap,
                                                 boolean isDataCleaning, List<QFilter> qFilterList) {
        // step 0:中间表数据去重(check去重、执行实例化补充唯一性校验)
        Stream.of(dys).forEach(
                dy -> this.removeDuplicate(dy)
        );
        // Holds one business record per unique key; validateHasHandmadeData compares dates against
        // these.
        Map<String, DynamicObject> bizExistDataSingleMap = new HashMap<>(HRDMConstants.MAP_SIZE);

        // step 1:获取业务数据
        Map<String, List<DynamicObject>> bizExistDataMap = new HashMap<>(HRDMConstants.MAP_SIZE);
        // Exactly one unique field takes the single IN-filter path; every other size takes the
        // per-row AND-filter path.
        if(entityOnlyKeySet.size()==1){
            bizExistDataMap = getSingleUniqueSceneBizData(baseDataMap, isDataCleaning, qFilterList);
        }else{
            bizExistDataMap = getMoreUniqueSceneBizData(baseDataMap, isDataCleaning, qFilterList);
        }
        // 只取第一条
        bizExistDataMap.entrySet().forEach(
                entry -> {
                    // Keeps only the first record per key. Lists follow query order, so in the
                    // single-field cleaning case (sorted by the field, then bsed ascending) the
                    // first record is the one with the earliest bsed.
                    bizExistDataSingleMap.put(entry.getKey(),entry.getValue().get(0));
                }
        );
        return bizExistDataSingleMap;
    }

    /**
    * description:返回业务数据 {唯一字段.值:业务数据}集合
    * @param dys  中间表数据
    * @param baseDataMap
    * @param isDataCleaning  是否数据清洗
    * @param qFilterList
    * @return java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
    */
    public Map<String, List<DynamicObject>> getBizMoreData(DynamicObject[] dys, Map<String, List<DynamicObject>> baseDataMap,
                                                           boolean isDataCleaning, List<QFilter> qFilterList) {
        // step 0:中间表数据去重(check去重、执行实例化补充唯一性校验)
        Stream.of(dys).forEach(
                dy -> this.removeDuplicate(dy)
        );
        // Unlike getBizData, returns every matching record per key, in query order.
        if(entityOnlyKeySet.size()==1){
            return getSingleUniqueSceneBizData(baseDataMap, isDataCleaning, qFilterList);
        }else{
            return getMoreUniqueSceneBizData(baseDataMap, isDataCleaning, qFilterList);
        }

    }

    /**
     * description:获取多唯一字段业务数据 <Key,业务数据>
     * @param baseDataMap
     * @param isDataCleaning
     * @param qFilterList
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getMoreUniqueSceneBizData(Map<String, List<DynamicObject>> baseDataMap, boolean isDataCleaning, List<QFilter> qFilterList) {
        // step 0:获取基础资料主键id
        Map<String, Map<String, Long>> baseDataMappingMap = new HashMap<>();
        // Remembers, for each base-data unique field, which base-data property carries the
        // imported value; step 2 uses it to rebuild result keys.
        Map<String, String> baseDataImportPropMap = new HashMap<>();
        for (String uniqueField : entityOnlyKeySet) {
            IDataEntityProperty property = propertyMap.get(uniqueField);
            // Only base-data fields need translating; plain and multilingual fields are filtered
            // by their raw value in step 1.
            if (property instanceof BasedataProp) {
                String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
                List<DynamicObject> baseDataList = baseDataMap.get(entityId);
                String importProp = importFieldMap.get(uniqueField);
                importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
                String finalImportProp = importProp;
                // Maps import value to base-data id. When two base-data rows share a value, the
                // first one in baseDataList wins.
                Map<String, Long> baseDataPkIdMappingMap = baseDataList.stream().collect(Collectors.toMap(baseData -> baseData.getString(finalImportProp), baseData -> baseData.getLong("id"), (k1, k2) -> k1));
                // <唯一主键,<业务主键:id>>
                baseDataMappingMap.put(uniqueField, baseDataPkIdMappingMap);
                baseDataImportPropMap.put(uniqueField, importProp);
            }
        }

        // step 1:拼接业务数据过滤字段
        List<QFilter> qFilters = new ArrayList<>(midTblDataMap.size());
        // One filter per deduplicated mid-table row, with all unique fields ANDed (for example
        // field1 = X and field2 = id of Y), so each filter matches exactly one value combination.
        midTblDataMap.forEach((k, midTblDyc) -> {
            QFilter qFilter = null;
            for (String uniqueField : entityOnlyKeySet) {
                QFilter fieldQFilter;
                if (baseDataMappingMap.containsKey(uniqueField)) {
                    // 对基础资料业务主键值转化为主键id进行过滤
                    fieldQFilter = new QFilter(uniqueField, "=", baseDataMappingMap.get(uniqueField).get(midTblDyc.get(uniqueField).toString()));
                } else {
                    if(propertyMap.get(uniqueField) instanceof MuliLangTextProp ){
                        // Multilingual fields compare against the current-locale text of the
                        // mid-table value.
                        fieldQFilter = new QFilter(uniqueField, "=", midTblDyc.getLocaleString(uniqueField).getLocaleValue());
                    }else {
                        fieldQFilter = new QFilter(uniqueField, "=", midTblDyc.get(uniqueField));
                    }
                }
                if (qFilter == null) {
                    qFilter = fieldQFilter;
                } else {
                    qFilter = qFilter.and(fieldQFilter);
                }

            }
            // A row yields no filter only when entityOnlyKeySet is empty, because the loop above
            // then never runs.
            if (qFilter != null) {
                for(QFilter qf : qFilterList){
                    qFilter.and(qf);
                }
                qFilters.add(qFilter);
            }
        });

        // step 2:查询业务数据，多唯一查询
        // 缓存Map<"唯一key值",List<业务数据>>
        Map<String, List<DynamicObject>> bizExistDataMap = new HashMap<>();
        // The unique fields joined by commas serve as both the select list and the start of the
        // sort expression.
        String uniqueField = String.join(",", entityOnlyKeySet);
        String selectField = String.join(",", uniqueField, "bsed");
        // 排序筛选用到的唯一contact再排序(防止数据查询未变化)
        String orderField = new StringBuilder("(").append(selectField).append("),").append("bsed").append(" asc").toString();
        // Outside data cleaning, the query selects boid instead of bsed and sorts by boid only.
        if (!isDataCleaning) {
            // 查询业务态
            selectField = String.join(",", uniqueField, "boid");
            // 按boid排序
            orderField = "boid";
        }
        // The batch size is derived from the unique-field count plus two when cleaning, or plus
        // one otherwise. pageCount rounds up: for example, 250 row filters with a batch size of
        // 100 give 3 batches of 100, 100 and 50.
        int pageSize = ConvertUtils.getPageSize(isDataCleaning ? (entityOnlyKeySet.size() + 2) : (entityOnlyKeySet.size() + 1));
        long pageCount = (int) Math.ceil((double) qFilters.size() / pageSize);

        for (int index = 0; index < pageCount; index++) {
            // qFilters is consumed from the head. Each batch takes one filter and ORs up to
            // pageSize - 1 more, stopping early when the list runs out, so the list is empty after
            // the loop.
            QFilter lastQFilter = qFilters.remove(0);
            // 每批合并pageSize个过滤条件
            for (int i =0;i < pageSize -1 && !CollectionUtils.isEmpty(qFilters);i ++){
                lastQFilter = lastQFilter.or(qFilters.remove(0));
            }

            // 第index批次查询参数
            DynamicObject[] bizDataArr = new HRBaseServiceHelper(entityCode).load(
                    selectField, new QFilter[]{lastQFilter}, orderField
            );
            // 将业务数据以contact为key进行自动聚合
            Arrays.stream(bizDataArr).forEach(bizDyc -> {
                // The key is built in entityOnlyKeySet order with no separator, the same way
                // removeDuplicate keys mid-table rows; for example, values "A1" and "Tom" give
                // "A1Tom". A base-data column contributes its import property value, not its id.
                StringBuilder sb = new StringBuilder();
                for (String field : entityOnlyKeySet) {
                    IDataEntityProperty property = propertyMap.get(field);
                    // 基础资料；获取唯一导入属性字段值拼接
                    if (property instanceof BasedataProp) {
                        sb.append(bizDyc.getDynamicObject(field).getString(baseDataImportPropMap.get(field)));
                    } else {
                        sb.append(bizDyc.getString(field));
                    }
                }
                String key = sb.toString();
                // Records that share a key are collected in query order, so every duplicate in the
                // business entity stays available to callers.
                if (!bizExistDataMap.containsKey(key)) {
                    bizExistDataMap.put(key, new ArrayList<>());
                }
                bizExistDataMap.get(key).add(bizDyc);
            });
        }

        return bizExistDataMap;
    }

    /**
     * description:获取单个唯一字段业务数据 <Key,业务数据>
     * @param baseDataMap
     * @param isDataCleaning
     * @param qFilterList
     * @return java.util.Map<java.lang.String,java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getSingleUniqueSceneBizData(Map<String, List<DynamicObject>> baseDataMap, boolean isDataCleaning, List<QFilter> qFilterList) {
        // step 0:获取基础资料主键id
        String uniqueField = entityOnlyKeySet.stream().findFirst().get();
        // Called only when entityOnlyKeySet has exactly one element, so findFirst above always
        // finds the field.
        IDataEntityProperty property = propertyMap.get(uniqueField);
        QFilter qFilter;
        // Stays empty for non-base-data fields; only the base-data branch sets and reads it.
        String importProp = "";
        // <唯一主键,<业务主键:id>>
        if (property instanceof BasedataProp) {
            String entityId = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            List<DynamicObject> baseDataList = baseDataMap.get(entityId);
            importProp = importFieldMap.get(uniqueField);
            importProp = HrdmDynamicObjectUtils.getImportProp(importProp, entityId);
            String finalImportProp = importProp;
            Map<String, Long> baseDataPkIdMappingMap = baseDataList.stream().collect(Collectors.toMap(baseData -> baseData.getString(finalImportProp), baseData -> baseData.getLong("id"), (k1, k2) -> k1));
            Set<Long> baseDataIdSet = Sets.newHashSetWithExpectedSize(16);
            // Translates each mid-table value into its base-data id; a value missing from
            // baseDataList puts null into the set.
            midTblDataMap.values().forEach(dyc -> baseDataIdSet.add(baseDataPkIdMappingMap.get(dyc.getString(uniqueField))));
            // A single IN filter covers all deduplicated rows; unlike the multi-field path, there
            // is no batching.
            qFilter = new QFilter(uniqueField, "in", baseDataIdSet);
        } else {
            // 普通字段正常过滤
            Set<Object> valueSet = Sets.newHashSetWithExpectedSize(16);
            midTblDataMap.values().forEach(dyc -> {
                if(property instanceof MuliLangTextProp){
                    valueSet.add(dyc.getLocaleString(uniqueField).getLocaleValue());
                } else {
                    valueSet.add(dyc.get(uniqueField));
                }
            });
            qFilter = new QFilter(uniqueField, "in", valueSet);
        }

        for(QFilter qf : qFilterList){
            qFilter.and(qf);
        }

        // step 2:查询业务数据，单个唯一查询
        String selectField = String.join(",", uniqueField, "bsed");
        // Sorts by the unique field, then by bsed ascending, so each key's records come earliest
        // first.
        String orderField = selectField + " asc";
        if (!isDataCleaning) {
            // 查询业务态
            selectField = String.join(",", uniqueField, "boid");
            // 按boid排序
            orderField = "boid";
        }

        Map<String, List<DynamicObject>> bizExistDataMap = new HashMap<>();
        DynamicObject[] bizDataArr = new HRBaseServiceHelper(entityCode).load(
                selectField, new QFilter[]{qFilter}, orderField
        );
        for (DynamicObject biz : bizDataArr) {
            String key;
            // Base-data columns load as objects, so the key takes their import property value to
            // match the mid-table text.
            if (property instanceof BasedataProp) {
                // 基础资料；获取唯一导入属性字段值
                key = biz.getDynamicObject(uniqueField).getString(importProp);
            } else {
                // 普通字段正常字段值
                key = biz.getString(uniqueField);
            }
            if (!bizExistDataMap.containsKey(key)) {
                bizExistDataMap.put(key, new ArrayList<>());
            }
            bizExistDataMap.get(key).add(biz);
        }

        return bizExistDataMap;
    }

    /**
     * description:根据唯一要求去重
     * @param dy
     * @return void
     */
    private void removeDuplicate(DynamicObject dy) {
        // Concatenates the unique-field values as strings in set order. The first row with a given
        // key is kept and later duplicates are ignored, including rows from earlier calls, since
        // the map is never cleared.
        StringBuilder sb = new StringBuilder();
        entityOnlyKeySet.forEach(it -> sb.append(dy.getString(it)));
        String key = sb.toString();
        if (!midTblDataMap.containsKey(key)) {
            midTblDataMap.put(key, dy);
        }
    }

    /**
     * @desc 校验是否含有已初始数据，如果有则提示
     * @param dys 中间表数据
     * @param baseDataParamMap 基础资料缓存信息
     * @return 报错数据
     */
    public List<DynamicObject> validateHasHandmadeData(DynamicObject[] dys, Map<String, List<DynamicObject>> baseDataParamMap, OperateEnum operateEnum) {
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("initdatasource", "=", "0"));  // 非初始化数据

        qFilterList.add(new QFilter("datastatus", "=", "1"));  // 数据状态为有效

        // Cleaning mode is used so that bsed is selected; the two filters limit the comparison to
        // valid records that did not come from initialization.
        Map<String, DynamicObject> bizDataMap = getBizData(dys, baseDataParamMap, true, qFilterList);

        // Groups the rows by key through the inherited distributeMainEntity into a local map that
        // shadows the field, so every row of a key can be checked rather than one per key.
        Map<String, List<DynamicObject>> midTblDataMap = Maps.newHashMap();
        Stream.of(dys).forEach(
                dy -> this.distributeMainEntity(dy, midTblDataMap)
        );
        List<DynamicObject> errorDys = Lists.newArrayListWithExpectedSize(dys.length);
        // Only keys that have a matching business record are checked; rows without such a record
        // are never flagged.
        bizDataMap.forEach((key, value) -> {
            Date bsed = value.getDate("bsed");
            List<DynamicObject> dataList = midTblDataMap.get(key);
            Set<Object> errorDataIdSet = new HashSet<>();
            dataList.forEach(data -> {
                // A row fails when its bsed is on or after the business record's bsed: the same
                // day fails, one day earlier passes.
                if (!data.getDate("bsed").before(bsed)) {
                    // 有误日志
                    String errorMsg = HrdmDynamicObjectUtils.getBigText(data, "initerrormsg");
                    HrdmDynamicObjectUtils.setBigText(data, "initerrormsg", errorMsg + curErrorMsg);
                    // 初始化状态
                    data.set("initstatus", operateEnum.getErrorStatus());
                    errorDataIdSet.add(data.getLong("id"));
                    errorDys.add(data);
                }
            });
            // Skipped when no row of this key failed, and during INITCHECK, where sibling rows are
            // left untouched.
            if(CollectionUtils.isNotEmpty(errorDataIdSet) && operateEnum != OperateEnum.INITCHECK){
                // 关联字段错误更新（校验为空时，不处理）
                midTblDataMap.get(key).stream().filter(
                        data -> !errorDataIdSet.contains(data.getLong("id"))
                ).forEach(
                        data -> {
                            String errorMsg = HrdmDynamicObjectUtils.getBigText(data, "initerrormsg");
                            HrdmDynamicObjectUtils.setBigText(data, "initerrormsg", errorMsg + relErrorMsg);
                            // Siblings that already carry the error status move to the
                            // related-error status; the others keep their status and only get the
                            // related message.
                            if(operateEnum.getErrorStatus().equals(data.getString("initstatus"))) {
                                // 初始化状态
                                data.set("initstatus", operateEnum.getRelatedErrorStatus());
                            }
                        }
                );
            }
        });

        // Holds only the rows that failed directly, not the siblings marked with the related
        // message.
        return errorDys;
    }

    public Set<String> getEntityOnlyKeySet() {
        // Returns the inherited set itself, so a caller's changes affect later lookups and keys.
        return entityOnlyKeySet;
    }
}
