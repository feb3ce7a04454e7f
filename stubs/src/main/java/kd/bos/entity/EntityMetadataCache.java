// Stand-in for the platform API.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.stub.MetaStore;
import kd.bos.stub.Types;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return Types.get(number);
    }

    public static void removeDataEntityTypeLocalCache(String number) {
        Types.evict(number);
    }

    /** The entity's operations (maps with key, type and name by language), from its designer metadata. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        Map<String, Object> meta = MetaStore.readByNumber(number);
        Object operations = meta == null ? null : meta.get("operations");
        return operations instanceof List ? (List<Map<String, Object>>) operations : new ArrayList<>();
    }
}
