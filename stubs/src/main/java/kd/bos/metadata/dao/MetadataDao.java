// Stand-in for the platform API.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.stub.MetaStore;
import kd.bos.stub.Types;

/** Reads the designer-metadata store; a form and its entity share one id here. */
@SuppressWarnings("unchecked")
public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return MetaStore.idByNumber(number);
    }

    public static boolean checkNumber(String number) {
        return MetaStore.idByNumber(number) != null;
    }

    /**
     * The designer metadata (a mutable map) with the items its parent models give it, marked
     * Inherit; null for an unknown id.
     */
    public static Map<String, Object> readDesignerMeta(String id) {
        Map<String, Object> meta = id == null ? null : MetaStore.read(id);
        if (meta == null) {
            return null;
        }
        for (String node : new String[]{"entitymeta", "formmeta", "entitytree", "ui"}) {
            List<Map<String, Object>> items = Types.mergedItems(meta, node, new ArrayList<>());
            if (!items.isEmpty()) {
                Map<String, Object> part = new LinkedHashMap<>();
                if (meta.get(node) instanceof Map) {
                    part.putAll((Map<String, Object>) meta.get(node));
                }
                part.put("Items", items);
                meta.put(node, part);
            }
        }
        return meta;
    }

    /** Saves designer metadata: the store, the runtime type and its tables. */
    public static void saveDesignerMeta(Map<String, Object> designerMeta) {
        MetaStore.save(designerMeta);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    /** The entity metadata with its parent models' items; null for an unknown id. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> meta = id == null ? null : MetaStore.read(id);
        if (meta == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        metadata.setId(id);
        metadata.setKey(MetaStore.numberOf(meta));
        metadata.setModifyDate(MetaStore.modifyDate(id));
        for (Map<String, Object> item : Types.mergedItems(meta, new ArrayList<>())) {
            metadata.getItems().add(toItem(item));
        }
        return metadata;
    }

    private static EntityItem<?> toItem(Map<String, Object> item) {
        String type = String.valueOf(item.get("_Type_"));
        EntityItem<?> entityItem;
        if (MetaStore.ENTITY_TYPES.contains(type)) {
            entityItem = new EntityItem<>();
        } else if (MetaStore.ENTRY_TYPES.contains(type)) {
            entityItem = new EntryEntity();
        } else if ("DateRangeField".equals(type) || "TimeRangeField".equals(type)) {
            boolean date = "DateRangeField".equals(type);
            String start = (String) item.get("StartDateFieldKey");
            String end = (String) item.get("EndDateFieldKey");
            if (date) {
                DateRangeField range = new DateRangeField();
                range.setStartDateFieldKey(start);
                range.setEndDateFieldKey(end);
                entityItem = range;
            } else {
                TimeRangeField range = new TimeRangeField();
                range.setStartDateFieldKey(start);
                range.setEndDateFieldKey(end);
                entityItem = range;
            }
        } else {
            Field<?> field = "TextField".equals(type) ? new TextField() : "MuliLangTextField".equals(type)
                    ? new MuliLangTextField() : "LargeTextField".equals(type) ? new LargeTextField() : new Field<>();
            Object features = item.get("Features");
            if (features instanceof Map && ((Map<?, ?>) features).get("Importable") != null) {
                field.getFeatures().setImportable(Boolean.parseBoolean(String.valueOf(((Map<?, ?>) features).get("Importable"))));
            }
            entityItem = field;
        }
        entityItem.setId((String) item.get("Id"));
        entityItem.setKey((String) item.get("Key"));
        entityItem.setName(item.get("Name") == null ? null : String.valueOf(item.get("Name")));
        return entityItem;
    }
}
