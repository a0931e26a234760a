/*
 * Stand-in for the payroll base module's BaseDataHistoryHelper: the default end date of a version
 * of versioned base data (open-ended: the maximum date).
 */
package kd.swc.hsbp.business.history;

import java.util.Date;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class BaseDataHistoryHelper {

    public static Date getDefBsled() {
        return SWCDateTimeUtils.getMaxBsled();
    }
}
