/*
 * Stand-in for the payroll base module's AreaHelper: the filter of the base data usable in a
 * country: the rows of that country and the rows of area type "1" (usable everywhere), the
 * condition this module's own payroll group F7 filter spells out. For a record of area type "1"
 * (usable everywhere) there is no country filter.
 */
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {

    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("country", "=", countryId);
        return filter.or(new QFilter("areatype", "=", "1"));
    }

    public static QFilter addAreaFilter(long countryId, String areaType) {
        if ("1".equals(areaType) || countryId == 0L) {
            return null;
        }
        return addCountryFilter(countryId);
    }
}
