/*
 * Stand-in for the platform's KDDateUtils: the system time zone (the JVM's default).
 */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
