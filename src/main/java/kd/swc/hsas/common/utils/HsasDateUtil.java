/*
 * Date helpers of the payroll module. isDateRangeOverlap tells whether two closed date ranges share
 * a day or instant; a missing start counts as the earliest date, a missing end as the latest.
 */
package kd.swc.hsas.common.utils;

import java.util.Date;

public class HsasDateUtil {

    private static final Date MIN_DATE = new Date(0);
    private static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    private HsasDateUtil() {
    }

    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        Date s1 = start1 == null ? MIN_DATE : start1;
        Date e1 = end1 == null ? MAX_DATE : end1;
        Date s2 = start2 == null ? MIN_DATE : start2;
        Date e2 = end2 == null ? MAX_DATE : end2;
        return !s1.after(e2) && !s2.after(e1);
    }
}
