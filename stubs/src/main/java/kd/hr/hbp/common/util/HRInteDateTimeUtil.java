/*
 * Stand-in for the HR platform's HRInteDateTimeUtil: formats a date as the entity's field shows it
 * (the stand-in's date fields show yyyy-MM-dd).
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {

    public static String formatDate(String entity, String field, Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
