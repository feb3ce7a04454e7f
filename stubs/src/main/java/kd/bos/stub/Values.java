// Stand-in for the platform API: value conversion by property type.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;

public final class Values {

    private Values() {
    }

    public static Object defaultValue(DynamicProperty prop) {
        if (prop instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType());
        }
        if (prop instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType());
        }
        if (prop instanceof BasedataProp) {
            return null;
        }
        return convert(prop, prop.getDefValue());
    }

    public static Object convert(DynamicProperty prop, Object raw) {
        if (prop instanceof MuliLangTextProp) {
            OrmLocaleValue value = new OrmLocaleValue();
            if (raw instanceof Map) {
                ((Map<?, ?>) raw).forEach((k, v) -> value.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            } else if (raw != null) {
                value.setLocaleValue(String.valueOf(raw));
            }
            return value;
        }
        if (prop instanceof IntegerProp || prop instanceof TimeProp) {
            Long value = toLong(raw);
            return value == null ? 0 : value.intValue();
        }
        if (prop instanceof LongProp) {
            Long value = toLong(raw);
            return value == null ? 0L : value;
        }
        if (prop instanceof DecimalProp) {
            BigDecimal value = toDecimal(raw);
            return value == null ? BigDecimal.ZERO : value;
        }
        if (prop instanceof BooleanProp) {
            return toBoolean(raw);
        }
        if (prop instanceof DateTimeProp) {
            return toDate(raw);
        }
        if (prop.getPropertyType() == String.class) {
            if (raw == null) {
                return "";
            }
            if (raw instanceof ILocaleString) {
                return ((ILocaleString) raw).getLocaleValue();
            }
            if (raw instanceof BigDecimal) {
                return ((BigDecimal) raw).toPlainString();
            }
            return String.valueOf(raw);
        }
        return raw;
    }

    public static MulBasedataDynamicObjectCollection toMulBasedata(MulBasedataProp prop, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(prop.getDynamicCollectionItemPropertyType());
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == rows.getDynamicObjectType()) {
                    rows.add((DynamicObject) item);
                } else if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    rows.addNew().set("fbasedataid", ((DynamicObject) item).get("fbasedataid"));
                } else if (item != null) {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        }
        return rows;
    }

    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return String.valueOf(id).trim().isEmpty();
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return text.contains(".") ? new BigDecimal(text).longValue() : Long.parseLong(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(String.valueOf(value).trim()) || "true".equalsIgnoreCase(String.valueOf(value).trim()));
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
