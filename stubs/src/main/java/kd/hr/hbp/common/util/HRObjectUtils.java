// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    // null, or an empty string, array, collection or map.
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
