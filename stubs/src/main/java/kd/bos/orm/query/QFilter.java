// Stand-in for the platform API.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property path (dotted through references, entries and multi-references), with
 * nested filters joined left to right: a.and(b).or(c) = (a AND b) OR c. and/or change this filter
 * and return it.
 */
public class QFilter implements Serializable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter notEqualsContainsEmpty(String property, Object value) {
        return value == null ? isNotNull(property) : new QFilter(property, "!=", value);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    /** A nested filter and the operator ("AND"/"OR") that joins it. */
    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(MAPPER.readValue(text, Map.class));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized QFilter: " + text, e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("p", property);
        map.put("c", cp);
        map.put("v", typed(value));
        List<Object> children = new ArrayList<>();
        for (QFilterNest nest : nests) {
            Map<String, Object> child = new LinkedHashMap<>();
            child.put("o", nest.op);
            child.put("f", nest.filter.toMap());
            children.add(child);
        }
        map.put("n", children);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> map) {
        QFilter filter = new QFilter((String) map.get("p"), (String) map.get("c"), untyped(map.get("v")));
        for (Object child : (List<Object>) map.get("n")) {
            Map<String, Object> nest = (Map<String, Object>) child;
            filter.nests.add(new QFilterNest((String) nest.get("o"), fromMap((Map<String, Object>) nest.get("f"))));
        }
        return filter;
    }

    private static Object typed(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value == null) {
            map.put("t", "n");
        } else if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            items.forEach(item -> list.add(typed(item)));
            map.put("t", "c");
            map.put("v", list);
        } else {
            String tag = value instanceof Long ? "l" : value instanceof Integer ? "i" : value instanceof Boolean ? "b"
                    : value instanceof Date ? "d" : value instanceof Number ? "m" : "s";
            map.put("t", tag);
            map.put("v", value instanceof Date ? ((Date) value).getTime() : String.valueOf(value));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object untyped(Object typed) {
        Map<String, Object> map = (Map<String, Object>) typed;
        String tag = (String) map.get("t");
        Object v = map.get("v");
        switch (tag) {
            case "n":
                return null;
            case "c":
                List<Object> list = new ArrayList<>();
                ((List<Object>) v).forEach(item -> list.add(untyped(item)));
                return list;
            case "l":
                return Long.valueOf(String.valueOf(v));
            case "i":
                return Integer.valueOf(String.valueOf(v));
            case "b":
                return Boolean.valueOf(String.valueOf(v));
            case "d":
                return new Date(((Number) v).longValue());
            case "m":
                return new BigDecimal(String.valueOf(v));
            default:
                return v;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.insert(0, "(").append(") ").append(nest.op).append(" (").append(nest.filter).append(")"));
        return text.toString();
    }
}
