/*
 * Owns the mid table TableInfo, created empty and filled in place by addMidTableInfo. References
 * taken earlier through getMidTableInfo therefore see the new name, route and key.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *<p>Description:
 * 中台表信息及其多语言表信息
 *</p>
 */
public class TableInfoHelper {
    private static Log LOG = LogFactory.getLog(TableInfoHelper.class);

    private TableInfo midTableInfo = new TableInfo();

    private List<TableInfo> tableInfoList = Lists.newArrayList();

    private List<ColumnInfo> columnInfoList = Lists.newArrayList();

    public void addMidTableInfo(String tableName, String dbRoute, String key) {
        midTableInfo.setTableName(tableName);
        midTableInfo.setDbRoute(dbRoute);
        midTableInfo.setKey(key);
        TableInfo mutiLangTableInfo = midTableInfo.getMutiLangTableInfo();
        // The multi-lang table exists only after TableInfoHelperUtils.generateColumn has run on
        // midTableInfo. Before that, only the main table is filled and a warning is logged.
        if (mutiLangTableInfo == null) {
            LOG.warn(ResManager.loadKDString("表：{}没有多语言表，无须处理多语言字段。", "TableInfoHelper_0", "hdtc-hrdbs-business", new Object[0]), tableName);
            return;
        }

        // For example "t_a" renames the multi-lang table to "t_a_l"; a null name leaves its
        // current name unchanged.
        if (Objects.nonNull(tableName)) {
            mutiLangTableInfo.setTableName(tableName + "_l");
        }
        mutiLangTableInfo.setDbRoute(dbRoute);
        mutiLangTableInfo.setKey(key);
    }

    public TableInfo getMidTableInfo() {
        return midTableInfo;
    }

    public List<TableInfo> getTableInfoList() {
        return tableInfoList;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }
}
