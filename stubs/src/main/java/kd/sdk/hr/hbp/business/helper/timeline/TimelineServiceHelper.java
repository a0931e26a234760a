/*
 * Stand-in for the HR SDK's TimelineServiceHelper: the end date the timeline gives an open-ended
 * record, the same day as the history stand-in's maximum end date (SWCDateTimeUtils.getMaxBsled).
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.Date;

import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class TimelineServiceHelper {

    public static Date getSysMaxEffEndDate() {
        return SWCDateTimeUtils.getMaxBsled();
    }
}
