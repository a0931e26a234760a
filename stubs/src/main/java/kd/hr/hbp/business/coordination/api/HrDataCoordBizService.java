/*
 * Stand-in for the HR coordination engine's HrDataCoordBizService: the common filters of base
 * data offered on coordination forms (enabled, audited, and the employee groups of an app's
 * business field).
 */
package kd.hr.hbp.business.coordination.api;

import java.util.Collections;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class HrDataCoordBizService {

    /** The business field of an app's employee groups: payroll (hsas) is 107010, as its callers use. */
    private static final Map<String, Long> BUSINESS_FIELD = Collections.singletonMap("hsas", 107010L);

    public static QFilter getEnableQFilter() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter getStatusQFilter() {
        return new QFilter("status", "=", "C");
    }

    /** The employee groups of the app's business field (none for an app without one). */
    public static QFilter getEmpGroupQfilter(String appNumber) {
        Long field = BUSINESS_FIELD.get(appNumber);
        return field == null ? new QFilter("1", "!=", 1) : new QFilter("bussinessfield", "=", field);
    }
}
