// Stand-in for the platform API.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.stub.Database;

/** Transactions on the thread's connection; an inner required() joins the outer one. */
public class TX {

    public static TXHandle required() {
        Database.begin();
        return new TXHandle();
    }

    /** A new connection of its own (the caller closes it). */
    public static Connection __getConnection(String routeKey, boolean readOnly) {
        try {
            return new DelegateConnection(Database.newConnection());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
