/*
 * Stand-in for the payroll base module's BaseDataHisHelper: versioned base data, where the
 * current version of a record has iscurrentversion "1".
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }
}
