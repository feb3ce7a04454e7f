// Stand-in for the platform API: the one embedded H2 database behind every route.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The database URL comes from the system property hrdm.db.url (default: a file database under
 * target/). On first use the metadata store is created and seeded from the metadata/*.json
 * resources, and a new database gets the preset data.
 */
public final class Database {

    private static final String DEFAULT_URL = "jdbc:h2:file:./target/hrdm-db/hrdm";
    private static final ThreadLocal<TxState> TX = new ThreadLocal<>();
    private static volatile boolean ready;
    private static JdbcConnectionPool pool;
    private static Connection keeper;

    private Database() {
    }

    /** A transaction of the current thread: one connection, joined by nested handles. */
    public static final class TxState {
        private final Connection connection;
        private int depth = 1;
        private boolean rollback;

        private TxState(Connection connection) {
            this.connection = connection;
        }
    }

    public static String url() {
        String url = System.getProperty("hrdm.db.url", DEFAULT_URL);
        if (!url.toUpperCase().contains("DATABASE_TO_LOWER")) {
            url += ";DATABASE_TO_LOWER=TRUE";
        }
        if (!url.toUpperCase().contains("LOCK_TIMEOUT")) {
            url += ";LOCK_TIMEOUT=20000";
        }
        return url;
    }

    private static JdbcConnectionPool pool() {
        if (!ready) {
            synchronized (Database.class) {
                if (pool == null) {
                    try {
                        keeper = DriverManager.getConnection(url());
                        boolean fresh = MetaStore.createStore(keeper);
                        JdbcConnectionPool created = JdbcConnectionPool.create(url(), "", "");
                        created.setMaxConnections(200);
                        pool = created;
                        MetaStore.seed();
                        if (fresh) {
                            Preset.load();
                        }
                        ready = true;
                    } catch (SQLException e) {
                        throw new IllegalStateException("database setup failed: " + e.getMessage(), e);
                    }
                }
            }
        }
        return pool;
    }

    /** A new connection outside any transaction; the caller closes it. */
    public static Connection newConnection() throws SQLException {
        pool();
        return DriverManager.getConnection(url());
    }

    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Runs the work on the thread's transaction connection, or on a pooled auto-commit one. */
    public static <T> T with(SqlWork<T> work) {
        TxState tx = TX.get();
        try {
            if (tx != null) {
                return work.run(tx.connection);
            }
            try (Connection connection = pool().getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void begin() {
        TxState tx = TX.get();
        if (tx != null) {
            tx.depth++;
            return;
        }
        try {
            Connection connection = pool().getConnection();
            connection.setAutoCommit(false);
            TX.set(new TxState(connection));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void markRollback() {
        TxState tx = TX.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    public static void end() {
        TxState tx = TX.get();
        if (tx == null || --tx.depth > 0) {
            return;
        }
        TX.remove();
        try (Connection connection = tx.connection) {
            if (tx.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(String sql, Object... params) {
        return with(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static void execute(String sql) {
        with(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
                return null;
            }
        });
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** New ids from the one database sequence. */
    public static long[] nextIds(int count) {
        return with(connection -> {
            long[] ids = new long[count];
            try (PreparedStatement ps = connection.prepareStatement(
                    "select next value for seq_hrdm_id from system_range(1, ?)")) {
                ps.setInt(1, count);
                try (ResultSet rs = ps.executeQuery()) {
                    for (int i = 0; i < count && rs.next(); i++) {
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }
}
