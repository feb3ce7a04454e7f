// Stand-in for the platform API: the designer-metadata store.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * Designer metadata maps (the format MidTableGenerate reads and edits) kept as JSON in
 * t_meta_designer, seeded from the metadata/*.json resources. Reads fill the defaults: item Id =
 * Key, FieldName = "f" + Key, TableName = "t_" + number (entries and multi-references: the
 * entity's table + "_" + Key).
 */
public final class MetaStore {

    public static final Set<String> ENTITY_TYPES = ImmutableSet.of("BaseEntity", "BillEntity", "BasedataEntity", "QueryEntity");
    public static final Set<String> ENTRY_TYPES = ImmutableSet.of("EntryEntity", "TreeEntryEntity", "SubEntryEntity");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The modify date of the metadata that ships with the code (seeded, not saved here). */
    private static final Timestamp SHIPPED = Timestamp.valueOf("2026-01-01 00:00:00");

    private MetaStore() {
    }

    static boolean createStore(Connection connection) throws SQLException {
        boolean fresh;
        try (PreparedStatement ps = connection.prepareStatement(
                "select count(*) from information_schema.tables where lower(table_name) = 't_meta_designer'");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            fresh = rs.getInt(1) == 0;
        }
        try (Statement st = connection.createStatement()) {
            st.execute("create table if not exists t_meta_designer (fid varchar(64) primary key, fnumber varchar(128),"
                    + " fdata clob, fmodifydate timestamp)");
            st.execute("create sequence if not exists seq_hrdm_id start with 100001");
            st.execute("create or replace view ksql_indexes as select upper(index_name) ksql_indname,"
                    + " upper(table_name) ksql_indtabname from information_schema.indexes");
            st.execute("create or replace view ksql_usercolumns as select upper(table_name) ksql_col_tabname,"
                    + " upper(column_name) ksql_col_name from information_schema.columns");
        }
        return fresh;
    }

    static void seed() {
        List<Map<String, Object>> added = new ArrayList<>();
        try {
            for (ClassPath.ResourceInfo resource : ClassPath.from(MetaStore.class.getClassLoader()).getResources()) {
                String name = resource.getResourceName();
                if (name.startsWith("metadata/") && name.endsWith(".json")) {
                    try (InputStream in = resource.url().openStream()) {
                        Map<String, Object> meta = MAPPER.readValue(in, new TypeReference<LinkedHashMap<String, Object>>() {
                        });
                        String id = idOf(meta);
                        if (numberById(id) == null) {
                            write(id, meta, SHIPPED);
                            added.add(meta);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata seed failed", e);
        }
        if (numberById("bos_entityobject") != null) {
            added.forEach(MetaStore::registerEntityObject);
        }
        // every table exists from the start, for the code's raw SQL
        Database.with(connection -> {
            List<String> numbers = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("select fnumber from t_meta_designer");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    numbers.add(rs.getString(1));
                }
            }
            return numbers;
        }).forEach(Types::get);
    }

    private static String idOf(Map<String, Object> meta) {
        Object id = meta.get("id");
        return id == null ? numberOf(meta) : String.valueOf(id);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> items(Map<String, Object> meta, String node) {
        Object part = meta.get(node);
        if (!(part instanceof Map)) {
            return new ArrayList<>();
        }
        Object items = ((Map<String, Object>) part).get("Items");
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }

    /** The entity number: the Key of the main entity item. */
    public static String numberOf(Map<String, Object> meta) {
        Map<String, Object> main = mainItem(items(meta, "entitymeta"), null);
        return main == null ? (String) meta.get("number") : (String) main.get("Key");
    }

    /** The main entity item: the one whose Key is the number, else the last entity item. */
    public static Map<String, Object> mainItem(List<Map<String, Object>> items, String number) {
        Map<String, Object> main = null;
        for (Map<String, Object> item : items) {
            if (ENTITY_TYPES.contains(String.valueOf(item.get("_Type_")))) {
                if (number != null && number.equals(item.get("Key"))) {
                    return item;
                }
                main = item;
            }
        }
        return main;
    }

    private static void write(String id, Map<String, Object> meta, Timestamp modifyDate) {
        String json;
        try {
            json = MAPPER.writeValueAsString(meta);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String number = numberOf(meta);
        Database.update("merge into t_meta_designer (fid, fnumber, fdata, fmodifydate) key (fid) values (?, ?, ?, ?)",
                id, number, json, modifyDate);
    }

    /** Saves designer metadata: the store, then the runtime type and its tables. */
    public static void save(Map<String, Object> meta) {
        String id = idOf(meta);
        String number = numberOf(meta);
        write(id, meta, new Timestamp(System.currentTimeMillis()));
        EntityMetadataCache.removeDataEntityTypeLocalCache(number);
        EntityMetadataCache.getDataEntityType(number);
        registerEntityObject(meta);
    }

    private static void registerEntityObject(Map<String, Object> meta) {
        String number = numberOf(meta);
        if (number == null) {
            return;
        }
        Map<String, Object> main = mainItem(items(meta, "entitymeta"), number);
        DynamicObject entityObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entityObject.set("id", number);
        entityObject.set("number", number);
        entityObject.set("name", main == null ? number : main.get("Name"));
        Orm.save(new DynamicObject[]{entityObject});
    }

    public static void delete(String id) {
        Database.update("delete from t_meta_designer where fid = ?", id);
    }

    public static String numberById(String id) {
        return queryString("select fnumber from t_meta_designer where fid = ?", id);
    }

    public static String idByNumber(String number) {
        return queryString("select fid from t_meta_designer where fnumber = ?", number);
    }

    public static Date modifyDate(String id) {
        return Database.with(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("select fmodifydate from t_meta_designer where fid = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Values.toDate(rs.getTimestamp(1)) : null;
                }
            }
        });
    }

    private static String queryString(String sql, String param) {
        if (param == null) {
            return null;
        }
        return Database.with(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, param);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    /** A fresh, mutable copy of the designer metadata with the defaults filled, or null. */
    public static Map<String, Object> read(String id) {
        String json = queryString("select fdata from t_meta_designer where fid = ?", id);
        if (json == null) {
            return null;
        }
        try {
            Map<String, Object> meta = MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            fillDefaults(meta);
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> readByNumber(String number) {
        String id = idByNumber(number);
        return id == null ? null : read(id);
    }

    private static void fillDefaults(Map<String, Object> meta) {
        List<Map<String, Object>> items = items(meta, "entitymeta");
        String number = numberOf(meta);
        Map<String, Object> main = mainItem(items, number);
        String table = main == null ? null : (String) main.computeIfAbsent("TableName", k -> "t_" + number);
        for (Map<String, Object> item : items) {
            String type = String.valueOf(item.get("_Type_"));
            item.putIfAbsent("Id", item.get("Key"));
            if (ENTITY_TYPES.contains(type)) {
                item.putIfAbsent("TableName", "t_" + item.get("Key"));
            } else if (ENTRY_TYPES.contains(type) || "MulBasedataField".equals(type)) {
                item.putIfAbsent("TableName", table + "_" + item.get("Key"));
            } else if (item.get("Key") != null) {
                item.putIfAbsent("FieldName", "f" + item.get("Key"));
            }
        }
    }
}
