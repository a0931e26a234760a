/*
 * Result marks of the calc-result detail list (hsas_salarydtmark rows): when calc persons are
 * deleted, their marks in the task go with them.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryDetailResultMarkListHelper {

    /** The mark's fields caltaskid and calpersonid are chosen (hsas_salarycheckmark also keys by caltaskid). */
    public void delCalPersonAndDelCalPersonMark(Long taskId, Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("caltaskid", "=", taskId);
        filter.and(new QFilter("calpersonid", "in", calPersonIds));
        new SWCDataServiceHelper("hsas_salarydtmark").deleteByFilter(new QFilter[]{filter});
    }
}
