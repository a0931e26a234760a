/*
 * Stand-in for the payroll base module's HandleProrationHelper: sets the time of day of a date to
 * the given "HH:mm:ss".
 */
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public class HandleProrationHelper {

    public static Date replaceDateTime(Date date, String time) {
        if (date == null) {
            return null;
        }
        String[] parts = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        cal.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
