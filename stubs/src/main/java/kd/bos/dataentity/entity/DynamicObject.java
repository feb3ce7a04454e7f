// Stand-in for the platform API.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Orm;
import kd.bos.stub.Values;

/**
 * An entity object: values typed by property. A reference keeps the referenced primary key and
 * loads the referenced object on first read. Properties that were set are marked (all of them on
 * an object made in memory); a save writes back those, and the entries that were loaded.
 */
public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private final Set<String> marked = new HashSet<>();
    private final Set<String> loaded = new HashSet<>();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                values.put(prop.getName(), Values.defaultValue((DynamicProperty) prop));
                marked.add(prop.getName());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return type == null || type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null) {
            return getUndeclared(name);
        }
        if (prop instanceof BasedataProp && values.get(name) == null) {
            Object refId = refIds.get(name);
            if (!Values.isEmptyId(refId)) {
                DynamicObject ref = Orm.loadReference(((BasedataProp) prop).getBaseEntityId(), refId);
                values.put(name, ref);
                return ref;
            }
        }
        return values.get(name);
    }

    private Object getUndeclared(String name) {
        if (type == null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String headName = name.substring(0, dot);
            if (type.getProperty(headName) instanceof BasedataProp && "id".equals(name.substring(dot + 1))) {
                return getRefId(headName);
            }
            Object head = get(headName);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            String refName = name.substring(0, name.length() - 3);
            if (type.getProperty(refName) instanceof BasedataProp) {
                return getRefId(refName);
            }
        }
        return null;
    }

    /** The primary key held by a reference property (null when empty). */
    public Object getRefId(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return refIds.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null) {
            if (type == null) {
                values.put(name, value);
            } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
            }
            return;
        }
        marked.add(name);
        if (prop instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
                refIds.remove(name);
            } else {
                values.put(name, null);
                refIds.put(name, value);
            }
        } else if (prop instanceof MulBasedataProp) {
            values.put(name, Values.toMulBasedata((MulBasedataProp) prop, value));
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType());
            if (value instanceof java.util.Collection) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            values.put(name, rows);
        } else {
            values.put(name, Values.convert(prop, value));
        }
    }

    /** Sets a value read from the database (a reference as its raw key) without marking it. */
    public void load(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop instanceof BasedataProp) {
            values.put(name, null);
            refIds.put(name, value);
        } else {
            values.put(name, value);
        }
    }

    public boolean isMarked(String name) {
        return marked.contains(name);
    }

    public void mark(String name) {
        marked.add(name);
    }

    /** Forgets the marks, as for an object just read from the database. */
    public void clearMarks() {
        marked.clear();
    }

    /** Records that an entry (or multi-reference) was read with the object. */
    public void markLoaded(String name) {
        loaded.add(name);
    }

    public boolean isLoaded(String name) {
        return loaded.contains(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(String.valueOf(value));
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + "[" + getPkValue() + "]";
    }
}
