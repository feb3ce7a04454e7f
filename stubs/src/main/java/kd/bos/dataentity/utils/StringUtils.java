// Stand-in for the platform API.
package kd.bos.dataentity.utils;

import java.util.Locale;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    // Each character of separators splits; empty tokens are dropped.
    public static String[] split(String str, String separators) {
        return org.apache.commons.lang3.StringUtils.split(str, separators);
    }

    public static String upperCase(String str, Locale locale) {
        return str == null ? null : str.toUpperCase(locale);
    }
}
