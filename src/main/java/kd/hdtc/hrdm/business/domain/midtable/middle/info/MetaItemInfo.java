/*
 * Parses one metadata document, a nested map whose sections each hold an "Items" list. It produces
 * lists for the entity tree, entity meta, form meta, the UI items of the businessap form, and list
 * meta. The constructor reads all lists first, then builds the Id/Key maps from form meta and the
 * table info from the first entity-meta node, so those steps can rely on the lists never being
 * null. Subclasses add range codes to the number-to-Id map after construction.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.info;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.TableInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 元数据项信息
 *
 */
public class MetaItemInfo {

    private Map<String, Object> metaContext;

    private List<Map<String, Object>> entityTreeList;

    private List<Map<String, Object>> entityMetaItemList;

    private List<Map<String, Object>> formMetaItemList;

    private List<Map<String, Object>> uiItemList;

    private List<Map<String, Object>> listMetaItemList;

    //根据元数据id存储编码
    private Map<String, String> idNumberMapping;

    //根据编码存储元数据id
    private Map<String, String> numberIdMapping;
    //实体元数据的表信息
    private TableInfo tableInfo;



    public MetaItemInfo(Map<String, Object> metaContext) {
        this.metaContext = metaContext;
        this.entityTreeList = getMetaItemList(metaContext, "entitytree");
        this.formMetaItemList = getMetaItemList(metaContext, "formmeta");
        this.entityMetaItemList = getMetaItemList(metaContext, "entitymeta");
        this.uiItemList = getUiModelList(metaContext, "businessap");
        this.listMetaItemList = getListMetaItemList(metaContext);
        initIdAndNumberMapping();
        initEntityInfo();
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * tableInfo stays null when there is no entity-meta item. Otherwise the Key, TableName and
     * dbRoute of the first item form it, so that item is taken as the main entity.
     */
    private void initEntityInfo() {
        if(CollectionUtils.isEmpty(entityMetaItemList)){
            return;
        }
        Map<String, Object> nodeMap= entityMetaItemList.get(0);
        String entityNumber= (String) nodeMap.get("Key");
        String tableName=(String) nodeMap.get("TableName");
        String dbRoute=(String) nodeMap.get("dbRoute");
        tableInfo=new TableInfo(tableName,dbRoute,entityNumber);
    }
    /**
     * 添加范围编码与主键编码的对应关系数据
     */
    protected  void  addRangeNumberIdMapping (){
        // For each entity-meta node, every non-empty value under a key of RANGE_KEY_SET is mapped
        // to that node's Id in numberIdMapping, so a range code resolves to the node itself. This
        // writes into the map built in the constructor and replaces any form-meta Key equal to
        // that code.
        entityMetaItemList.forEach(nodeInfo ->{
            MetaNodeConstants.RANGE_KEY_SET.forEach(it ->{
                String value=  (String) nodeInfo.get(it);
                if(HRStringUtils.isNotEmpty(value)){
                    getNumberIdMapping().put(value,(String) nodeInfo.get("Id"));
                }
            });
        } );
    }

    /**
     * Reads the section's "Items" list; a null context, a missing section or a missing list gives
     * a new empty list.
     */
    private List<Map<String, Object>> getMetaItemList(Map<String, Object> metaContext, String sectionKey) {
        return Optional.ofNullable(metaContext).map(it -> (Map<String, Object>) it.get(sectionKey)).map(it -> (List<Map<String, Object>>) it.get("Items"))
            .orElseGet(() -> Lists.newArrayList());
    }

    /**
     * List meta is taken only from the first form-meta item's ListMeta section; an empty or
     * missing form-meta list gives an empty list.
     */
    private List<Map<String, Object>> getListMetaItemList(Map<String, Object> metaContext) {
        return Optional.ofNullable(metaContext).map(it -> (Map<String, Object>) it.get("formmeta")).map(it -> (List<Map<String, Object>>) it.get("Items"))
                .filter(Objects::nonNull)
                .filter(it -> !it.isEmpty())
                .map(it -> it.get(0))
                .map(it -> (Map<String, Object>) it.get("ListMeta")).map(it -> (List<Map<String, Object>>) it.get("Items"))
                .orElseGet(() -> Lists.newArrayList());
    }

    /**
     * Both maps come from form-meta items only. When a Key repeats, numberIdMapping keeps the last
     * Id for it, while idNumberMapping still holds every Id.
     */
    private void initIdAndNumberMapping() {
        idNumberMapping = Maps.newHashMapWithExpectedSize(formMetaItemList.size());
        numberIdMapping = Maps.newHashMapWithExpectedSize(formMetaItemList.size());

        formMetaItemList.forEach(it -> {
            idNumberMapping.put((String) it.get("Id"), (String) it.get("Key"));
            numberIdMapping.put((String) it.get("Key"), (String) it.get("Id"));
        });
    }

    public List<Map<String, Object>> getEntityTreeList() {
        return entityTreeList;
    }

    public List<Map<String, Object>> getEntityMetaItemList() {
        return entityMetaItemList;
    }

    public List<Map<String, Object>> getFormMetaItemList() {
        return formMetaItemList;
    }

    public List<Map<String, Object>> getUiItemList() {
        return uiItemList;
    }

    private List<Map<String, Object>> getUiModelList(Map<String, Object> metaContext, String businessapKey) {
        // First finds the Id of the form-meta item whose Key equals businessapKey; when none
        // matches, apId becomes the empty string.
        String apId = Optional.ofNullable(metaContext)
                .map(it -> (Map<String, Object>) it.get("formmeta"))
                .map(it -> (List<Map<String, Object>>) it.get("Items"))
                .map(it -> {
                    for (Map<String, Object> objectMap : it) {
                        if (businessapKey.equals(objectMap.get("Key"))) {
                            return (String) objectMap.get("Id");
                        }
                    }
                    return null;
                })
                .orElse("");
        // Then returns the "Items" list of the ui entry whose "ui" value equals that Id. A missing
        // list is created and stored in the entry first, so the returned list is the one held
        // inside metaContext and additions to it change the source document.
        return Optional.ofNullable(metaContext).map(it -> (Map<String, Object>) it.get("ui")).map(it -> (List<Map<String, Object>>) it.get("Items")).map(it -> {
            for (Map<String, Object> objectMap : it) {
                if (objectMap.getOrDefault("ui","").equals(apId)) {
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>) objectMap.get("Items");
                    if(itemList == null){
                        objectMap.put("Items" , new ArrayList<>());
                    }
                    return (List<Map<String, Object>>) objectMap.get("Items");
                }
            }
            return Lists.<Map<String, Object>>newArrayList();
        }).orElseGet(() -> Lists.newArrayList());
    }
    public Map<String, Object> getMetaContext() {
        return metaContext;
    }

    public Map<String, String> getIdNumberMapping() {
        return idNumberMapping;
    }

    public Map<String, String> getNumberIdMapping() {
        return numberIdMapping;
    }

    public List<Map<String, Object>> getListMetaItemList() {
        return listMetaItemList;
    }
}
