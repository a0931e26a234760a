/*
 * Stand-in for the platform's login DateUtils: formats a date with the pattern given as the first
 * parameter (SimpleDateFormat).
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date date, Object... params) {
        return new SimpleDateFormat(String.valueOf(params[0])).format(date);
    }
}
