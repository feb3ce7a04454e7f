// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
