/*
 * Brings the mid table's columns in line with the business-model columns they map to. handle runs
 * three steps in a fixed order. First it loads current column definitions from the database for
 * the mid table, its "_l" multi-lang table and every biz table the mid columns point at. Then it
 * builds the alter statements and runs them one by one on the mid table's route. Loading must come
 * first, because both the column comparison and the FHRDMSOURCESYSID check read values that only
 * loading fills in.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 表字段属性处理, 使业务模型和第四范式表结构一致
 */
public class MidTableAlterHandle {

    private static Log LOG = LogFactory.getLog(MidTableAlterHandle.class);

    private TableInfo midTableInfo;

    /**
     * Distinct biz tables referenced by mid columns. TableInfo does not override equals or
     * hashCode, so duplicates are removed by identity and a table shared by many columns is read
     * once.
     */
    private Set<TableInfo> bizTableInfoSet = Sets.newHashSet();

    public MidTableAlterHandle(MetaInfoContext metaInfoContext) {
        this.midTableInfo = metaInfoContext.getTableInfoHelper().getMidTableInfo();
    }

    /**
     * 处理方法入口
     */
    public void handle() {
        loadColumnInfo();
        List<String> sqlList = generateAlterSql();
        exec(sqlList);
    }

    private void exec(List<String> sqlList) {
        // Each statement runs on its own with no shared transaction; a failing statement is logged
        // and the remaining ones still run.
        sqlList.forEach(sql -> {
            try {
                DB.execute(DBRoute.of(midTableInfo.getDbRoute()), sql);
                LOG.info("exec success, sql: {}", sql);
            } catch (Exception ex) {
                LOG.error(ex);
            }
        });
    }

    private List<String> generateAlterSql() {
        List<String> sqlList = Lists.newArrayList();
        appendColumnSql(sqlList, midTableInfo);
        if (Objects.nonNull(midTableInfo.getMutiLangTableInfo())) {
            // Statements for the multi-lang table are appended after those of the main table.
            appendColumnSql(sqlList, midTableInfo.getMutiLangTableInfo());
        }

        final String tableName = toUpperCase(midTableInfo.getTableName());
        // The flag is set during loading only when the mid table's database columns include
        // FHRDMSOURCESYSID in any letter case. Without it, a guarded statement adds the column as
        // BIGINT DEFAULT 0 NOT NULL.
        if (!midTableInfo.containsTemplateKeyField("FHRDMSOURCESYSID")) {
            final String sqlTemplate = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FHRDMSOURCESYSID') \n"
                    + " ALTER TABLE %s ADD FHRDMSOURCESYSID BIGINT DEFAULT 0 NOT NULL; ";
            sqlList.add(String.format(Locale.ROOT, sqlTemplate, tableName, tableName));
        }
        return sqlList;
    }

    private static String toUpperCase(String tableName) {
        // A null name becomes an empty string rather than the text "null" in the formatted SQL.
        if (tableName == null) {
            return "";
        }
        return tableName.toUpperCase(Locale.ROOT);
    }

    private void appendColumnSql(List<String> sqlList, TableInfo tableInfo) {
        tableInfo.getColumnInfoList().forEach(it -> {
            Optional<String> sql = it.generateAlterSqlByBizColumn();
            if (sql.isPresent()) {
                sqlList.add(sql.get());
            }
        });
    }

    private void loadColumnInfo() {
        // Biz tables are collected first. The mid table and its multi-lang table are then loaded,
        // followed by every biz table with its own multi-lang table.
        initBizTableInfo();
        loadMidTableInfo();
        loadBizColumnInfo();
    }

    private void loadMidTableInfo() {
        loadSingleColumnInfo(midTableInfo);
        if (Objects.nonNull(midTableInfo.getMutiLangTableInfo())
                && !CollectionUtils.isEmpty(midTableInfo.getMutiLangTableInfo().getColumnInfoList())) {
            loadSingleColumnInfo(midTableInfo.getMutiLangTableInfo());
        }
    }

    private void initBizTableInfo() {
        // Every mid column must have a biz column with a table attached, otherwise this throws a
        // NullPointerException.
        midTableInfo.getColumnInfoList().forEach(column -> bizTableInfoSet.add(column.getBizColumnInfo().getTableInfo()));
    }

    private void loadBizColumnInfo() {
        bizTableInfoSet.forEach(tableInfo -> {
            loadSingleColumnInfo(tableInfo);
            if (Objects.nonNull(tableInfo.getMutiLangTableInfo())
                    && !CollectionUtils.isEmpty(tableInfo.getMutiLangTableInfo().getColumnInfoList())) {
                loadSingleColumnInfo(tableInfo.getMutiLangTableInfo());
            }
        });
    }

    private void loadSingleColumnInfo(TableInfo tableInfo) {
        // Tables without a name or route are skipped, and their columns keep whatever values they
        // already had.
        if (HRStringUtils.isEmpty(tableInfo.getTableName()) || HRStringUtils.isEmpty(tableInfo.getDbRoute())) {
            return;
        }
        List<ColumnInfo> list = ColumnInfoReaderFactory.getReader(tableInfo.getDbRoute())
                .read(tableInfo.getTableName());
        Map<String, ColumnInfo> columnMap = list.stream()
                .collect(Collectors.toMap(ColumnInfo::getName, Function.identity(), (o1, o2) -> o1));
        tableInfo.getColumnInfoList().forEach(it -> {
            ColumnInfo dbColumn = columnMap.get(it.getName());
            if (dbColumn != null){
                it.setType(dbColumn.getType());
                it.setDecimal(dbColumn.getDecimal());
                it.setLength(dbColumn.getLength());
                it.setAllowNull(dbColumn.isAllowNull());
                it.setDefaultValue(dbColumn.getDefaultValue());
            } else {
                // A column missing from the database keeps its earlier values, and a warning is
                // logged.
                LOG.warn(" table: {}, column {}, meta field type {} : db column info is null ", tableInfo.getTableName(), it.getName(), it.getControlType());
            }
        });
        for (String key : columnMap.keySet()) {
            // Matched case-insensitively and stored upper-cased, so
            // containsTemplateKeyField("FHRDMSOURCESYSID") finds it.
            if ("FHRDMSOURCESYSID".equalsIgnoreCase(key)) {
                tableInfo.addTemplateKeyField(key.toUpperCase(Locale.ROOT));
            }
        }
    }
}
