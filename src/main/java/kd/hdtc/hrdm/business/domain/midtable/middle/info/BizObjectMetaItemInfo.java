/*
 * Indexes a business object's metadata by node Id on top of the lists that MetaItemInfo extracts,
 * giving lookup maps for entity meta, entity tree, form meta and UI items. The maps are built once
 * in the constructor, after the superclass has filled the lists. The range codes of entity-meta
 * nodes are then added to the inherited number-to-Id map.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.info;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务对象元数据项信息
 *
 */
public class BizObjectMetaItemInfo extends MetaItemInfo {
    private Map<String, Object> entityMetaMapping;
    private Map<String, Object> entityTreeMapping;
    private Map<String, Object> formMetaMapping;
    private Map<String, Object> uiMapping;

    public BizObjectMetaItemInfo(Map<String, Object> metaContext) {
        super(metaContext);
        initMappingInfo();
    }

    /**
     * Each map is sized from its source list and keyed by the item's "Id". An item sharing an Id
     * with an earlier one replaces it.
     */
    private void initMappingInfo() {
        entityMetaMapping = Maps.newHashMapWithExpectedSize(getEntityMetaItemList().size());

        getEntityMetaItemList().forEach(it -> entityMetaMapping.put((String) it.get("Id"), it));

        entityTreeMapping = Maps.newHashMapWithExpectedSize(getEntityTreeList().size());

        getEntityTreeList().forEach(it -> {
            entityTreeMapping.put((String) it.get("Id"), it);
            // For entry-entity nodes, the child items are also put into the same tree map, so
            // children are found by Id like top-level nodes. Only one level of children is
            // flattened.
            if (HRStringUtils.equals(it.get("Type"), MetaNodeConstants.ENTRY_ENTITY)) {
                addEntryEntityNode((List<Map<String, Object>>) it.get("Items"));
            }
        });

        formMetaMapping = Maps.newHashMapWithExpectedSize(getFormMetaItemList().size());

        getFormMetaItemList().forEach(it -> formMetaMapping.put((String) it.get("Id"), it));

        uiMapping = Maps.newHashMapWithExpectedSize(getUiItemList().size());

        getUiItemList().forEach(it -> uiMapping.put((String) it.get("Id"), it));
        //处理有范围编码的数据
        addRangeNumberIdMapping();
    }

    private void addEntryEntityNode(List<Map<String, Object>> entryNodeList) {
        if (CollectionUtils.isEmpty(entryNodeList)) {
            return;
        }
        entryNodeList.forEach(it -> entityTreeMapping.put((String) it.get("Id"), it));
    }

    public Map<String, Object> getEntityMetaMapping() {
        return entityMetaMapping;
    }

    public Map<String, Object> getEntityTreeMapping() {
        return entityTreeMapping;
    }

    public Map<String, Object> getFormMetaMapping() {
        return formMetaMapping;
    }

    public Map<String, Object> getUiMapping() {
        return uiMapping;
    }
}
