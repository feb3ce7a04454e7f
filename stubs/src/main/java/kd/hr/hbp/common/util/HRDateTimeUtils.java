// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HRDateTimeUtils {

    public static Date addHour(Date date, long hours) {
        return date == null ? null : new Date(date.getTime() + hours * 3_600_000L);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }
}
