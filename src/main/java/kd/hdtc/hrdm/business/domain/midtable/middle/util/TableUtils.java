/*
 * Physical table changes of a mid table: an index on one column, created only when absent, and
 * the drop of a column, done only when the column exists.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.util;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 表结构工具类
 */
public class TableUtils {

    private static final String COLUMN_EXISTS_SQL =
            "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = ? AND KSQL_COL_NAME = ?";

    /**
     * @param midNumber mid table number, without the "t_" prefix
     */
    public static boolean addIndexOnTable(String dbRouteKey, String midNumber, String column) {
        return IndexUtils.addIndexOnTable(dbRouteKey, midNumber, new String[]{column});
    }

    /**
     * @param tableName the table name, "t_" + mid table number
     */
    public static void dropTableColumn(String dbRouteKey, String tableName, String column) {
        String table = tableName.toUpperCase(Locale.ROOT);
        String col = column.toUpperCase(Locale.ROOT);
        boolean exists = HRDBUtil.query(DBRoute.of(dbRouteKey), COLUMN_EXISTS_SQL, new Object[]{table, col}, rs -> rs.next());
        if (exists) {
            DB.execute(DBRoute.of(dbRouteKey), "ALTER TABLE " + table + " DROP COLUMN " + col);
        }
    }
}
