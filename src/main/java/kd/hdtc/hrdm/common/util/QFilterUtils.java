/*
 * QFilter helpers: new filters on number and enable, and the rendering of a filter as a SQL
 * condition on the physical columns of an entity's header table. Nested filters are grouped left
 * to right, so a.and(b).or(c) gives ((a) AND (b)) OR (c). Values are written into the SQL (quotes
 * doubled, dates as 'yyyy-MM-dd HH:mm:ss', booleans as '1'/'0'), because the SQL runs without
 * parameters; columns carry no table alias.
 */
package kd.hdtc.hrdm.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.common.exception.KDHrdmException;

/**
 * 查询条件工具类
 */
public class QFilterUtils {

    private QFilterUtils() {
    }

    /**
     * 编码等于；a new filter each call.
     */
    public static QFilter getNumberEqFilter(String number) {
        return new QFilter("number", "=", number);
    }

    /**
     * 可用状态；a new filter each call.
     */
    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 查询条件转换为SQL条件
     *
     * @param qFilter      查询条件
     * @param entityNumber 实体编码
     * @return SQL条件（不含表别名），"1=1" for a null filter
     */
    public static String getFilterSql(QFilter qFilter, String entityNumber) {
        if (qFilter == null) {
            return "1=1";
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return toSql(qFilter, entityType);
    }

    /**
     * A run of the same operator is written flat, "(a) OR (b) OR (c)", which equals the left to
     * right grouping and keeps long OR chains from nesting deeply; the text is wrapped when the
     * operator changes.
     */
    private static String toSql(QFilter qFilter, MainEntityType entityType) {
        String sql = "(" + compare(getColumn(qFilter.getProperty(), entityType), qFilter.getCP(), qFilter.getValue())
                + ")";
        String lastOp = null;
        for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
            String op = nest.getOp().trim().toUpperCase(Locale.ROOT);
            if (lastOp != null && !lastOp.equals(op)) {
                sql = "(" + sql + ")";
            }
            String nestSql = toSql(nest.getFilter(), entityType);
            sql = sql + " " + op + " " + (nest.getFilter().getNests(true).isEmpty() ? nestSql : "(" + nestSql + ")");
            lastOp = op;
        }
        return sql;
    }

    /**
     * The column of a header property; the primary key and a name the entity does not know (e.g.
     * a column name) are taken as they are.
     */
    private static String getColumn(String property, MainEntityType entityType) {
        String name = property.trim();
        IDataEntityProperty prop = entityType.getProperty(name);
        if (prop == null && entityType.getPrimaryKey() != null && name.equals(entityType.getPrimaryKey().getName())) {
            prop = entityType.getPrimaryKey();
        }
        if (prop == null || prop.getAlias() == null || prop.getAlias().isEmpty()) {
            return name;
        }
        return prop.getAlias();
    }

    private static String compare(String column, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "is null":
            case "is not null":
                return column + " " + op;
            case "in":
            case "not in":
                List<String> values = new ArrayList<>();
                for (Object item : toCollection(value)) {
                    values.add(toLiteral(item));
                }
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                return column + " " + op + " (" + String.join(",", values) + ")";
            case "like":
            case "not like":
                return column + " " + op + " " + toLiteral(value);
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    return "=".equals(op) ? column + " is null" : column + " is not null";
                }
                return column + " " + ("!=".equals(op) ? "<>" : op) + " " + toLiteral(value);
            default:
                throw new KDHrdmException("Unsupported filter operator: " + cp);
        }
    }

    private static Collection<?> toCollection(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            return toLiteral(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format((Date) value) + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
