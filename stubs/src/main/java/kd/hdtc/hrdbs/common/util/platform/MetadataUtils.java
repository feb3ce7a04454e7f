// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataUtils {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
