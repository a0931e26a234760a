/*
 * Stand-in for the payroll base module's SWCDateUtils: day-level date equality.
 */
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SWCDateUtils {

    private SWCDateUtils() {
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone (the time of day
     * is ignored, so a date read from Excel matches a stored period date), or when both are null.
     * One null gives false.
     */
    public static boolean isEqual(Date date, Date other) {
        if (date == null || other == null) {
            return date == other;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(other);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
