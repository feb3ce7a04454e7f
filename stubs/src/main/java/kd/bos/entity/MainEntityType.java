// Stand-in for the platform API.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String inheritPath = "";

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Comma-separated form ids of the models this entity inherits from. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** This entity and every entry in it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntries(this, entities);
        return entities;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType entryType = (EntityType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                entities.put(entryType.getName(), entryType);
                collectEntries(entryType, entities);
            }
        }
    }

    /** The fields of this entity and of all its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(type -> fields.putAll(type.getFields()));
        return fields;
    }

    /** A property of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty prop = type.getProperty(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }
}
