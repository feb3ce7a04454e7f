// Stand-in for the platform API.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

/** A reference; its column holds the referenced primary key. */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity number. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
