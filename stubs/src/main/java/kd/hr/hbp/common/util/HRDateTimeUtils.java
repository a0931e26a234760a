/*
 * Stand-in for the HR module's HRDateTimeUtils: date formatting and the system's maximum date
 * (2999-12-31, the same open end date as SWCDateTimeUtils.getMaxBsled).
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String SYS_MAX_DATE = "2999-12-31";

    private HRDateTimeUtils() {
    }

    /** Formats with a SimpleDateFormat pattern; a null date gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 2999-12-31 00:00:00 in the default time zone, a new instance on every call. */
    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /** The maximum date as "yyyy-MM-dd" text: "2999-12-31". */
    public static String getSysMaxDateStr() {
        return SYS_MAX_DATE;
    }
}
