/*
 * Date helpers of the module: the earliest-date sentinel, a time a number of minutes from now,
 * and adding days to a date.
 */
package kd.hdtc.hrdm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 最小日期时间：1900-01-01 00:00:00
     */
    public static final Date MIN_DATE_TIME = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();

    private DateUtils() {
    }

    /**
     * 当前时间加上指定分钟数；a negative number gives a time in the past, e.g. -30 is 30 minutes ago.
     */
    public static Date getMinuteAgoTime(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * 日期加上指定天数；null stays null.
     */
    public static Date addDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
