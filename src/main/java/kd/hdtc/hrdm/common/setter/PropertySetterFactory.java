/*
 * Makes the Setter of a business property. The value read from the mid table is converted to the
 * property's type: multi-language text, big text (short part plus the full text in "<key>_tag"),
 * multi-select combo (",A,B,"), combo and plain text, boolean, integer, long, decimal, time
 * (seconds of the day) and date/time. An empty value gives the type's empty value ("" for text,
 * 0 for numbers, false, null for dates and references). A reference only reaches a setter with an
 * empty value, which clears it.
 */
package kd.hdtc.hrdm.common.setter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;

/**
 * 属性赋值器工厂
 */
public class PropertySetterFactory {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private PropertySetterFactory() {
    }

    /**
     * 根据属性类型创建赋值器
     *
     * @param prop 业务实体属性
     * @return 赋值器
     */
    public static Setter createSetter(IDataEntityProperty prop) {
        String name = prop.getName();
        // The more specific types come first: a multi-select combo is also a combo.
        if (prop instanceof MuliLangTextProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toLocaleValue(midValue));
        }
        if (prop instanceof LargeTextProp) {
            return (bizDyc, midValue) -> {
                String text = toText(midValue);
                if (bizDyc.containsProperty(name + "_tag")) {
                    HrdmDynamicObjectUtils.setBigText(bizDyc, name, text);
                } else {
                    bizDyc.set(name, text);
                }
            };
        }
        if (prop instanceof MulComboProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toMulComboValue(midValue));
        }
        if (prop instanceof ComboProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toText(midValue));
        }
        if (prop instanceof BooleanProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toBoolean(midValue));
        }
        if (prop instanceof IntegerProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toDecimal(midValue).intValue());
        }
        if (prop instanceof LongProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toDecimal(midValue).longValue());
        }
        if (prop instanceof DecimalProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toDecimal(midValue));
        }
        if (prop instanceof TimeProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toSeconds(midValue));
        }
        if (prop instanceof DateTimeProp || prop instanceof DateProp) {
            return (bizDyc, midValue) -> bizDyc.set(name, toDate(midValue));
        }
        if (prop instanceof BasedataProp) {
            // 基础资料值为空时清空引用
            return (bizDyc, midValue) -> bizDyc.set(name, null);
        }
        if (prop.getPropertyType() == String.class) {
            return (bizDyc, midValue) -> bizDyc.set(name, toText(midValue));
        }
        return (bizDyc, midValue) -> bizDyc.set(name, midValue);
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * A locale map is copied language by language; a plain text becomes the current language's
     * value.
     */
    private static OrmLocaleValue toLocaleValue(Object value) {
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((lang, text) ->
                localeValue.put(String.valueOf(lang), text == null ? null : String.valueOf(text)));
        } else if (value != null) {
            localeValue.setLocaleValue(String.valueOf(value));
        }
        return localeValue;
    }

    /**
     * "A,B" and ",A,B," both give ",A,B,"; an empty value gives "".
     */
    private static String toMulComboValue(Object value) {
        String text = toText(value).trim();
        if (text.isEmpty() || ",".equals(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(",");
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                sb.append(item.trim()).append(",");
            }
        }
        return sb.length() == 1 ? "" : sb.toString();
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = toText(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = toText(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * A number is taken as seconds of the day; a text "HH:mm[:ss]" is converted to seconds.
     */
    private static int toSeconds(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = toText(value).trim();
        if (text.isEmpty()) {
            return 0;
        }
        if (!text.contains(":")) {
            return new BigDecimal(text).intValue();
        }
        String[] parts = text.split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return seconds;
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = toText(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // 尝试下一个格式
            }
        }
        throw new KDHrdmException("Not a date: " + text);
    }
}
