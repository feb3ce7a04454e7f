// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.db.DBRoute;
import kd.bos.stub.Database;

public class HRDBUtil {

    /** Reads a result set; T handle(ResultSet) may throw. */
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String text = sql.trim().startsWith("/*dialect*/") ? sql.trim().substring("/*dialect*/".length()) : sql;
        return Database.with(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(text)) {
                Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (java.sql.SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        });
    }
}
