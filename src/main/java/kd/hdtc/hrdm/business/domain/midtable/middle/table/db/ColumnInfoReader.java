/*
 * Contract for readers that return the column descriptions of a named table.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table.db;

import java.util.List;

import kd.hdtc.hrdm.business.domain.midtable.middle.table.ColumnInfo;

public interface ColumnInfoReader {

    List<ColumnInfo> read(String tableName);

}
