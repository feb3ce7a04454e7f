/*
 * Holds one physical table by name, route and key. Its columns are kept in insertion order and
 * also mapped by column key. It may link to an "_l" multi-lang table and records template field
 * names found in the database. The package-private constructor and setters let TableInfoHelper
 * fill the mid table in place after other objects already refer to it.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *<p>Description:第四范式表名(table_name)---业务模型实体(entity),一个业务模型实体(entity)对应多个第四范式实体</p>
 */
public class TableInfo {
    private static Log LOG = LogFactory.getLog(TableInfo.class);

    /**
     * Public, so it can be read or replaced directly as well as through the getter and setter.
     */
    public TableInfo mutiLangTableInfo;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 第四范式数据源ID
     */
    private String dbRoute;

    /**
     * 唯一标识
     */
    private String key;

    TableInfo() {

    }

    public TableInfo(String tableName, String dbRoute, String key) {
        this.tableName = tableName;
        this.dbRoute = dbRoute;
        this.key = key;
    }

    private List<ColumnInfo> columnInfoList = Lists.newArrayList();

    private Set<String> templateFieldSet = Sets.newHashSet();

    private Map<String, ColumnInfo> columnInfoMap = Maps.newHashMap();

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    void setKey(String key) {
        this.key = key;
    }

    public void addColumnInfo(ColumnInfo columnInfo) {
        this.columnInfoList.add(columnInfo);
        // A second column with the same key replaces the map entry, but the list keeps both.
        this.columnInfoMap.put(columnInfo.getKey(), columnInfo);
    }

    public String getTableName() {
        return tableName;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getKey() {
        return key;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public TableInfo getMutiLangTableInfo() {
        return mutiLangTableInfo;
    }

    public void setMutiLangTableInfo(TableInfo mutiLangTableInfo) {
        this.mutiLangTableInfo = mutiLangTableInfo;
    }

    public ColumnInfo getColumnInfo(String key) {
        return columnInfoMap.get(key);
    }

    public boolean isMainTable() {
        // tableName must not be null; for example "t_a_l" counts as a multi-lang table and "t_a"
        // as a main table.
        return !tableName.endsWith("_l");
    }

    public void addTemplateKeyField(String key){
        this.templateFieldSet.add(key);
    }

    public boolean containsTemplateKeyField(String key){
        return this.templateFieldSet.contains(key);
    }
}
