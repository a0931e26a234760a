/*
 * Stand-in for the payroll base module's SWCDateHelper: the last day of a date's month, at the
 * start of the day.
 */
package kd.swc.hsbp.business.util;

import java.util.Calendar;
import java.util.Date;

public class SWCDateHelper {

    public static Date lastDateOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
