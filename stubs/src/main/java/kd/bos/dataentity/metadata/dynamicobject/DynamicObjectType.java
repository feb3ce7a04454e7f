// Stand-in for the platform API.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private LocaleString displayName;
    private String dbRouteKey = "hr";
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? "" : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The owner type of an entry or a multi-reference row type; null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        return (DynamicProperty) prop;
    }

    @Override
    public String toString() {
        return name + properties.stream().map(IDataEntityProperty::getName).collect(Collectors.joining(",", "[", "]"));
    }
}
