/*
 * Reads and writes designer metadata for the mid-table generation: the entity types of a business
 * object, designer maps, blank models that inherit a parent model, saving, existence checks,
 * and the ids, numbers, modify dates and inherit paths of metadata.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;

/**
 * 设计期元数据工具类
 */
@SuppressWarnings("unchecked")
public class MetadataUtils {

    private static final Log LOG = LogFactory.getLog(MetadataUtils.class);

    private static final String[] NODES = {MetaNodeConstants.NODE_ENTITYMETA, MetaNodeConstants.NODE_FORMMETA,
            MetaNodeConstants.NODE_ENTITYTREE, MetaNodeConstants.NODE_UI};

    /**
     * The entity types of the business object: a query entity gives its main and joined entities.
     */
    public static List<MainEntityType> getEntityTypeList(String bizObjectNumber) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(bizObjectNumber);
        if (entityType instanceof QueryEntityType) {
            return new ArrayList<>(((QueryEntityType) entityType).getAllJoinEntityType());
        }
        return Lists.newArrayList(entityType);
    }

    /**
     * A mutable designer map with the items of the parent models; null when there is none.
     */
    public static Map<String, Object> getDesignerMetadata(String number) {
        return MetadataDao.readDesignerMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form));
    }

    /**
     * No extension metadata is kept apart from its entity, so the entity itself is returned.
     */
    public static String getExtMetaNumber(String entityNumber) {
        return entityNumber;
    }

    /**
     * A new model (id, name, bizappid, bizunitid, modelType, parentId) holding a copy of every item
     * of the parent model, marked Inherit; the main entity item, the form item and the root of the
     * entity tree take the new id as key and name.
     */
    public static Map<String, Object> createBlankModel(Map<String, Object> param) {
        String id = (String) param.get("id");
        Map<String, Object> parent = MetadataDao.readDesignerMeta((String) param.get(MetaNodeConstants.PARENT_ID_SYM));
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("id", id);
        model.put(MetaNodeConstants.BIZ_APP_ID, param.get(MetaNodeConstants.BIZ_APP_ID));
        model.put(MetaNodeConstants.BIZ_UNIT_ID_SYM, param.get(MetaNodeConstants.BIZ_UNIT_ID_SYM));
        model.put(MetaNodeConstants.MODEL_TYPE, param.get(MetaNodeConstants.MODEL_TYPE));
        model.put(MetaNodeConstants.PARENT_ID_SYM, param.get(MetaNodeConstants.PARENT_ID_SYM));
        for (String node : NODES) {
            List<Map<String, Object>> items = new ArrayList<>();
            Object parentNode = parent == null ? null : parent.get(node);
            if (parentNode instanceof Map) {
                for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) parentNode)
                        .getOrDefault(MetaNodeConstants.NODE_ITEMS, new ArrayList<>())) {
                    Map<String, Object> copy = new ObjectMapper().convertValue(item, LinkedHashMap.class);
                    copy.put(MetaNodeConstants.INHERIT, true);
                    items.add(copy);
                }
            }
            Map<String, Object> nodeMap = new LinkedHashMap<>();
            nodeMap.put(MetaNodeConstants.NODE_ITEMS, items);
            model.put(node, nodeMap);
        }
        renameRoot(model, MetaNodeConstants.NODE_ENTITYMETA, id, param.get("name"));
        renameRoot(model, MetaNodeConstants.NODE_FORMMETA, id, param.get("name"));
        renameRoot(model, MetaNodeConstants.NODE_ENTITYTREE, id, param.get("name"));
        return model;
    }

    private static void renameRoot(Map<String, Object> model, String node, String number, Object name) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) model.get(node)).get(MetaNodeConstants.NODE_ITEMS);
        if (items.isEmpty()) {
            return;
        }
        Map<String, Object> root = items.get(0);
        root.put(MetaNodeConstants.NODE_KEY, number);
        root.put(MetaNodeConstants.NAME, name);
        if (root.containsKey(MetaNodeConstants.NODE_TABLENAME)) {
            root.put(MetaNodeConstants.NODE_TABLENAME, "t_" + number);
        }
    }

    /**
     * The property with the key in the entity or in any of its entries; null when there is none.
     */
    public static DynamicProperty getDynamicProperty(String entityNumber, String fieldKey) {
        for (EntityType entityType : MetadataServiceHelper.getDataEntityType(entityNumber).getAllEntities().values()) {
            DynamicProperty property = entityType.getProperty(fieldKey);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    public static boolean checkNumber(String number) {
        return number != null && MetadataDao.checkNumber(number);
    }

    /**
     * Saves the entity and form metadata and creates or alters the table; the result holds
     * "success" and, on failure, "errors".
     */
    public static Map<String, Object> save(Map<String, Object> designerMeta) {
        Map<String, Object> result = new HashMap<>();
        try {
            MetadataDao.saveDesignerMeta(designerMeta);
            result.put("success", true);
        } catch (RuntimeException e) {
            LOG.error("save metadata error", e);
            result.put("success", false);
            result.put("errors", Lists.newArrayList(new ErrorInfo(e.getMessage())));
        }
        return result;
    }

    /**
     * Keyed by metadata id; numbers without metadata are left out.
     */
    public static Map<String, MetadataBo> getMetadataBoByNumberMap(Set<String> numbers) {
        Map<String, MetadataBo> map = new HashMap<>();
        for (String number : numbers) {
            String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            if (id != null) {
                map.putAll(getMetadataBoByIdMap(java.util.Collections.singleton(id)));
            }
        }
        return map;
    }

    /**
     * Id to the comma-separated ids of its inherit chain, its own id first.
     */
    public static Map<String, String> getMetadataInheritPath(Map<String, MetadataBo> metadataBoMap) {
        Map<String, String> map = new HashMap<>();
        metadataBoMap.forEach((id, bo) -> map.put(id,
                id + "," + MetadataServiceHelper.getDataEntityType(bo.getNumber()).getInheritPath()));
        return map;
    }

    public static Map<String, MetadataBo> getMetadataBoByIdMap(Set<String> ids) {
        Map<String, MetadataBo> map = new HashMap<>();
        for (String id : ids) {
            AbstractMetadata metadata = MetadataDao.readMeta(id, MetaCategory.Form);
            if (metadata != null) {
                map.put(id, new MetadataBo(id, metadata.getKey(), metadata.getModifyDate()));
            }
        }
        return map;
    }
}
