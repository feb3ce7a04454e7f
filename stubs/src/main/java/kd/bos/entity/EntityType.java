// Stand-in for the platform API.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity itself: neither entries nor the primary key. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop != getPrimaryKey() && !(prop instanceof EntryProp)) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }
}
