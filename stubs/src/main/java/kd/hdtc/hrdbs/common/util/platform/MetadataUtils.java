// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util.platform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataUtils {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** The designer items of the entity (its parent models' included); empty when unknown. */
    public static List<EntityItem<?>> getAllEntityItems(String entityNumber) {
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        return metadata == null ? new ArrayList<>() : metadata.getItems();
    }
}
