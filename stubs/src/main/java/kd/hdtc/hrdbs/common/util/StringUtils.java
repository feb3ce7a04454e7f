// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util;

import kd.hr.hbp.common.util.HRStringUtils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return HRStringUtils.equals(a, b);
    }

    public static boolean equalsAny(String str, String... candidates) {
        return HRStringUtils.equalsAny(str, candidates);
    }

    public static boolean isEmpty(String str) {
        return HRStringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return HRStringUtils.isNotEmpty(str);
    }
}
