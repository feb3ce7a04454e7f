/*
 * Reads a table's columns from JDBC database metadata into ColumnInfo objects. read first tries
 * the table name in upper case on Oracle and as given elsewhere. Only if that finds no columns
 * does it retry in the other case. On Oracle the schema is the configured user; other databases
 * use the connection's schema. SQL errors are logged, not thrown, so the caller can get an empty
 * or partial list.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table.db;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.datasource.DBType;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.ColumnInfo;

public class DatabaseMetaDataReader extends AbstractColumnInfoReader {

    private static Log LOG = LogFactory.getLog(DatabaseMetaDataReader.class);


    public DatabaseMetaDataReader(String dbRoute){
        super(dbRoute);
    }
    @Override
    public List<ColumnInfo> read(String tableName) {

        List<ColumnInfo> columnInfoList = Lists.newArrayList();
        // A null name yields an empty list, never null.
        if(tableName == null){
            return columnInfoList;
        }
        boolean tableCase = getDefaultTableUpperCase();
        // Example: on Oracle with "t_abc", "T_ABC" is queried first; only if it returns no rows is
        // "t_abc" queried as given.
        if (addColumnInfo(tableName, columnInfoList, tableCase)) return columnInfoList;
        addColumnInfo(tableName, columnInfoList, !tableCase);
        return columnInfoList;
    }

    /**
     * add columnInfo
     *
     * @param tableName       tableName
     * @param infoList        infoList
     * @param upperCaseTable  whether to query the table name in upper case
     * @return               true if any column was found
     */
    private boolean addColumnInfo(String tableName, List<ColumnInfo> infoList, boolean upperCaseTable) {
        // Stays false when the query fails before any row is read or when the metadata has no
        // columns for this name.
        boolean find = false;
        String queryTableName = getQueryTableName(tableName, upperCaseTable);
        ResultSet rs = null;
        try {
            // "_" is a pattern wildcard: it is escaped so that only this table matches.
            String escape = getConnection().getMetaData().getSearchStringEscape();
            rs = getConnection().getMetaData().getColumns(getConnection().getCatalog(), getSchema(),
                    queryTableName.replace("_", escape + "_"), null);
            LOG.info("table = {}, queryTableName = {},  db schema = {}, db type = {}", tableName, queryTableName, getSchema(), getConnection().getDBType());
            while(rs.next()){
                if(!find){
                    find = true;
                }
                ColumnInfo columnInfo = new ColumnInfo();
                // Column names are lower-cased with the ROOT locale, so callers see the same case
                // on every database; a null name stays null.
                columnInfo.setName(rs.getString("column_name") == null ? null : rs.getString("column_name").toLowerCase(Locale.ROOT));
                columnInfo.setType(rs.getString("type_name"));
                columnInfo.setLength(rs.getInt("column_size"));
                columnInfo.setDecimal(rs.getInt("decimal_digits"));
                columnInfo.setDefaultValue(rs.getString("column_def"));
                // JDBC reports nullable as 0, 1 or 2 (unknown); getBoolean turns any nonzero value
                // into true, so unknown counts as nullable.
                columnInfo.setAllowNull(rs.getBoolean("nullable"));
                infoList.add(columnInfo);
            }
            LOG.info("column info size = {}", infoList.size());

        } catch (SQLException exp) {
            // Columns added before the failure stay in the list, and find still tells whether any
            // were read.
            LOG.error("read table {} column info fail, {}", tableName, exp.getMessage());
        } finally {
            if(rs != null){
                try {
                    rs.close();
                }catch(SQLException ignore){
                    LOG.warn("table query {}, rs close error : {} ", tableName, ignore.getMessage());
                }
            }
        }
        return find;
    }

    private String getSchema() throws SQLException {
        if(isOracle()){
            // Without a DB config the schema is null, which getColumns treats as no schema filter.
            return Optional.ofNullable(getConnection().getDBConfig()).map(DBConfig::getUser).orElse(null);
        }
        return getConnection().getSchema();
    }

    private boolean isOracle() {
        DBType dbType = getConnection().getDBType();
        return DBType.oracle.equals(dbType);
    }

    private String getQueryTableName(String tableName, boolean upperCaseTable) {
        if (!upperCaseTable) {
            return tableName;
        }
        return tableName.toUpperCase(Locale.ROOT);
    }

    private boolean getDefaultTableUpperCase() {
        return isOracle();
    }

}
