// Stand-in for the platform API: runtime entity types built from designer metadata.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.QueryProp;

/**
 * Builds the runtime type of an entity from its designer metadata merged with its parent models'
 * items (by Id, the child's item wins), and creates or extends its tables.
 */
public final class Types {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<DynamicProperty, String> COLUMNS = Collections.synchronizedMap(new WeakHashMap<>());

    private Types() {
    }

    public static MainEntityType get(String number) {
        MainEntityType type = number == null ? null : CACHE.get(number);
        if (type != null) {
            return type;
        }
        synchronized (Types.class) {
            type = CACHE.get(number);
            if (type == null) {
                type = build(number);
                Schema.ensure(type);
                CACHE.put(number, type);
            }
            return type;
        }
    }

    public static void evict(String number) {
        CACHE.remove(number);
    }

    /** The SQL column definition of a property. */
    static String column(DynamicProperty prop) {
        return COLUMNS.get(prop);
    }

    /** Whether the entity's primary key is a String. */
    static boolean stringPk(String number) {
        Map<String, Object> main = mainItem(number);
        return main != null && "String".equalsIgnoreCase(String.valueOf(main.get("PkType")));
    }

    /** The main designer item of the entity (its parent models merged in), or null when unknown. */
    public static Map<String, Object> mainItem(String number) {
        Map<String, Object> meta = number == null ? null : MetaStore.readByNumber(number);
        return meta == null ? null : MetaStore.mainItem(mergedItems(meta, new ArrayList<>()), number);
    }

    /** The designer items of the entity merged with those of its parent models. */
    public static List<Map<String, Object>> mergedItems(Map<String, Object> meta, List<String> ancestorIds) {
        return mergedItems(meta, "entitymeta", ancestorIds);
    }

    /** The items of one node ("entitymeta", "formmeta", ...) merged by Id with the parent models'. */
    public static List<Map<String, Object>> mergedItems(Map<String, Object> meta, String node, List<String> ancestorIds) {
        List<Map<String, Object>> chain = new ArrayList<>();
        chain.add(meta);
        Object parentId = meta.get("parentId");
        while (parentId != null && !ancestorIds.contains(String.valueOf(parentId))) {
            Map<String, Object> parent = MetaStore.read(String.valueOf(parentId));
            if (parent == null) {
                break;
            }
            ancestorIds.add(String.valueOf(parentId));
            chain.add(0, parent);
            parentId = parent.get("parentId");
        }
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>();
        for (Map<String, Object> model : chain) {
            for (Map<String, Object> item : MetaStore.items(model, node)) {
                Object id = item.containsKey("Id") ? item.get("Id") : item.get("ui");
                if (model != meta) {
                    item.put("Inherit", true);
                }
                merged.put(String.valueOf(id), item);
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static MainEntityType build(String number) {
        Map<String, Object> meta = MetaStore.readByNumber(number);
        if (meta == null) {
            throw new KDBizException("Entity metadata not found: " + number);
        }
        List<String> ancestors = new ArrayList<>();
        List<Map<String, Object>> items = mergedItems(meta, ancestors);
        Map<String, Object> main = MetaStore.mainItem(items, number);
        String kind = String.valueOf(main.get("_Type_"));
        MainEntityType type = "BasedataEntity".equals(kind) ? new BasedataEntityType(number)
                : "BillEntity".equals(kind) ? new BillEntityType(number)
                : "QueryEntity".equals(kind) ? queryType(number, main) : new MainEntityType(number);
        type.setAlias((String) main.get("TableName"));
        type.setDisplayName(new LocaleString(String.valueOf(main.getOrDefault("Name", number))));
        if (main.get("dbRoute") != null) {
            type.setDBRouteKey(String.valueOf(main.get("dbRoute")));
        }
        type.setInheritPath(String.join(",", ancestors));
        DynamicProperty pk = "String".equalsIgnoreCase(String.valueOf(main.get("PkType")))
                ? new VarcharProp("id", "fid") : new LongProp("id", "fid");
        COLUMNS.put(pk, pk instanceof VarcharProp ? "varchar(64)" : "bigint");
        type.addProperty(pk);
        type.setPrimaryKey((FieldProp) pk);

        Map<String, EntityType> owners = new HashMap<>();
        for (Map<String, Object> item : items) {
            String itemType = String.valueOf(item.get("_Type_"));
            if (MetaStore.ENTRY_TYPES.contains(itemType)) {
                EntityType owner = owners.getOrDefault(String.valueOf(item.get("ParentId")), type);
                EntryType entry = new EntryType((String) item.get("Key"));
                entry.setAlias((String) item.get("TableName"));
                entry.setDisplayName(new LocaleString(String.valueOf(item.getOrDefault("Name", item.get("Key")))));
                entry.setDBRouteKey(type.getDBRouteKey());
                entry.setParent(owner);
                LongProp entryPk = new LongProp("id", "fentryid");
                entry.addProperty(entryPk);
                entry.setPrimaryKey(entryPk);
                entry.addProperty(new IntegerProp("seq", "fseq"));
                if ("TreeEntryEntity".equals(itemType)) {
                    entry.addProperty(new LongProp("pid", "fpid"));
                }
                entry.getProperties().forEach(p -> COLUMNS.put((DynamicProperty) p, p instanceof IntegerProp ? "int default 0" : "bigint default 0"));
                owner.addProperty(new EntryProp(entry.getName(), entry));
                owners.put(String.valueOf(item.get("Id")), entry);
            }
        }
        for (Map<String, Object> item : items) {
            String itemType = String.valueOf(item.get("_Type_"));
            if (!MetaStore.ENTITY_TYPES.contains(itemType) && !MetaStore.ENTRY_TYPES.contains(itemType)) {
                addField(owners.getOrDefault(String.valueOf(item.get("ParentId")), type), item, type);
            }
        }
        return type;
    }

    /** A query entity: its main entity ("EntityName") and the entities joined to it ("JoinEntities"). */
    private static QueryEntityType queryType(String number, Map<String, Object> main) {
        QueryEntityType type = new QueryEntityType(number);
        type.setEntityName((String) main.get("EntityName"));
        Object joins = main.get("JoinEntities");
        if (joins instanceof List) {
            ((List<?>) joins).forEach(join -> type.getJoinEntitys().add(new JoinEntity(String.valueOf(join))));
        }
        return type;
    }

    private static int intOf(Map<String, Object> item, String key, int def) {
        Object value = item.get(key);
        return value == null || String.valueOf(value).isEmpty() ? def : Integer.parseInt(String.valueOf(value));
    }

    private static void addField(EntityType owner, Map<String, Object> item, MainEntityType main) {
        String key = (String) item.get("Key");
        String col = (String) item.get("FieldName");
        String kind = String.valueOf(item.get("_Type_"));
        if (key == null) {
            return;
        }
        List<DynamicProperty> props = new ArrayList<>();
        switch (kind) {
            case "MuliLangTextField":
                put(props, new MuliLangTextProp(key, col), "varchar(" + intOf(item, "MaxLength", 255) + ") default ''");
                break;
            case "LargeTextField":
                put(props, new LargeTextProp(key, col), "varchar(255) default ''");
                put(props, new TextProp(key + "_tag", col + "_tag"), "varchar(1000000) default ''");
                break;
            case "IntegerField":
                put(props, new IntegerProp(key, col), "int default 0");
                break;
            case "LongField":
                put(props, new LongProp(key, col), "bigint default 0");
                break;
            case "DecimalField":
            case "AmountField":
                put(props, new DecimalProp(key, col),
                        "decimal(" + intOf(item, "Precision", 23) + "," + intOf(item, "Scale", 10) + ") default 0");
                break;
            case "DateTimeField":
            case "CreateDateField":
            case "ModifyDateField":
                put(props, new DateTimeProp(key, col), "timestamp");
                break;
            case "DateField":
                put(props, new DateProp(key, col), "timestamp");
                break;
            case "TimeField":
                put(props, new TimeProp(key, col), "int default 0");
                break;
            case "CheckBoxField":
                put(props, new BooleanProp(key, col), "boolean default false");
                break;
            case "ComboField":
            case "BillStatusField":
            case "MulComboField":
                ComboProp combo = "MulComboField".equals(kind) ? new MulComboProp(key, col) : new ComboProp(key, col);
                Object options = item.get("Items");
                if (options instanceof List) {
                    for (Object option : (List<?>) options) {
                        Map<?, ?> map = (Map<?, ?>) option;
                        combo.getComboItems().add(new ValueMapItem(String.valueOf(map.get("Value")),
                                new LocaleString(String.valueOf(map.get("Caption")))));
                    }
                }
                put(props, combo, "varchar(" + intOf(item, "MaxLength", "MulComboField".equals(kind) ? 255 : 50) + ") default ''");
                break;
            case "BasedataField":
            case "UserField":
            case "CreaterField":
            case "ModifierField":
            case "OrgField":
                String base = (String) item.getOrDefault("BaseEntityId", "OrgField".equals(kind) ? "bos_adminorg" : "bos_user");
                put(props, new BasedataProp(key, col, base), stringPk(base) ? "varchar(64) default ''" : "bigint default 0");
                break;
            case "QueryField":
                String queryBase = (String) item.get("BaseEntityId");
                put(props, new QueryProp(key, col, queryBase), stringPk(queryBase) ? "varchar(64) default ''" : "bigint default 0");
                break;
            case "MulBasedataField":
                String mulBase = (String) item.get("BaseEntityId");
                MulBasedataProp mul = new MulBasedataProp(key, (String) item.get("TableName"), mulBase);
                DynamicObjectType row = new DynamicObjectType(key);
                row.setAlias((String) item.get("TableName"));
                row.setDBRouteKey(main.getDBRouteKey());
                row.setParent(owner);
                LongProp rowPk = new LongProp("pkid", "fpkid");
                COLUMNS.put(rowPk, "bigint");
                row.addProperty(rowPk);
                row.setPrimaryKey(rowPk);
                BasedataProp ref = new BasedataProp("fbasedataid", "fbasedataid", mulBase);
                COLUMNS.put(ref, stringPk(mulBase) ? "varchar(64) default ''" : "bigint default 0");
                row.addProperty(ref);
                mul.setItemType(row);
                props.add(mul);
                break;
            case "DateRangeField":
            case "TimeRangeField":
                boolean date = "DateRangeField".equals(kind);
                String startKey = (String) item.get("StartDateFieldKey");
                String endKey = (String) item.get("EndDateFieldKey");
                String[][] parts = {{startKey, (String) item.getOrDefault("StartDateFieldName", "f" + startKey), endKey},
                        {endKey, (String) item.getOrDefault("EndDateFieldName", "f" + endKey), startKey}};
                for (int i = 0; i < 2; i++) {
                    if (date) {
                        DateProp prop = new DateProp(parts[i][0], parts[i][1]);
                        prop.setRange(i == 0, parts[i][2]);
                        put(props, prop, "timestamp");
                    } else {
                        TimeProp prop = new TimeProp(parts[i][0], parts[i][1]);
                        prop.setRange(i == 0, parts[i][2]);
                        put(props, prop, "int default 0");
                    }
                }
                break;
            default:
                put(props, new TextProp(key, col), "varchar(" + intOf(item, "MaxLength", 255) + ") default ''");
        }
        Object name = item.get("Name");
        for (DynamicProperty prop : props) {
            if (owner.getProperty(prop.getName()) != null) {
                continue;
            }
            if (name != null && !prop.getName().endsWith("_tag")) {
                prop.setDisplayName(new LocaleString(String.valueOf(name)));
            }
            if (prop instanceof FieldProp) {
                ((FieldProp) prop).setMustInput(Values.toBoolean(item.get("MustInput")));
            }
            prop.setDefValue(item.get("DefValue"));
            owner.addProperty(prop);
        }
    }

    private static void put(List<DynamicProperty> props, DynamicProperty prop, String column) {
        COLUMNS.put(prop, column);
        props.add(prop);
    }
}
