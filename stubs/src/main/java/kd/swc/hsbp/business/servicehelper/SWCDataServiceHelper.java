/*
 * Stand-in for the payroll base module's SWCDataServiceHelper: data access to one entity on the
 * in-memory store, as HRBaseServiceHelper.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
