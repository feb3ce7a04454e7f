// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils {

    // null, an empty string, array, collection or map, or a Long 0.
    public static boolean isEmpty(Object value) {
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(value);
    }
}
