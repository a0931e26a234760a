/*
 * Stand-in for the payroll base module's TransCaltableCommonHelper: queues a task that transfers a
 * calculation task's results (after an operation such as "cal") to the result tables. The transfer
 * itself is another app's work; a queued task is an hsbp_caltabletranstask row (caltask, optype,
 * status "0" waiting, createtime).
 */
package kd.swc.hsbp.business.trans;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TransCaltableCommonHelper {

    public static void addTransTask(Long calTaskId, String opType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_caltabletranstask");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("caltask", calTaskId);
        task.set("optype", opType);
        task.set("status", "0");
        task.set("createtime", new Date());
        helper.saveOne(task);
    }
}
