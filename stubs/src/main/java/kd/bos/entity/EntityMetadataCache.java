// Stand-in for the platform API.
package kd.bos.entity;

import kd.bos.stub.Types;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        return Types.get(number);
    }

    public static void removeDataEntityTypeLocalCache(String number) {
        Types.evict(number);
    }
}
