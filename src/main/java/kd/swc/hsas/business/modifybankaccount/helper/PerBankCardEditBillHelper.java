/*
 * Data access to the employee personal bank card change bills (hsas_perbceditbill) for
 * PerBankcardEditBillService: lists, existence, one bill, and full bills ready for an operation.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PerBankCardEditBillHelper {

    private static final String ENTITY = "hsas_perbceditbill";

    private PerBankCardEditBillHelper() {
    }

    public static DynamicObjectCollection getEditBillByFilter(String fields, QFilter[] filters, String orderBy) {
        return new SWCDataServiceHelper(ENTITY).queryOriginalCollection(fields, filters, orderBy);
    }

    public static boolean getHaveEditBillByFilter(QFilter[] filters) {
        return new SWCDataServiceHelper(ENTITY).isExists(filters);
    }

    public static DynamicObject getEditBillDetailByFilter(String fields, QFilter[] filters, String orderBy) {
        return new SWCDataServiceHelper(ENTITY).queryOne(fields, filters, orderBy);
    }

    /** Whole bills (all fields), as an operation such as discard saves them back. */
    public static DynamicObject[] getEditBillDetailArrayByFilter(String fields, QFilter[] filters, String orderBy) {
        return new SWCDataServiceHelper(ENTITY).load(fields, filters, orderBy);
    }
}
