/*
 * Lookups for payroll tasks on the records they are built from.
 */
package kd.swc.hsas.business.payrolltask.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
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

    /** Id of the latest valid version of the calc list view (history model), or null when there is none. */
    public static Long queryCalListViewVId(long callistviewId) {
        if (callistviewId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("boid", "=", callistviewId);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObject version = new SWCDataServiceHelper("hsas_callistview").queryOriginalOne("id",
                new QFilter[] {filter}, "bsed desc");
        return version == null ? null : version.getLong("id");
    }

    /**
     * "1" when the scene entry of the payroll group version has proration handling on, else "0".
     * The entry field name "ishandleproration" is not revealed by any caller; it is chosen after the task's field.
     */
    public static String getProrationCalValue(long payRollGrpVId, long payRollSceneId) {
        QFilter filter = new QFilter("id", "=", payRollGrpVId);
        filter.and("payrollsceneentry.payrollscene.id", "=", payRollSceneId);
        DynamicObject row = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne(
                "id,payrollsceneentry.ishandleproration", new QFilter[] {filter}, "id");
        return row != null && row.getBoolean("payrollsceneentry.ishandleproration") ? "1" : "0";
    }
}
