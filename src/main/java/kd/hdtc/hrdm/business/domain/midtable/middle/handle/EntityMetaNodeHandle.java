/*
 * Handles the entity's meta item list: it resolves fields against entity metadata and fills in
 * missing column names. It builds column definitions for both the business table and the middle
 * table. After nodes are added, addOtherInfo gives each base entity a table name and registers its
 * middle table in the context's table helper.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hdtc.hrdm.business.domain.midtable.middle.MidField;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.BizObjectMetaItemInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.ColumnInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.TableInfoHelperUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * entity metaItemList handle
 */
public class EntityMetaNodeHandle extends AbstractNodeHandle {
    private static final Log LOG = LogFactory.getLog(EntityMetaNodeHandle.class);

    public EntityMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        // Operates on the new meta's entity item list, so edits show up there directly.
        this.itemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }


    @Override
    public void addOtherInfo() {
        super.getItemList().forEach(it -> {
            if ("BaseEntity".equals(it.get("_Type_"))) {
                String number = (String) it.get("Key");
                String tableName = (String) it.get("TableName");
                if (HRStringUtils.isEmpty(tableName)) {
                    tableName = String.format(Locale.ROOT, "t_%s", number);
                    it.put("TableName", tableName);
                }
                getMetaInfoContext().getTableInfoHelper().addMidTableInfo(tableName, "hr", number);
            }
        });
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        return relBizObjMeta.getEntityMetaMapping();
    }

    @Override
    protected Map<String, Object> getNodeMapAndCheckFieldNameExists(Map<String, Object> nodeMap, String node) {
        if (Objects.isNull(nodeMap)) {
            return nodeMap;
        }
        // special check: range type
        if (checkRangeType(nodeMap)) {
            // Range types store two columns, so both the start and end column names are checked
            // instead of FieldName.
            String startDateFieldName = (String) nodeMap.get("StartDateFieldName");
            String endDateFieldName = (String) nodeMap.get("EndDateFieldName");
            // 如果为空，使用fx+字段标识（去掉下划线，最多取后25位）
            if (HRStringUtils.isEmpty(startDateFieldName)) {
                LOG.info("startDateFieldName is empty, node: {}, alias: {}", nodeMap.get("StartDateFieldName"), node);
                String fieldName = "fx" + getTagByNodeMap(nodeMap, "StartDateFieldKey");
                nodeMap.put("StartDateFieldName", fieldName);
            }
            if (HRStringUtils.isEmpty(endDateFieldName)) {
                LOG.info("endDateFieldName is empty, node: {}, alias: {}", nodeMap.get("EndDateFieldName"), node);
                String fieldName = "fx" + getTagByNodeMap(nodeMap, "EndDateFieldKey");
                nodeMap.put("EndDateFieldName", fieldName);
            }
            return nodeMap;
        }
        String fieldName = (String) nodeMap.get("FieldName");
        if (HRStringUtils.isEmpty(fieldName)) {
            LOG.info("fieldName is empty, node: {}, alias: {}", nodeMap.get("Key"), node);
            // For example, node "age" with no FieldName becomes "fxage".
            fieldName = "fx" + node;
            nodeMap.put("FieldName", fieldName);
        }
        // Null is returned only when the resulting FieldName is blank, which makes the caller
        // ignore the node.
        return StringUtils.isBlank(fieldName) ? null : nodeMap;
    }

    private static String getTagByNodeMap(Map<String, Object> nodeMap, String tag) {
        String fieldKey = (String) nodeMap.get(tag);
        // Underscores are removed and only the last 25 characters are kept; a 30-character key
        // loses its first 5.
        fieldKey = fieldKey.replaceAll("_", "");
        if (fieldKey.length() > 25) {
            return fieldKey.substring(fieldKey.length() - 25);
        }
        return fieldKey;
    }

    private boolean checkRangeType(Map<String, Object> nodeMap) {
        // A missing "_Type_" counts as an empty string, so such a node is not treated as a range
        // type.
        String type = (String)nodeMap.getOrDefault("_Type_", "");
        return MetaNodeConstants.RANGE_TYPE_SET.contains(type);
    }

    @Override
    protected void addColumnInfo(Map<String, Object> nodeMap, BizObjectMetaItemInfo relBizObjMeta, MidField midField) {
        // The business column is built while "Key" still holds the business object's key; the
        // middle-table column is built only after super has changed Key to the alias.
        ColumnInfo bizColumnInfo = TableInfoHelperUtils.generateColumn(nodeMap, relBizObjMeta.getTableInfo());
        super.addColumnInfo(nodeMap, relBizObjMeta, midField);
        TableInfoHelperUtils.generateColumn(nodeMap, bizColumnInfo, getMetaInfoContext().getTableInfoHelper().getMidTableInfo());
    }
}
