// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsAny(String str, String... candidates) {
        if (candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (Objects.equals(str, candidate)) {
                return true;
            }
        }
        return false;
    }
}
