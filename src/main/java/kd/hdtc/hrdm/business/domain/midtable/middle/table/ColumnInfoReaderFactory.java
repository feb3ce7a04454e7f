/*
 * Builds a ColumnInfoReader for a database route; each call returns a new DatabaseMetaDataReader,
 * which reads a table's actual column definitions.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import kd.hdtc.hrdm.business.domain.midtable.middle.table.db.ColumnInfoReader;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.db.DatabaseMetaDataReader;

public class ColumnInfoReaderFactory {

    /**
     * 获取ColumnInfoReader
     * @param dbRoute - route
     * @return ColumnInfoReader
     */
    public static ColumnInfoReader getReader(String dbRoute) {
        return new DatabaseMetaDataReader(dbRoute);
    }

}
