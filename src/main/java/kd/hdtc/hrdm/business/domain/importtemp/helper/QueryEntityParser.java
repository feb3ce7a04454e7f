/*
 * Reads an entity's metadata once, at construction, and turns it into two views of its importable
 * fields: a flat list of field records and, for each entity number, a tree of nodes for a field
 * picker. The constructor records the main entity, then walks every entity type in its metadata.
 * The header's fields become top-level nodes, while each entry becomes a node whose children are
 * that entry's own fields. Every node builder also appends its record to one shared list, which
 * getQueryFieldBoMap later indexes by full field number. All state is filled in the constructor,
 * and the getters only read it.
 */
package kd.hdtc.hrdm.business.domain.importtemp.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.common.bean.bo.ParserParam;
import kd.hdtc.hrdm.common.bean.bo.QueryEntityBo;
import kd.hdtc.hrdm.common.bean.bo.QueryFieldBo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;

/**
 * desc: 实体解析器
 */
public class QueryEntityParser {

    private static final Log LOG = LogFactory.getLog(QueryEntityParser.class);
    /**
     * 实体信息列表
     */
    private List<QueryEntityBo> queryEntityBoList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Flat list of every field and entry record produced while building tree nodes, in build
     * order; a record is added here even when its node ends up nested under an entry node.
     */
    private List<QueryFieldBo> queryFieldBoList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Maps an entity number to its top-level tree nodes; entities skipped by getQueryFieldList get
     * no key, so a lookup for them returns null rather than an empty list.
     */
    private Map<String, List<TreeNode>> entityNumberAndFieldTreeNodeListMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Order matters: the main entity must already be in queryEntityBoList when getQueryFieldList
     * runs, since that method only parses entities already listed.
     */
    public QueryEntityParser(String mainEntityNumber) {
        queryEntityBoList.add(structEntityBo(mainEntityNumber, true));
        getQueryFieldList();
    }

    /**
     * Builds the entity record from the main entity type's localized display name; isMainEntity is
     * stored exactly as passed.
     */
    private QueryEntityBo structEntityBo(String entityNumber, Boolean isMainEntity) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        QueryEntityBo queryEntityBo = new QueryEntityBo();
        queryEntityBo.setEntityNumber(entityNumber);
        queryEntityBo.setMainEntity(isMainEntity);
        queryEntityBo.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
        return queryEntityBo;
    }

    private void getQueryFieldList() {
        for (QueryEntityBo queryEntityBo : queryEntityBoList) {
            // Keys that let a non-basedata field through the filter; they are computed per entity
            // from its metadata items, not from the runtime fields map read later.
            List<String> fieldNumberList = getFieldNumberList(queryEntityBo);
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(queryEntityBo.getEntityNumber());
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            // A skipped entity gets no key in the tree map, although its QueryEntityBo stays in
            // queryEntityBoList.
            if (mainEntityType instanceof QueryEntityType || CollectionUtils.isEmpty(allEntities)) {
                // 查询实体或无实体时跳过
                continue;
            }
            // 封装MAIN实体的字段树节点
            List<TreeNode> fieldTreeNodeList = Lists.newArrayListWithExpectedSize(HRDMConstants.LIST_SIZE);
            allEntities.forEach((entryKey, entityType) -> {
                // Checked before the EntryType branch, so these entity types never become entry
                // nodes, and none of their fields reach the tree or the record list.
                if (entityType instanceof SubEntryType || entityType instanceof LinkEntryType) {
                    // 子单据体或关联分录跳过
                    return;
                }
                // An entry gets a parent node whose children are its own fields, while the header
                // contributes its fields directly at the top level; an entity with one entry thus
                // yields the header's field nodes plus one entry node.
                if (entityType instanceof EntryType) {
                    // 分录
                    TreeNode entryFieldTreeNode = structEntryTreeNode(queryEntityBo, (EntryType) entityType);
                    List<TreeNode> treeNodeList = buildGeneralFieldTreeNodeList(queryEntityBo, fieldNumberList, entityType);
                    entryFieldTreeNode.setChildren(treeNodeList);
                    fieldTreeNodeList.add(entryFieldTreeNode);
                } else {
                    List<TreeNode> treeNodeList = buildGeneralFieldTreeNodeList(queryEntityBo, fieldNumberList, entityType);
                    fieldTreeNodeList.addAll(treeNodeList);
                }
            });
            entityNumberAndFieldTreeNodeListMap.put(queryEntityBo.getEntityNumber(), fieldTreeNodeList);
        }
    }

    private List<String> getFieldNumberList(QueryEntityBo queryEntityBo) {
        List<String> fieldNumberList = Lists.newArrayListWithExpectedSize(HRDMConstants.LIST_SIZE);
        // 获取所有实体和字段包含日期区间字段 时间区间字段
        List<EntityItem<?>> allEntityItems = MetadataUtils.getAllEntityItems(queryEntityBo.getEntityNumber());
        // A date or time range item stands for two stored fields, so its start and end keys are
        // both added in place of the item's own key; any other item adds its key. A range whose
        // keys are startdate and enddate therefore lets both of those fields pass the filter in
        // buildGeneralFieldTreeNodeList.
        allEntityItems.stream().forEach(item -> {
            // 日期区间
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField) item;
                fieldNumberList.add(field.getStartDateFieldKey());
                fieldNumberList.add(field.getEndDateFieldKey());
            } else if (item instanceof TimeRangeField) {
                TimeRangeField field = (TimeRangeField) item;
                fieldNumberList.add(field.getStartDateFieldKey());
                fieldNumberList.add(field.getEndDateFieldKey());
            } else {
                fieldNumberList.add(item.getKey());
            }
        });
        return fieldNumberList;
    }

    /**
     * Entry records get type EntryProp and, unlike field records, are not flagged as fields.
     * Entity number e and entry name en give the full number e.en, and the node's parent id is the
     * bare entity number e.
     */
    private TreeNode structEntryTreeNode(QueryEntityBo queryEntityBo, EntryType entryType) {
        String fullFieldNumberPrefix = queryEntityBo.getEntityNumber() + ".";
        String fullFieldNamePrefix = queryEntityBo.getEntityName() + ".";
        // 分录字段实体
        QueryFieldBo queryFieldBo = new QueryFieldBo();
        queryFieldBo.setFieldType("EntryProp");
        queryFieldBo.setFieldName(entryType.getDisplayName().getLocaleValue());
        queryFieldBo.setFieldNumber(entryType.getName());
        queryFieldBo.setEntityNumber(queryEntityBo.getEntityNumber());
        queryFieldBo.setEntityName(queryEntityBo.getEntityName());
        queryFieldBo.setFullFieldNumber(fullFieldNumberPrefix + entryType.getName());
        queryFieldBo.setFullFieldName(fullFieldNamePrefix + entryType.getDisplayName().getLocaleValue());
        queryFieldBoList.add(queryFieldBo);
        return buildFieldTreeNode(queryEntityBo.getEntityNumber(), queryFieldBo);
    }


    private TreeNode getIdTreeNode(EntityType entityType, QueryEntityBo queryEntityBo) {
        // id字段实体
        QueryFieldBo queryFieldBo = new QueryFieldBo();
        String simpleName = entityType.getPrimaryKey().getPropertyType().getSimpleName();
        String fieldType = TextProp.class.getSimpleName();
        if ("long".equals(simpleName)) {
            fieldType = LongProp.class.getSimpleName();
        }
        // 组装属性
        ParserParam parserParam = new ParserParam(queryEntityBo, entityType);

        queryFieldBo.setFieldType(fieldType);
        queryFieldBo.setFieldName("id");
        queryFieldBo.setEntityNumber(queryEntityBo.getEntityNumber());
        queryFieldBo.setEntityName(queryEntityBo.getEntityName());
        queryFieldBo.setFullFieldNumber(parserParam.getFullFieldNumberPrefix() + entityType.getPrimaryKey().getName());
        queryFieldBo.setFullFieldName(parserParam.getFullFieldNamePrefix() + "id");

        queryFieldBo.setField(true);
        queryFieldBoList.add(queryFieldBo);
        if (entityType instanceof EntryType) {
            queryFieldBo.setFieldNumber(entityType.getName() + "." + entityType.getPrimaryKey().getName());
            return buildFieldTreeNode(queryEntityBo.getEntityNumber() + "." + entityType.getName(), queryFieldBo);
        } else {
            queryFieldBo.setFieldNumber(entityType.getPrimaryKey().getName());
            return buildFieldTreeNode(parserParam.getEntityNumber(), queryFieldBo);
        }
    }

    /**
     * The node id is the full field number and its text is the field name, including any mandatory
     * marker; every node starts collapsed.
     */
    private TreeNode buildFieldTreeNode(String parentId, QueryFieldBo queryFieldBo) {
        TreeNode treeNode = new TreeNode(parentId, queryFieldBo.getFullFieldNumber(), queryFieldBo.getFieldName());
        treeNode.setIsOpened(false);
        return treeNode;
    }

    private List<TreeNode> buildGeneralFieldTreeNodeList(QueryEntityBo queryEntityBo,
                                                         List<String> fieldNumberList,
                                                         EntityType entityType) {
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        List<TreeNode> fieldTreeNodeList = Lists.newArrayListWithExpectedSize(fields.size());
        ParserParam parserParam = new ParserParam(queryEntityBo, entityType);
        // Basedata and multi-basedata fields are added unconditionally, bypassing the item-key
        // filter; any other property whose key is not in fieldNumberList is dropped and gets no
        // record either.
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                fieldTreeNodeList.add(getBaseDataFieldTreeNode(parserParam, prop));
                continue;
            }
            if (fieldNumberList.contains(entry.getKey())) {
                fieldTreeNodeList.add(getGeneralFieldTreeNode(parserParam, prop));
            }
        }
        return fieldTreeNodeList;
    }

    private TreeNode getBaseDataFieldTreeNode(ParserParam parserParam, IDataEntityProperty prop) {
        // 基础资料字段实体
        QueryFieldBo queryFieldBo = new QueryFieldBo();
        // A mandatory field's display name gets the marker from getMustInputPrefix, so Department
        // becomes Department*, while the full field name set below keeps the plain name.
        queryFieldBo.setFieldName(prop.getDisplayName().getLocaleValue() + getMustInputPrefix(prop));
        queryFieldBo.setFieldNumber(prop.getName());
        queryFieldBo.setNumberAlias(prop.getName());
        queryFieldBo.setComplexType(true);
        // The else branch treats the property as MulBasedataProp because
        // buildGeneralFieldTreeNodeList only routes these two types here.
        if (prop instanceof BasedataProp) {
            queryFieldBo.setFieldType(BasedataProp.class.getSimpleName());
            queryFieldBo.setBaseEntityName(((BasedataProp) prop).getBaseEntityId());
            queryFieldBo.setMustInput(((BasedataProp) prop).isMustInput());
        } else {
            queryFieldBo.setFieldType(MulBasedataProp.class.getSimpleName());
            queryFieldBo.setBaseEntityName(((MulBasedataProp) prop).getBaseEntityId());
            queryFieldBo.setMustInput(((MulBasedataProp) prop).isMustInput());
        }
        queryFieldBo.setField(true);
        queryFieldBo.setEntityNumber(parserParam.getEntityNumber());
        queryFieldBo.setEntityName(parserParam.getEntityName());
        String fullFieldNumberPrefix = parserParam.getFullFieldNumberPrefix();
        queryFieldBo.setFullFieldNumber(fullFieldNumberPrefix + prop.getName());
        queryFieldBo.setFullFieldName(parserParam.getFullFieldNamePrefix() + prop.getDisplayName().getLocaleValue());
        queryFieldBoList.add(queryFieldBo);

        // The parent id is the full field number prefix without its last character, the trailing
        // separator; the prefix must be non-empty or substring throws.
        return buildFieldTreeNode(fullFieldNumberPrefix.substring(0, fullFieldNumberPrefix.length() - 1), queryFieldBo);
    }

    private TreeNode getGeneralFieldTreeNode(ParserParam parserParam, IDataEntityProperty prop) {
        // 普通字段实体
        QueryFieldBo queryFieldBo = new QueryFieldBo();

        // Combo options are copied in the property's item order as JSON objects holding only name
        // and value.
        if (prop instanceof ComboProp) {
            // 处理下拉框选项
            List<JSONObject> comboItemList = Lists.newArrayListWithExpectedSize(((ComboProp) prop).getComboItems().size());
            ((ComboProp) prop).getComboItems().forEach(item -> {
                JSONObject comboItem = new JSONObject();
                comboItem.put("name", item.getName());
                comboItem.put("value", item.getValue());
                comboItemList.add(comboItem);
            });
            queryFieldBo.setComboItemList(comboItemList);
        }
        // Without a display name, the field is labelled no_name, the mandatory marker is not
        // applied, and the full field name below falls back to no_name as well.
        if (prop.getDisplayName() != null) {
            queryFieldBo.setFieldName(prop.getDisplayName().getLocaleValue() + getMustInputPrefix(prop));
        } else {
            // 防止空指针，记录日志
            queryFieldBo.setFieldName("no_name");
            LOG.info("entityNumber:{},fieldNumber:{} is not DisplayName", parserParam.getEntityNumber(), prop.getName());
        }
        queryFieldBo.setFieldType(prop.getClass().getSimpleName());
        queryFieldBo.setFieldNumber(prop.getName());
        queryFieldBo.setNumberAlias(prop.getName());
        queryFieldBo.setEntityNumber(parserParam.getEntityNumber());
        queryFieldBo.setEntityName(parserParam.getEntityName());
        String fullFieldNumberPrefix = parserParam.getFullFieldNumberPrefix();
        queryFieldBo.setFullFieldNumber(parserParam.getFullFieldNumberPrefix() + prop.getName());
        queryFieldBo.setFullFieldName(parserParam.getFullFieldNamePrefix()
                + (prop.getDisplayName() != null ? prop.getDisplayName().getLocaleValue() : "no_name"));
        // Only FieldProp subtypes can be recorded as mandatory here; any other property type
        // reaching this method is recorded as optional.
        queryFieldBo.setMustInput(prop instanceof FieldProp && ((FieldProp) prop).isMustInput());
        queryFieldBo.setField(true);
        queryFieldBoList.add(queryFieldBo);

        // Same parent rule as for basedata fields: the prefix minus its trailing separator, so an
        // empty prefix would make substring throw.
        return buildFieldTreeNode(fullFieldNumberPrefix.substring(0, fullFieldNumberPrefix.length() - 1), queryFieldBo);
    }

    /**
     * Builds a fresh map on each call; when two records share a full field number, the one added
     * later overwrites the earlier one.
     */
    public Map<String, QueryFieldBo> getQueryFieldBoMap() {
        Map<String, QueryFieldBo> queryFieldBoMap = Maps.newHashMapWithExpectedSize(queryFieldBoList.size());
        queryFieldBoList.forEach((queryFieldBo -> {
            // 以完整字段编码为key
            queryFieldBoMap.put(queryFieldBo.getFullFieldNumber(), queryFieldBo);
        }));
        return queryFieldBoMap;
    }

    /**
     * Returns the internal map itself, so a caller that changes it also changes this parser's
     * state.
     */
    public Map<String, List<TreeNode>> getEntityNumberAndFieldTreeNodeListMap() {
        return entityNumberAndFieldTreeNodeListMap;
    }

    public List<QueryEntityBo> getQueryEntityBoList() {
        return queryEntityBoList;
    }

    /**
     * Returns the marker appended to field names: an asterisk when the property is a mandatory
     * FieldProp, BasedataProp or MulBasedataProp, and an empty string otherwise, including for
     * null.
     */
    public String getMustInputPrefix(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ((prop instanceof FieldProp && ((FieldProp) prop).isMustInput()) ||
                (prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput()) ||
                (prop instanceof MulBasedataProp && ((MulBasedataProp) prop).isMustInput())) {
            return "*";
        }
        return "";
    }


}
