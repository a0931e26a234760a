/*
 * Stand-in for the payroll base module's SWCPermissionServiceHelper. The current user has full
 * access: the base data an org may use is all of it, so its filter holds for every row.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /** A filter of the base data the org may use: every row (a new filter, for the caller to extend). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    /** The data rules the user is held to on the entity: none (an empty list, for the caller to extend). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        return new ArrayList<>();
    }
}
