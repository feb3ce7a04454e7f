// Stand-in for the platform API.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.Database;

/**
 * Runs SQL on the stand-in database. Besides plain SQL it takes the platform forms the code emits:
 * "IF [NOT] EXISTS (SELECT ...) statement" and "EXEC p_AlterColumn 'T','C','TYPE','NULL|NOT
 * NULL','flags',default".
 */
public class DB {

    private static final Pattern IF_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\((.*?)\\)\\s*((?:CREATE|ALTER|DROP|INSERT|UPDATE|DELETE|EXEC)\\b.*)$");
    private static final Pattern ALTER_COLUMN = Pattern.compile(
            "(?is)^\\s*EXEC\\s+p_AlterColumn\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'[^']*'\\s*,\\s*(.*?)\\s*;?\\s*$");

    public static boolean execute(DBRoute route, String sql) {
        run(sql.trim());
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        if (builder.getParams().length == 0) {
            return execute(route, builder.getSql());
        }
        Database.update(strip(builder.getSql()), builder.getParams());
        return true;
    }

    public static long[] genGlobalLongIds(int count) {
        return Database.nextIds(count);
    }

    private static String strip(String sql) {
        String text = sql.trim();
        if (text.startsWith("/*dialect*/")) {
            text = text.substring("/*dialect*/".length()).trim();
        }
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }

    private static void run(String sql) {
        Matcher ifExists = IF_EXISTS.matcher(sql);
        if (ifExists.matches()) {
            boolean exists = Database.with(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(ifExists.group(2));
                     ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            });
            if (exists != (ifExists.group(1) != null)) {
                run(ifExists.group(3).trim());
            }
            return;
        }
        Matcher alter = ALTER_COLUMN.matcher(sql);
        if (alter.matches()) {
            String table = alter.group(1);
            String column = alter.group(2);
            Database.execute("alter table " + table + " alter column " + column + " set data type " + alter.group(3));
            Database.execute("alter table " + table + " alter column " + column + " set "
                    + ("NOT NULL".equalsIgnoreCase(alter.group(4).trim()) ? "not null" : "null"));
            String def = alter.group(5).trim();
            if ("NULL".equalsIgnoreCase(def) || def.isEmpty()) {
                Database.execute("alter table " + table + " alter column " + column + " drop default");
            } else {
                // the argument is a quoted SQL default expression: '0' is 0,  is ' '
                String value = def.startsWith("'") ? def.substring(1, def.length() - 1).replace("''", "'") : def;
                Database.execute("alter table " + table + " alter column " + column + " set default " + value);
            }
            return;
        }
        Database.execute(strip(sql));
    }
}
