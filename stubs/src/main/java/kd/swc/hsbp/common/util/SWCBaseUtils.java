/*
 * Stand-in for the payroll base module's SWCBaseUtils: the maximum "lose effect" (end) date of
 * versioned data, the same as SWCDateTimeUtils.getMaxBsled.
 */
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCBaseUtils {

    public static Date getMaxLoseEffectDate() {
        return SWCDateTimeUtils.getMaxBsled();
    }
}
