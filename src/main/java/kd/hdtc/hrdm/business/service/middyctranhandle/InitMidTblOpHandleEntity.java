/*
 * Turns grouped middle-table rows into business entity objects for one entity. init splits the
 * entity's properties into header fields and per-entry fields, trims the unique-key fields, and
 * sorts the middle-table columns into header or entry groups. loadBasedata resolves the basic-data
 * fields in those groups. structBizEntity then reuses an existing business object or creates a new
 * one for each row group, fills the header from the group's first row and the entries from every
 * row, and records in pkRelMap which source rows built each object. For tree entities,
 * parentLayerMap lets one layer link to the parents built in the previous layer.
 */
package kd.hdtc.hrdm.business.service.middyctranhandle;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdm.common.baseconfig.CurrAndHisEntity;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * @Description: 初始化中间表数据处理
 */
public class InitMidTblOpHandleEntity extends AbstractInitMidOpHandle {

    /**业务表单据体字段map*/
    private Map<String,Map<String, IDataEntityProperty>> billEntryFieldMap = new HashMap<>();
    /**中间表单据体字段map*/
    private Map<String,Set<String>> midTblEntryFieldMap = new HashMap<>();
    /**可以过滤的单据体内置字段*/
    private Set<String> ENTRY_FILTER_FIELD = Sets.newHashSet("id","seq");

    /**
     * Base-config record looked up once in the constructor. When it is present and reserves bsled,
     * hisModelHandle leaves the expiry date untouched.
     */
    private final CurrAndHisEntity currAndHisEntity;

    public InitMidTblOpHandleEntity(String entityCode, String bussinessKey, MainEntityType dataEntityType, String midTableNumber, Map<Integer, Map<String, DynamicObject>> parentLayerMap, Map<Boolean, Map<String, String>> treeModelResultMap, int curLayer) {
        super(entityCode, bussinessKey, dataEntityType, midTableNumber, parentLayerMap, treeModelResultMap,curLayer);
        currAndHisEntity = baseConfigDomainService.getCurrAndHisEntity(entityCode);
    }

    @Override
    protected void init() {
        // Order matters here: handleBill fills billHeadFieldMap and billEntryFieldMap, and
        // setNumberList and handleMidTblField both read them.
        handleBill();
        setNumberList();
        handleMidTblField();
        // The default-value field names come from the import template bound to midTableNumber.
        // entryentityHandle ignores these fields when deciding whether a source row carries entry
        // data.
        initTempDefaultValueFieldSet = importTempDomainService.getInitTempDefaultValueMap(midTableNumber).keySet();
    }

    Set<String> initTempDefaultValueFieldSet = new HashSet<>();

    /**
     * Sorts every middle-table column except id. A name that is a header field goes into
     * midTableFieldSet only. Any other name is added under each entry whose fields contain it, so
     * one name can appear in several entries, and a name that matches neither is dropped.
     */
    private void handleMidTblField() {
        Set<String> billHeadFieldSet = billHeadFieldMap.keySet();
        midTblProps.stream().map(IDataEntityProperty::getName)
                .filter(pro->!HRStringUtils.equals(pro, "id"))
                .forEach(field -> {
                    if (billHeadFieldSet.contains(field)) {
                       midTableFieldSet.add(field);
                    } else {
                        billEntryFieldMap.entrySet().forEach(entry -> {
                            Set<String> entryKeySet = entry.getValue().keySet();
                            if (entryKeySet.contains(field)) {
                                if (midTblEntryFieldMap.containsKey(entry.getKey())) {
                                    midTblEntryFieldMap.get(entry.getKey()).add(field);
                                } else {
                                    Set<String> midTblEntryFieldSet = new HashSet<>();
                                    midTblEntryFieldSet.add(field);
                                    midTblEntryFieldMap.put(entry.getKey(), midTblEntryFieldSet);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void loadBasedata() {
        // Only template rows ticked both isimport and isbasedata feed midTblBaseDataFieldMap. Each
        // is keyed by entitynumber with importprop as the value, and the later row wins on a
        // duplicate key.
        DynamicObject templateDyn = importTempDomainService.getInitTemplateByMidNumber(midTableNumber);
        DynamicObjectCollection templateEntryCol = templateDyn.getDynamicObjectCollection("treeentryentity");
        // 导入勾选 并且是基础资料或者多基础资料字段 是以业务实体中 业务字段数值为key,标准表中映射中值为value
        this.midTblBaseDataFieldMap = templateEntryCol.stream().filter(row -> row.getBoolean("isimport"))
                .filter(row -> row.getBoolean("isbasedata"))
                .collect(Collectors.toMap(row->row.getString("entitynumber"),
                        row-> row.getString("importprop"), (prop1,  prop2)->prop2));
        loadBasedata(billHeadFieldMap,midTableFieldSet);
        // 单据体
        if(ObjectUtils.isEmpty(billEntryFieldMap)){
            return;
        }
        billEntryFieldMap.entrySet().forEach(entry
                -> midTblEntryFieldMap.entrySet()
                    .stream()
                    .filter(midEntry -> HRStringUtils.equals(midEntry.getKey(),entry.getKey()))
                    .forEach(midEntry->
                        loadBasedata(entry.getValue(),midEntry.getValue())
                    )
        );
    }

    /**
     * Passes only the bill fields that also appear in the given middle-table set to
     * handleBaseDataOrMulBaseData, along with the whole field map of that header or entry.
     */
    private void loadBasedata(Map<String, IDataEntityProperty> billFieldMap, Set<String> midTblFieldSet) {
        billFieldMap.entrySet().forEach(entry -> {
            String fieldName = entry.getKey();
            IDataEntityProperty prop = entry.getValue();
            if (midTblFieldSet.contains(fieldName)) {
                handleBaseDataOrMulBaseData(billFieldMap,fieldName,prop);
            }
        });
    }

    @Override
    protected void structBizEntity() {
        long[] ids = ORM.create().genLongIds(entityCode, midTblDataMap.size());
        int index = 0;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityCode);
        Set<String> entityFieldSet = mainType.getProperties().stream()
                .map(pro -> pro.getName())
                .collect(Collectors.toSet());
        HisModelEntityConfig hisModelEntityConfig = HisModelServiceHelper.queryHisModelEntityConfig(entityCode);
        for (Map.Entry<String,List<DynamicObject>> midTblEntry:midTblDataMap.entrySet()) {
            String uniqueKey = midTblEntry.getKey();
            List<DynamicObject> midTblDataList = midTblEntry.getValue();
            // When bsed is a key field, setNumberList has made it the last one, and the group key
            // is cut back to drop its final segment so the existing-data lookup ignores the bsed
            // value. For example, "E01|D1|" becomes "E01|D1" and then "E01|".
            if (entityOnlyKeySet.contains("bsed")) {
                uniqueKey = uniqueKey.substring(0, uniqueKey.lastIndexOf("|"));
                uniqueKey = uniqueKey.substring(0, uniqueKey.lastIndexOf("|") + 1);
            }
            DynamicObject bizDyc;
            if (bizExistDataMap.containsKey(uniqueKey)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("the update unique is:{}", uniqueKey);
                }
                bizDyc = bizExistDataMap.get(uniqueKey);
                // Only entities with a history-model config give the existing object an id from
                // getId, and that id may be the row's hrdmbizid rather than the stored id.
                if (hisModelEntityConfig != null) {
                    bizDyc.set("id", getId(midTblDataList, ids[index++]));
                }
                // The entry collections that the middle table feeds are emptied, so they are
                // rebuilt entirely from this group's rows instead of being appended to.
                midTblEntryFieldMap.entrySet().forEach(midEntry ->
                        bizDyc.getDynamicObjectCollection(midEntry.getKey()).clear());
            } else {
                bizDyc = BusinessDataServiceHelper.newDynamicObject(entityCode, true, null);
                bizDyc.set("id", getId(midTblDataList, ids[index++]));
            }
            //  补充数据来源
            bizDyc.set("initdatasource", "1");
            // 赋值单据状态
            if (entityFieldSet.contains("status")) {
                bizDyc.set("status", "C");
            }
            // 表头字段
            DynamicObject midDyc = midTblDataList.get(0);
            // Header values always come from the group's first row; the other rows in the group
            // add only entry rows.
            midTableFieldSet.forEach(field -> {
                valueConvert(midDyc,bizDyc,billHeadFieldMap.get(field));
                // 若当前实体为树形实体 需要处理上级
                if (treeModelResultMap.containsKey(true) && (HRStringUtils.equals(importHisVersion,"0")
                        || (HRStringUtils.equals(importHisVersion,"2")
                            && midDyc.getInt("executebatch") == 1))) {
                    // Parents are linked when the history import mode is "0", or when it is "2"
                    // and the row is in execute batch 1. Later batches in mode "2" go to
                    // hisModelHandle instead.
                    treeModelhandle(bizDyc,midDyc,field);
                }
            });
            // 处理 无中断无覆盖
            if (HRStringUtils.equals(importHisVersion,"2")
                    && midDyc.getInt("executebatch") != 1) {
                hisModelHandle(bizDyc);
            }
            // The first row's id is always recorded, even if it yields no entry row.
            // entryentityHandle adds the ids of rows that do produce one.
            Set<Long> midTblIdSet = Sets.newHashSet(midDyc.getLong("id"));
            // 单据体字段 单据体中的内置字段不处理，需要跳过
            if (!CollectionUtils.isEmpty(billEntryFieldMap)) {
                midTblEntry.getValue().forEach(midTblDyc
                        -> midTblEntryFieldMap.entrySet()
                        .forEach(midEntry -> entryentityHandle(bizDyc,midTblIdSet,midTblDyc,midEntry)));
            }
            pkRelMap.put(bizDyc.getLong("id"),midTblIdSet);
            entityDycList.add(bizDyc);
        }
    }

    /**
     * Appends one entry row built from a single source row, but only if at least one of the
     * entry's non-default fields holds a value. Rows that carry only template defaults are skipped
     * and their ids are not recorded. For example, with entry fields {a, b} and default field b, a
     * row with an empty a adds nothing.
     */
    private void entryentityHandle(DynamicObject bizDyc,
                                   Set<Long> midTblIdSet,
                                   DynamicObject midTblDyc,
                                   Map.Entry<String, Set<String>> midEntry) {
        Set<String> entryFieldSet = midEntry.getValue();
        Set<String> intersection = new HashSet<>(initTempDefaultValueFieldSet);
        intersection.retainAll(entryFieldSet);
        AtomicBoolean entryEnityIsEmpty = new AtomicBoolean(true);
        // 如果当前单据体的字段 只有默认赋值字段 当前单据体不生成
        entryFieldSet.stream().filter(field->!intersection.contains(field)).forEach(field -> {
            if (!ObjectUtils.isEmpty(midTblDyc.get(field))) {
                entryEnityIsEmpty.set(false);
                return;
            }
        });
        if (entryEnityIsEmpty.get()) {
            return;
        }
        DynamicObjectCollection docs = bizDyc.getDynamicObjectCollection(midEntry.getKey());
        DynamicObject entryEntity = new DynamicObject(docs.getDynamicObjectType());
        entryFieldSet.forEach(field -> valueConvert(midTblDyc, entryEntity, billEntryFieldMap.get(midEntry.getKey()).get(field)));
        bizDyc.getDynamicObjectCollection(midEntry.getKey()).add(entryEntity);
        midTblIdSet.add(midTblDyc.getLong("id"));
    }

    /**
     * Runs for every header field but acts only on the parent-layer field, so each object is
     * linked and registered once. It takes the parent from layer curLayer - 1 by the parent-layer
     * value, unless conversion has already filled that field. It then stores the object under its
     * own current-layer value in layer curLayer, so layers must be built in ascending order.
     */
    private void treeModelhandle(DynamicObject bizDyc, DynamicObject midDyc,String field) {
        Map<String, String> fiedRelMap = treeModelResultMap.get(true);
        String parentlayer = fiedRelMap.get("parentlayer");
        String curentlayer = fiedRelMap.get("curentlayer");
        String parentlayerVal = midDyc.get(parentlayer).toString();
        String curentlayerVal = midDyc.get(curentlayer).toString();
        if (HRStringUtils.equals(parentlayer,field)) {
            Map<String, DynamicObject> preLayerDataMap = parentLayerMap.get(curLayer - 1);
            if (preLayerDataMap != null && bizDyc.get(field) == null && preLayerDataMap.containsKey(parentlayerVal)) {
                bizDyc.set(field, preLayerDataMap.get(parentlayerVal));
            }
            if (parentLayerMap.containsKey(curLayer)) {
                parentLayerMap.get(curLayer).put(curentlayerVal, bizDyc);
            } else {
                Map<String, DynamicObject> tempMap = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
                tempMap.put(curentlayerVal, bizDyc);
                parentLayerMap.put(curLayer, tempMap);
            }
        }
    }

    /**
     * Clears bsled only when the base config does not reserve it, the history model is
     * NO_INTERRUPTION_NO_OVERLAP, and the entity defines bsled. In every other case the object is
     * left unchanged.
     */
    private void hisModelHandle(DynamicObject bizDyc) {
        // 无中断无覆盖模式下，清空失效日期
        if ((currAndHisEntity != null) && (currAndHisEntity.getReservedBsled())) {
            return;
        }
        Map<String, IDataEntityProperty> dataEntityPropMap = dataEntityType.getProperties().stream().collect(Collectors.toMap
                (IDataEntityProperty::getName, prop -> prop, (prop1, prop2) -> prop1));
        if (hisModelEntityConfig != null) {
            if (HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP == hisModelEntityConfig.getModelType()) {
                if (dataEntityPropMap.get("bsled") != null) {
                    bizDyc.set("bsled", null);
                }
            }
        }
    }

    /**
     * Prefers the business id carried in the first row's hrdmbizid. An empty list, an empty value
     * or "0" falls back to the generated id passed in, so "0" returns id.
     */
    protected long getId(List<DynamicObject> midList, long id) {
        if (CollectionUtils.isEmpty(midList)) {
            return id;
        }
        String bizid = (String)midList.get(0).get("hrdmbizid");
        if (HRStringUtils.isNotEmpty(bizid) && !"0".equals(bizid)) {
            return Long.parseLong(bizid);
        }
        return id;
    }

    /**
     * Keeps only the key fields that are header fields, and moves bsed to the end if it is
     * present. Removing bsed and adding it back to the LinkedHashSet is what makes it the last
     * field.
     */
    private void setNumberList() {
        // 去掉 numberList无用的字段--bsed移动至尾部
        entityOnlyKeySet.retainAll(billHeadFieldMap.keySet());
        boolean success = entityOnlyKeySet.remove("bsed");
        if (success) {
            entityOnlyKeySet.add("bsed");
        }
    }

    /**
     * 处理单据头
     */
    private void handleBill() {
        billHeadFieldMap = dataEntityType.getProperties().stream()
                .collect(Collectors.toMap(IDataEntityProperty::getName, pro -> pro, (prop1, pro2) -> pro2));
        List<IDataEntityProperty> entryPropList = billHeadFieldMap.values().stream()
                .filter(pro -> pro instanceof EntryProp).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entryPropList)) {
            return;
        }
        entryPropList.forEach(entryProp -> {
            Map<String, IDataEntityProperty> entryPropFieldMap = new HashMap<>();
            ((EntryProp)entryProp).getDynamicCollectionItemPropertyType().getProperties().stream()
                    .filter(pro -> !ENTRY_FILTER_FIELD.contains(pro.getName()))
                    .forEach(pro -> entryPropFieldMap.put(pro.getName(), pro));
            // Item properties other than id and seq are kept per entry name, for matching
            // middle-table columns and converting entry rows.
            billEntryFieldMap.put(entryProp.getName(), entryPropFieldMap);
            // 单据头中删除单据体属性 单据体字段仅在 billEntryFieldMap中持有
            billHeadFieldMap.remove(entryProp.getName());
        });
    }

}
