/*
 * Stand-in for the payroll base module's AreaHelper: the filter of the base data usable in a
 * country: the rows of that country and the rows of area type "1" (usable everywhere), the
 * condition this module's own payroll group F7 filter spells out.
 */
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {

    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("country", "=", countryId);
        return filter.or(new QFilter("areatype", "=", "1"));
    }
}
