/*
 * Builds a ColumnInfo from a metadata node map with entries Key, FieldName and _Type_, and
 * registers it on the given table. A multi-lang text field is instead added as a separate column
 * to the table's "_l" multi-lang table, which is created on first use. That column is linked to
 * the biz column's multi-lang counterpart.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;

public class TableInfoHelperUtils {
    private static Log LOG = LogFactory.getLog(TableInfoHelperUtils.class);

    public static ColumnInfo generateColumn(Map<String, Object> nodeMap, TableInfo tableInfo) {
        return generateColumn(nodeMap, null, tableInfo);
    }

    public static ColumnInfo generateColumn(Map<String, Object> nodeMap, ColumnInfo bizColumnInfo, TableInfo tableInfo) {
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.setKey((String) nodeMap.get("Key"));
        columnInfo.setName((String)nodeMap.get("FieldName"));
        columnInfo.setControlType((String) nodeMap.get("_Type_"));
        columnInfo.setBizColumnInfo(bizColumnInfo);
        columnInfo.setTableInfo(tableInfo);
        // A multi-lang text column is still returned, pointing at the main table, but it is not
        // added to the main table's list; its registered copy lives in the multi-lang table.
        if (!MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(columnInfo.getControlType())) {
            tableInfo.addColumnInfo(columnInfo);
        }
        appendMutilangField(tableInfo, nodeMap, bizColumnInfo);
        return columnInfo;
    }

    private static void appendMutilangField(TableInfo tableInfo, Map<String, Object> nodeMap, ColumnInfo bizColumnInfo) {
        TableInfo mutiLangTableInfo = tableInfo.getMutiLangTableInfo();
        if (Objects.isNull(mutiLangTableInfo)) {
            // Created whenever it is missing, even for non-multi-lang fields, with the name, route
            // and key taken from the table at that moment.
            mutiLangTableInfo = new TableInfo(tableInfo.getTableName() + "_l", tableInfo.getDbRoute(), tableInfo.getKey());
            tableInfo.setMutiLangTableInfo(mutiLangTableInfo);
        }
        // A missing _Type_ becomes an empty string, which never matches the multi-lang type.
        String type = (String) nodeMap.getOrDefault("_Type_", "");
        if (MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(type)) {
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.setKey((String) nodeMap.get("Key"));
            columnInfo.setName((String) nodeMap.get("FieldName"));
            columnInfo.setControlType(type);
            // Without a biz column the new column gets no biz link, so the predicates in
            // ColumnInfo later reject it.
            if (Objects.nonNull(bizColumnInfo)) {
                columnInfo.setBizColumnInfo(bizColumnInfo.getMutiLangColumnInfo());
            }
            columnInfo.setTableInfo(tableInfo.getMutiLangTableInfo());
            mutiLangTableInfo.addColumnInfo(columnInfo);
        }
    }

}
