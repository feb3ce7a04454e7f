/*
 * Builds a create-index statement and runs it on a route. The statement is guarded by a lookup in
 * KSQL_INDEXES, so an index name that already exists is not created again. The index name comes
 * from the table and column names and is kept within 30 characters. Columns are always
 * abbreviated, and the full table name is used if the result fits. Otherwise an abbreviated table
 * name is used, and trailing segments are dropped until the name fits.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.hdtc.hrdm.common.util.HrdmStringUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *  索引工具类
 */
public class IndexUtils {

    /**
     * Upper bound on the generated index name length.
     */
    private static final int MAX_LENGTH = 30;

    private static final String PREFIX = "IDX_";

    private static final String CRITICAL_PREFIX = "hrdm_0";

    /**
     * Cap on the length of the abbreviated table part, including the hrdm_0 prefix.
     */
    private static final int TABLE_ABBR_MAX_LENGTH = 15;

    private static final String INDEX_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '{INDEX_NAME}') CREATE INDEX {INDEX_NAME} ON T_{table} ( {fieldNames} );";

    /**
     * 添加索引
     * @param dbRouteKey  dbRouteKey
     * @param tableName  tableName
     * @param fieldNames  fieldNames
     */
    public static boolean addIndexOnTable(String dbRouteKey, String tableName, String[] fieldNames){
        // An empty field list returns false without touching the database.
        if(HRArrayUtils.isEmpty(fieldNames)){
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder().append(getSql(tableName, fieldNames, INDEX_SQL));
        // Returns the result of DB.execute for the guarded statement.
        return DB.execute(new DBRoute(dbRouteKey), sqlBuilder);
    }

    /**
     * get create sql
     *
     * @param tableName   tableName
     * @param fieldNames  fieldNames
     * @param symbleSql   symbleSql
     * @return            create sql
     */
    private static String getSql(String tableName, String[] fieldNames, String symbleSql) {
        String indexName = generateIndexName(tableName, fieldNames);
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);
        // Index name, table and columns are upper-cased; the template adds the T_ prefix, so
        // tableName is given without it.
        paramMap.put("INDEX_NAME", indexName.toUpperCase(Locale.ROOT));
        paramMap.put("table", tableName.toUpperCase(Locale.ROOT));
        paramMap.put("fieldNames", Arrays.stream(fieldNames).collect(Collectors.joining(",")).toUpperCase(Locale.ROOT));
        return HrdmStringUtils.replaceHold(symbleSql, paramMap);
    }

    /**
     * 生成索引名称
     */
    public static String generateIndexName(String tableName, String[] fieldNames) {
        // 获取缩写列数组
        String[] columnAbbrs = abbreviateColumns(fieldNames);

        // 完整表名索引
        String fullTableIndex = buildIndex(PREFIX, tableName, columnAbbrs);
        // Example: table "abc" with columns fid and fnumber gives IDX_abc_fid_fnr (15 characters),
        // which fits and is returned as is.
        if (fullTableIndex.length() <= MAX_LENGTH) {
            return fullTableIndex;
        }

        // 表名缩写索引
        String tableAbbr = abbreviateTableWithCriticalPrefix(tableName);
        String abbrIndex = buildIndex(PREFIX, tableAbbr, columnAbbrs);

        // 截断处理
        return truncateIfNeeded(abbrIndex, MAX_LENGTH);
    }


    /**
     * 保留 hrdm_0 前缀后，对剩余部分缩写
     */
    private static String abbreviateTableWithCriticalPrefix(String tableName) {
        // 保留 hrdm_0 前缀
        if (tableName.startsWith(CRITICAL_PREFIX)) {
            // Example: "hrdm_0emp_salary_item" splits into emp, salary and item, which become emp,
            // sal and ite, giving "hrdm_0empsalite", exactly 15 characters.
            String remaining = tableName.substring(CRITICAL_PREFIX.length());

            // 处理剩余部分
            String[] remainingSegments = remaining.split("_");
            List<String> validSegmentList = new ArrayList<>();
            for (String seg : remainingSegments) {
                if (!seg.isEmpty()) validSegmentList.add(seg);
            }

            // 缩写剩余部分（每段取前 3 字符）
            StringBuilder abbrSb = new StringBuilder(CRITICAL_PREFIX); // 初始值为 hrdm_0

            for (String seg : validSegmentList) {
                // 计算当前段的取值长度
                int takeLength = seg.length() <= 2 ? seg.length() : 3;
                String segAbbr = seg.substring(0, takeLength);

                // 检查剩余空间是否充足
                if (abbrSb.length() + segAbbr.length() <= TABLE_ABBR_MAX_LENGTH) {
                    abbrSb.append(segAbbr);
                } else {
                    // 空间不足时截断当前段
                    int remainingSpace = TABLE_ABBR_MAX_LENGTH - abbrSb.length();
                    if (remainingSpace > 0) {
                        abbrSb.append(segAbbr.substring(0, remainingSpace));
                    }
                    break;
                }
            }

            return abbrSb.toString();
        }

        // 无 hrdm_0 前缀的默认处理
        return defaultTableAbbreviation(tableName);
    }

    /**
     * 默认表名缩写（每段前3字符）
     */
    private static String defaultTableAbbreviation(String tableName) {
        // Segments are joined without underscores, e.g. "t_emp_info" gives "tempinf"; empty
        // segments from doubled underscores are skipped.
        String[] segments = tableName.split("_");
        StringBuilder abbrSb = new StringBuilder();
        for (String seg : segments) {
            if (HRStringUtils.isEmpty(seg)) {
                continue;
            }
            // 取前 3 字符（如果长度不足则取全部）
            int takeLength = seg.length() <= 2 ? seg.length() : 3;
            String segAbbr = seg.substring(0, takeLength);
            // 检查长度限制
            if (abbrSb.length() + segAbbr.length() > TABLE_ABBR_MAX_LENGTH) {
                break;
            }
            abbrSb.append(segAbbr);
        }
        return abbrSb.toString();
    }


    private static String buildIndex(String prefix, String tablePart, String[] columnAbbrs) {
        StringBuilder sb = new StringBuilder(prefix).append(tablePart);
        for (String colAbbr : columnAbbrs) {
            sb.append("_").append(colAbbr);
        }
        return sb.toString();
    }

    /**
     * 列名缩写（前两个字符+末字符）
     */
    private static String[] abbreviateColumns(String[] columns) {
        List<String> abbrColumnsList = new ArrayList<>();
        for (String col : columns) {
            // Names of three characters or fewer are kept; longer ones keep their first two and
            // last character, e.g. "fnumber" becomes "fnr".
            if (col.length() <= 3) {
                abbrColumnsList.add(col);
            } else {
                String prefix = col.substring(0, 2);
                String suffix = col.substring(col.length() - 1);
                abbrColumnsList.add(prefix + suffix);
            }
        }
        return abbrColumnsList.toArray(new String[0]);
    }

    /**
     * 截断超出长度的索引名（从前往后保留各段）
     */
    private static String truncateIfNeeded(String indexName, int maxLength) {
        if (indexName.length() <= maxLength) {
            return indexName;
        }
        // 拆分表名和列缩写部分
        String[] parts = indexName.split("_");
        StringBuilder sb = new StringBuilder(parts[0]); // PREFIX
        for (int i = 1; i < parts.length; i++) {
            String nextPart = "_" + parts[i];
            if (sb.length() + nextPart.length() > maxLength) {
                break; // 达到上限时停止
            }
            sb.append(nextPart);
        }
        return sb.toString();
    }
}
