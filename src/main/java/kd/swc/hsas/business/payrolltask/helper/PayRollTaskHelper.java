/*
 * Lookups for payroll tasks on the records they are built from.
 */
package kd.swc.hsas.business.payrolltask.helper;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayRollTaskHelper {

    private PayRollTaskHelper() {
    }

    /** Whether the record of the entity with the id is audited (status C) and enabled. */
    public static boolean isCurrEntityAuditedAndEnable(String entityNumber, long pkId) {
        QFilter filter = new QFilter("id", "=", pkId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return new SWCDataServiceHelper(entityNumber).isExists(new QFilter[] {filter});
    }
}
