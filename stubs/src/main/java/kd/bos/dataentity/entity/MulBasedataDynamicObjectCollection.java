// Stand-in for the platform API.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows with fbasedataid (the referenced object). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType) {
        super(itemType);
    }
}
