/*
 * Base for column readers that opens one connection on the configured route only when first asked,
 * then reuses it for every later metadata query a subclass makes.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table.db;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractColumnInfoReader implements ColumnInfoReader {

    private static Log LOG = LogFactory.getLog(AbstractColumnInfoReader.class);

    private String tableName;
    private String dbRoute;
    private DelegateConnection con;

    protected AbstractColumnInfoReader(String dbRoute){
        this.dbRoute = dbRoute;
    }

    public DelegateConnection getConnection() {
        // The first call opens the connection through TX.__getConnection and caches it, so one
        // reader never opens more than one connection.
        if(con == null){
            con = (DelegateConnection)TX.__getConnection(this.dbRoute, true);
        }
        return con;
    }

}
