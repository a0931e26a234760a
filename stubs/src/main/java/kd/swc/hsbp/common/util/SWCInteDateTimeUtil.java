/*
 * Stand-in for the payroll base module's SWCInteDateTimeUtil: formats a date as its field shows
 * it: a date field as yyyy-MM-dd, a date-time field as yyyy-MM-dd HH:mm:ss; formateDate gives
 * yyyy-MM-dd.
 */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

public class SWCInteDateTimeUtil {

    public static String formatDateByFieldProp(Date date, DateTimeProp prop) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formateDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
