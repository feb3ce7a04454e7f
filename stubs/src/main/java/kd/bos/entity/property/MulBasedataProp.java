// Stand-in for the platform API.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** A multi-reference: a table of rows (fpkid, fid of the owner, fbasedataid). */
public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, MulBasedataDynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
