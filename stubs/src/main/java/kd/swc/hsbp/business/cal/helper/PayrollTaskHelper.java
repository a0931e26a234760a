/*
 * Stand-in for the payroll base module's PayrollTaskHelper: the operation mutexes of calculation
 * tasks and the task status. A mutex is a row of the stand-in entity "hsbp_caltaskmutex" (entity,
 * dataid, operationkey, userid, createtime), written in a transaction of its own so that it
 * outlives the caller's rollback; while one is held on a record (by any operation) no other can
 * be taken on it. The status of a task in calculation (not calculated, calculating, calculated)
 * follows its persons (hsas_calperson): none or all not calculated gives "not calculated", all
 * fully calculated gives "calculated", anything else "calculating"; a task in another status
 * (approval, discarded) keeps it.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class PayrollTaskHelper {

    private static final String MUTEX = "hsbp_caltaskmutex";

    /** Takes the operation's mutex on the record; answers the mutex already held there (and takes none), or null. */
    public static synchronized CalPayRollTaskMutex tryLock(String entity, String pkId, String operationKey) {
        CalPayRollTaskMutex held = getExsitCalPayRollTaskMutex(entity, pkId, operationKey);
        if (held != null) {
            return held;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MUTEX);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("entity", entity);
        row.set("dataid", pkId);
        row.set("operationkey", operationKey);
        row.set("userid", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        try (TXHandle tx = TX.requiresNew()) {
            helper.saveOne(row);
        }
        return null;
    }

    /** The mutex held on the record by any operation, or null. */
    public static CalPayRollTaskMutex getExsitCalPayRollTaskMutex(String entity, String pkId, String operationKey) {
        DynamicObject row = new SWCDataServiceHelper(MUTEX).queryOriginalOne("operationkey",
                new QFilter[] {new QFilter("entity", "=", entity).and("dataid", "=", pkId)});
        return row == null ? null
                : new CalPayRollTaskMutex(CalPersonOperationEnum.getByOperationKey(row.getString("operationkey")));
    }

    /** Releases the operation's mutex on the record. */
    public static void release(String entity, String pkId, String operationKey) {
        QFilter filter = new QFilter("entity", "=", entity).and("dataid", "=", pkId).and("operationkey", "=", operationKey);
        try (TXHandle tx = TX.requiresNew()) {
            new SWCDataServiceHelper(MUTEX).deleteByFilter(new QFilter[] {filter});
        }
    }

    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,taskstatus", calTaskId);
        if (task == null) {
            throw new KDBizException("calculation task " + calTaskId + " does not exist");
        }
        String status = task.getString("taskstatus");
        if (!CalPayrollTaskStateEnum.UNCAL.getCode().equals(status)
                && !CalPayrollTaskStateEnum.CALPROCESSING.getCode().equals(status)
                && !CalPayrollTaskStateEnum.CALED.getCode().equals(status)) {
            return;
        }
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("calstatus",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        boolean allUncal = true;
        boolean allCaled = !persons.isEmpty();
        for (DynamicObject person : persons) {
            String calStatus = person.getString("calstatus");
            allUncal &= CalStateEnum.UNCAL.getCode().equals(calStatus);
            allCaled &= CalStateEnum.ALL_CALED.getCode().equals(calStatus);
        }
        CalPayrollTaskStateEnum newStatus = allUncal ? CalPayrollTaskStateEnum.UNCAL
                : allCaled ? CalPayrollTaskStateEnum.CALED : CalPayrollTaskStateEnum.CALPROCESSING;
        if (!newStatus.getCode().equals(status)) {
            task.set("taskstatus", newStatus.getCode());
            taskHelper.updateOne(task);
        }
    }
}
