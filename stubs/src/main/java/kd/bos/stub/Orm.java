// Stand-in for the platform API: loads and saves entity objects on the H2 tables.
package kd.bos.stub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * A load reads every header column and the multi-language texts, and the entries and
 * multi-references when they are selected. A save updates the properties that were set since
 * (and rewrites the entries that were loaded or set); a new object (no row with its id) is
 * inserted whole.
 */
public final class Orm {

    private static final int CHUNK = 500;
    private static final Pattern LENGTH = Pattern.compile("varchar\\((\\d+)\\)");

    private Orm() {
    }

    private static final class Selection {
        private boolean all;
        private final Set<String> names = new HashSet<>();

        private boolean has(String name) {
            return all || names.contains(name);
        }
    }

    private static Selection parse(DynamicObjectType type, String select) {
        Selection selection = new Selection();
        if (select == null || select.trim().isEmpty()) {
            selection.all = true;
            return selection;
        }
        for (String token : select.split(",")) {
            String name = token.trim();
            if (name.isEmpty()) {
                continue;
            }
            if ("*".equals(name)) {
                selection.all = true;
            }
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            if (type.getProperty(head) == null && head.endsWith("_id")) {
                head = head.substring(0, head.length() - 3);
            }
            if (type.getProperty(head) != null) {
                selection.names.add(head);
                continue;
            }
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp && ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                    selection.names.add(prop.getName());
                }
            }
        }
        return selection;
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return loadByIds(type, ids(type, filters, orderBy, start, limit), select);
    }

    /** The referenced object, loaded whole, or null when no row has that key. */
    public static DynamicObject loadReference(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = new ArrayList<>();
        ids.add(pk);
        DynamicObject[] found = loadByIds(type, ids, null);
        return found.length == 0 ? null : found[0];
    }

    public static int count(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        FilterSql sql = new FilterSql();
        String where = sql.where(type, "t0", filters);
        return Database.with(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("select count(*) from " + type.getAlias() + " t0 where " + where)) {
                Database.bind(ps, sql.params().toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    public static List<Object> ids(MainEntityType type, QFilter[] filters, String orderBy, int start, int limit) {
        FilterSql sql = new FilterSql();
        String where = sql.where(type, "t0", filters);
        StringBuilder text = new StringBuilder("select t0.fid from " + type.getAlias() + " t0 where " + where);
        text.append(" order by ").append(orderBy(type, orderBy)).append("t0.fid");
        if (limit > 0) {
            text.append(" limit ").append(limit).append(" offset ").append(Math.max(start, 0));
        }
        return Database.with(connection -> {
            List<Object> ids = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(text.toString())) {
                Database.bind(ps, sql.params().toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getObject(1));
                    }
                }
            }
            return ids;
        });
    }

    private static String orderBy(MainEntityType type, String orderBy) {
        StringBuilder text = new StringBuilder();
        if (orderBy == null) {
            return "";
        }
        for (String part : orderBy.replace("(", "").replace(")", "").split(",")) {
            String[] words = part.trim().split("\\s+");
            DynamicProperty prop = type.getProperty(words[0]);
            if (prop == null || prop.getAlias().isEmpty() || prop instanceof MuliLangTextProp || prop instanceof EntryProp
                    || prop instanceof MulBasedataProp) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            text.append("t0.").append(prop.getAlias()).append(desc ? " desc" : " asc").append(", ");
        }
        return text.toString();
    }

    public static DynamicObject[] loadByIds(DynamicObjectType type, List<Object> ids, String select) {
        Selection selection = parse(type, select);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object id : ids) {
            byPk.put(id, null);
        }
        for (Map<String, Object> row : rows(type.getAlias(), "fid", ids, null)) {
            byPk.put(row.get("fid"), toObject(type, row));
        }
        byPk.values().removeIf(java.util.Objects::isNull);
        fillChildren(type, byPk, selection);
        for (DynamicObject obj : byPk.values()) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (selection.has(prop.getName()) && (prop instanceof EntryProp || prop instanceof MulBasedataProp)) {
                    obj.markLoaded(prop.getName());
                }
            }
        }
        return byPk.values().toArray(new DynamicObject[0]);
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        obj.clearMarks();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop.getAlias().isEmpty() || prop instanceof MuliLangTextProp || prop instanceof MulBasedataProp
                    || !row.containsKey(prop.getAlias())) {
                continue;
            }
            Object raw = row.get(prop.getAlias());
            obj.load(prop.getName(), prop instanceof BasedataProp ? (Values.isEmptyId(raw) ? null : raw) : Values.convert(prop, raw));
        }
        return obj;
    }

    private static void fillChildren(DynamicObjectType type, Map<Object, DynamicObject> byPk, Selection selection) {
        if (byPk.isEmpty()) {
            return;
        }
        List<Object> keys = new ArrayList<>(byPk.keySet());
        String pkColumn = ((DynamicProperty) type.getPrimaryKey()).getAlias();
        boolean multiLang = type.getProperties().stream().anyMatch(p -> p instanceof MuliLangTextProp);
        if (multiLang) {
            for (Map<String, Object> row : rows(type.getAlias() + "_l", pkColumn, keys, null)) {
                DynamicObject obj = byPk.get(row.get(pkColumn));
                for (IDataEntityProperty prop : type.getProperties()) {
                    if (prop instanceof MuliLangTextProp && obj != null) {
                        Object text = row.get(prop.getAlias());
                        ((LocaleString) obj.get(prop.getName())).put(String.valueOf(row.get("flocaleid")), text == null ? null : String.valueOf(text));
                    }
                }
            }
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!selection.has(prop.getName())) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                Map<Object, DynamicObject> rowsByPk = new LinkedHashMap<>();
                for (Map<String, Object> row : rows(entryType.getAlias(), "fid", keys, "fseq, fentryid")) {
                    DynamicObject entryRow = toObject(entryType, row);
                    byPk.get(row.get("fid")).getDynamicObjectCollection(prop.getName()).add(entryRow);
                    rowsByPk.put(row.get("fentryid"), entryRow);
                }
                Selection all = new Selection();
                all.all = true;
                fillChildren(entryType, rowsByPk, all);
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectType rowType = ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> row : rows(rowType.getAlias(), "fid", keys, "fpkid")) {
                    DynamicObject mulRow = toObject(rowType, row);
                    byPk.get(row.get("fid")).getDynamicObjectCollection(prop.getName()).add(mulRow);
                }
            }
        }
    }

    private static List<Map<String, Object>> rows(String table, String keyColumn, List<Object> keys, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
            String sql = "select * from " + table + " where " + keyColumn + " in (" + marks + ")"
                    + (orderBy == null ? "" : " order by " + orderBy);
            rows.addAll(Database.with(connection -> {
                List<Map<String, Object>> found = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    Database.bind(ps, chunk.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            Map<String, Object> row = new HashMap<>();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                            }
                            found.add(row);
                        }
                    }
                }
                return found;
            }));
        }
        return rows;
    }

    public static void save(DynamicObject[] objects) {
        Database.begin();
        try {
            Map<DynamicObjectType, List<Object>> keysByType = new LinkedHashMap<>();
            for (DynamicObject obj : objects) {
                if (Values.isEmptyId(obj.getPkValue())) {
                    obj.set(obj.getDynamicObjectType().getPrimaryKey().getName(), Database.nextIds(1)[0]);
                }
                keysByType.computeIfAbsent(obj.getDynamicObjectType(), t -> new ArrayList<>()).add(obj.getPkValue());
            }
            Map<DynamicObjectType, Set<Object>> existing = new HashMap<>();
            keysByType.forEach((type, keys) -> existing.put(type, existingKeys(type, keys)));
            for (DynamicObject obj : objects) {
                DynamicObjectType type = obj.getDynamicObjectType();
                if (existing.get(type).contains(obj.getPkValue())) {
                    update(type, obj, obj.getPkValue());
                } else {
                    insert(type, obj, null);
                    existing.get(type).add(obj.getPkValue());
                }
            }
        } catch (RuntimeException e) {
            Database.markRollback();
            throw e;
        } finally {
            Database.end();
        }
    }

    /** The given keys that already have a row in the entity's table. */
    private static Set<Object> existingKeys(DynamicObjectType type, List<Object> keys) {
        Set<Object> found = new HashSet<>();
        rows(type.getAlias(), "fid", keys, null).forEach(row -> found.add(row.get("fid")));
        return found;
    }

    private static Object columnValue(DynamicObject obj, DynamicProperty prop) {
        if (prop instanceof BasedataProp) {
            Object ref = obj.getRefId(prop.getName());
            if (Values.isEmptyId(ref)) {
                return Types.column(prop).startsWith("varchar") ? "" : 0L;
            }
            return ref;
        }
        Object value = obj.get(prop.getName());
        if (value instanceof String) {
            Matcher m = LENGTH.matcher(String.valueOf(Types.column(prop)));
            int max = m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
            if (((String) value).length() > max) {
                value = ((String) value).substring(0, max);
            }
        }
        return value;
    }

    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (!prop.getAlias().isEmpty() && !(prop instanceof MuliLangTextProp) && !(prop instanceof MulBasedataProp)
                    && !(prop instanceof EntryProp) && Types.column(prop) != null) {
                columns.add(prop);
            }
        }
        return columns;
    }

    private static void insert(DynamicObjectType type, DynamicObject obj, Object ownerPk) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty prop : columns(type)) {
            names.add(prop.getAlias());
            values.add(columnValue(obj, prop));
        }
        if (ownerPk != null) {
            names.add("fid");
            values.add(ownerPk);
        }
        Database.update("insert into " + type.getAlias() + " (" + String.join(",", names) + ") values ("
                + String.join(",", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        Object pk = obj.getPkValue();
        saveLocales(type, obj, pk, null);
        saveChildren(type, obj, pk, null);
    }

    private static void update(DynamicObjectType type, DynamicObject obj, Object pk) {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty prop : columns(type)) {
            if (obj.isMarked(prop.getName()) && prop != type.getPrimaryKey()) {
                sets.add(prop.getAlias() + " = ?");
                values.add(columnValue(obj, prop));
            }
        }
        if (!sets.isEmpty()) {
            values.add(pk);
            Database.update("update " + type.getAlias() + " set " + String.join(", ", sets) + " where "
                    + ((DynamicProperty) type.getPrimaryKey()).getAlias() + " = ?", values.toArray());
        }
        saveLocales(type, obj, pk, obj);
        saveChildren(type, obj, pk, obj);
    }

    /** Writes the multi-language texts (only the marked ones when marked is given). */
    private static void saveLocales(DynamicObjectType type, DynamicObject obj, Object pk, DynamicObject marked) {
        String pkColumn = ((DynamicProperty) type.getPrimaryKey()).getAlias();
        Map<String, Map<String, Object>> byLocale = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof MuliLangTextProp && (marked == null || marked.isMarked(prop.getName()))) {
                LocaleString text = (LocaleString) obj.get(prop.getName());
                byLocale.computeIfAbsent(kd.bos.lang.Lang.get().toString(), k -> new LinkedHashMap<>());
                text.forEach((locale, value) -> byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(prop.getAlias(), value));
            }
        }
        byLocale.forEach((locale, texts) -> {
            List<String> names = new ArrayList<>(texts.keySet());
            List<Object> values = new ArrayList<>();
            values.add(pk);
            values.add(locale);
            values.addAll(texts.values());
            Database.update("merge into " + type.getAlias() + "_l (" + pkColumn + ", flocaleid"
                    + (names.isEmpty() ? "" : "," + String.join(",", names)) + ") key (" + pkColumn + ", flocaleid) values ("
                    + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")", values.toArray());
        });
    }

    private static void saveChildren(DynamicObjectType type, DynamicObject obj, Object pk, DynamicObject marked) {
        for (IDataEntityProperty prop : type.getProperties()) {
            boolean entry = prop instanceof EntryProp;
            if (!entry && !(prop instanceof MulBasedataProp)
                    || marked != null && !marked.isMarked(prop.getName()) && !marked.isLoaded(prop.getName())) {
                continue;
            }
            DynamicObjectType rowType = entry ? ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
            if (marked != null) {
                deleteRows(rowType, java.util.Collections.singletonList(pk));
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
            int seq = 0;
            for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
                seq++;
                String rowPk = rowType.getPrimaryKey().getName();
                if (Values.isEmptyId(row.getPkValue())) {
                    row.set(rowPk, Database.nextIds(1)[0]);
                }
                if (entry && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                insert(rowType, row, pk);
            }
        }
    }

    /** Deletes the rows of a child table (and their own children) owned by the given keys. */
    private static void deleteRows(DynamicObjectType rowType, Collection<Object> ownerKeys) {
        List<Object> rowKeys = new ArrayList<>();
        String rowPk = ((DynamicProperty) rowType.getPrimaryKey()).getAlias();
        rows(rowType.getAlias(), "fid", new ArrayList<>(ownerKeys), null).forEach(row -> rowKeys.add(row.get(rowPk)));
        deleteByKeys(rowType, rowKeys, rowPk);
    }

    private static void deleteByKeys(DynamicObjectType type, List<Object> keys, String keyColumn) {
        if (keys.isEmpty()) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                deleteRows(((EntryProp) prop).getDynamicCollectionItemPropertyType(), keys);
            } else if (prop instanceof MulBasedataProp) {
                deleteRows(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType(), keys);
            }
        }
        boolean multiLang = type.getProperties().stream().anyMatch(p -> p instanceof MuliLangTextProp);
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            String marks = String.join(",", java.util.Collections.nCopies(chunk.size(), "?"));
            if (multiLang) {
                Database.update("delete from " + type.getAlias() + "_l where " + keyColumn + " in (" + marks + ")", chunk.toArray());
            }
            Database.update("delete from " + type.getAlias() + " where " + keyColumn + " in (" + marks + ")", chunk.toArray());
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> keys = ids(type, filters, null, 0, 0);
        Database.begin();
        try {
            deleteByKeys(type, keys, "fid");
        } catch (RuntimeException e) {
            Database.markRollback();
            throw e;
        } finally {
            Database.end();
        }
        return keys.size();
    }

}
