// Stand-in for the platform API: QFilter to SQL over the entity's tables.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Each dotted path becomes a sub-query: a reference "ref.x" is "col in (select fid from ref
 * where x ...)", an entry field "entry.x" (or a bare entry field) is "fid in (select fid from
 * entry where x ...)", a multi-reference "mul.fbasedataid" is "fid in (select fid from mul
 * where fbasedataid ...)".
 */
final class FilterSql {

    private final List<Object> params = new ArrayList<>();
    private int aliases;

    List<Object> params() {
        return params;
    }

    String where(DynamicObjectType type, String alias, QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    parts.add("(" + filter(type, alias, filter) + ")");
                }
            }
        }
        return parts.isEmpty() ? "1=1" : String.join(" and ", parts);
    }

    private String filter(DynamicObjectType type, String alias, QFilter filter) {
        StringBuilder sql = new StringBuilder(leaf(type, alias, filter.getProperty(), filter.getCP(), filter.getValue()));
        String lastOp = null;
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            // a run of one operator stays flat; a change of operator closes the group before it
            if (lastOp != null && !lastOp.equals(nest.getOp())) {
                sql.insert(0, "(").append(")");
            }
            sql.append(" ").append(nest.getOp()).append(" (").append(filter(type, alias, nest.getFilter())).append(")");
            lastOp = nest.getOp();
        }
        return sql.toString();
    }

    private String nextAlias() {
        return "q" + (++aliases);
    }

    private String leaf(DynamicObjectType type, String alias, String path, String cp, Object value) {
        String pkColumn = ((DynamicProperty) type.getPrimaryKey()).getAlias();
        String trimmed = path.trim();
        int dot = trimmed.indexOf('.');
        String head = dot < 0 ? trimmed : trimmed.substring(0, dot);
        String rest = dot < 0 ? null : trimmed.substring(dot + 1);
        DynamicProperty prop = type.getProperty(head);
        if (prop == null && head.endsWith("_id") && type.getProperty(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
            prop = type.getProperty(head.substring(0, head.length() - 3));
            rest = null;
        }
        if (prop == null && "fid".equals(head)) {
            prop = (DynamicProperty) type.getPrimaryKey();
        }
        if (prop == null) {
            for (IDataEntityProperty candidate : type.getProperties()) {
                if (candidate instanceof EntryProp
                        && ((EntryProp) candidate).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                    return inEntry(alias, pkColumn, (EntryProp) candidate, trimmed, cp, value);
                }
            }
            throw new KDBizException("Unknown property in filter: " + type.getName() + "." + path);
        }
        if (prop instanceof EntryProp) {
            return inEntry(alias, pkColumn, (EntryProp) prop, rest == null ? "id" : rest, cp, value);
        }
        if (prop instanceof MulBasedataProp) {
            DynamicObjectType rowType = ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
            String rowPath = rest == null ? "fbasedataid" : rest;
            String a = nextAlias();
            return alias + "." + pkColumn + " in (select " + a + ".fid from " + rowType.getAlias() + " " + a + " where "
                    + leaf(rowType, a, rowPath, cp, value) + ")";
        }
        if (prop instanceof BasedataProp && rest != null && !"id".equals(rest) && !"fid".equals(rest)) {
            DynamicObjectType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
            String a = nextAlias();
            return alias + "." + prop.getAlias() + " in (select " + a + ".fid from " + refType.getAlias() + " " + a
                    + " where " + leaf(refType, a, rest, cp, value) + ")";
        }
        if (prop instanceof MuliLangTextProp) {
            String a = nextAlias();
            return alias + "." + pkColumn + " in (select " + a + "." + pkColumn + " from " + type.getAlias() + "_l " + a
                    + " where " + compare(a + "." + prop.getAlias(), prop, cp, value) + ")";
        }
        return compare(alias + "." + prop.getAlias(), prop, cp, value);
    }

    private String inEntry(String alias, String pkColumn, EntryProp entry, String path, String cp, Object value) {
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        String a = nextAlias();
        return alias + "." + pkColumn + " in (select " + a + ".fid from " + entryType.getAlias() + " " + a + " where "
                + leaf(entryType, a, path, cp, value) + ")";
    }

    private String compare(String column, DynamicProperty prop, String cp, Object value) {
        switch (cp) {
            case "is null":
                return column + " is null";
            case "is not null":
                return column + " is not null";
            case "in":
            case "not in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                List<String> marks = new ArrayList<>();
                for (Object item : values) {
                    marks.add("?");
                    params.add(bindValue(prop, item));
                }
                return column + " " + cp + " (" + String.join(",", marks) + ")";
            case "like":
            case "not like":
                params.add(value == null ? null : String.valueOf(value));
                return column + " " + cp + " ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    return "=".equals(cp) ? column + " is null" : column + " is not null";
                }
                params.add(bindValue(prop, value));
                return column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new KDBizException("Unsupported filter operator: " + cp);
        }
    }

    /** The value converted to the column's type; a reference compares its key. */
    static Object bindValue(DynamicProperty prop, Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (prop instanceof BasedataProp || prop instanceof MuliLangTextProp || prop instanceof MulBasedataProp) {
            return value;
        }
        try {
            return Values.convert(prop, value);
        } catch (RuntimeException e) {
            return value;
        }
    }
}
