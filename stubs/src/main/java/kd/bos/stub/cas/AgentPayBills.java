/*
 * Stand-in for the finance system that receives salary agency-pay bills (a host that is not
 * rebuilt). The salary bill's operation "submitfi" hands a bill over; the finance system records it
 * as a finance agency-pay bill (cas_agentpaybill: billno, sourcebillid, one entry per salary bill
 * entry with sourcebillid, sourceentryid, payee = the user of the entry's employee, amount and
 * currency of its pay detail, paystatus "0" waiting, failreason) and answers it as received; a bill
 * it already holds is refused. Paying is finance's own work: a caller (a test) sets an entry's
 * paystatus to "1" (paid) or "-1" (failed) and hands the bills to a pay-result handler, as finance
 * would.
 */
package kd.bos.stub.cas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.employee.EmployeeHelper;

public final class AgentPayBills {

    public static final String ENTITY = "cas_agentpaybill";

    private AgentPayBills() {
    }

    /** Records the salary bill (as stored, else as handed over); answers an error text or null. */
    public static String receive(String entity, DynamicObject bill) {
        DynamicObject stored = Store.get().findById(entity, bill.getPkValue());
        DynamicObject source = stored == null ? bill : stored;
        if (Store.get().count(ENTITY, new QFilter[] {new QFilter("sourcebillid", "=", source.getPkValue())}) > 0) {
            return source.getString("billno") + ": the finance system has received this bill already";
        }
        DynamicObjectCollection sourceEntries = source.getDynamicObjectCollection("entryentity");
        List<Long> employeeIds = new ArrayList<>(sourceEntries.size());
        for (DynamicObject entry : sourceEntries) {
            employeeIds.add(entry.getLong("salaryfilehis.employee.id"));
        }
        Map<Long, Long> userIds = EmployeeHelper.getUserIdMapByEmployeeIds(employeeIds);
        DynamicObject finBill = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        finBill.set("billno", source.getString("billno"));
        finBill.set("sourcebillid", source.getPkValue());
        DynamicObjectCollection entries = finBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntry : sourceEntries) {
            DynamicObject entry = entries.addNew();
            entry.set("sourcebillid", source.getPkValue());
            entry.set("sourceentryid", sourceEntry.getPkValue());
            entry.set("payee", userIds.getOrDefault(sourceEntry.getLong("salaryfilehis.employee.id"), 0L));
            entry.set("amount", sourceEntry.getBigDecimal("paydetail.payamount"));
            entry.set("currency", sourceEntry.getLong("paydetail.paycurrency.id"));
            entry.set("paystatus", "0");
        }
        Store.get().save(new DynamicObject[] {finBill});
        return null;
    }
}
