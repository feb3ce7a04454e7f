/*
 * Emptiness check for any value read from a data object.
 */
package kd.hdtc.hrdm.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 对象工具类
 */
public class HrdmObjectUtils {

    private HrdmObjectUtils() {
    }

    /**
     * null、空白字符串、空集合/Map/数组、空多语言值为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // A multi-language value is a map too; it counts as empty when its text is blank.
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.trim().isEmpty();
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
