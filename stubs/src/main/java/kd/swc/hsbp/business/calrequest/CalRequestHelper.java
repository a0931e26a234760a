/*
 * Stand-in for the payroll base module's CalRequestHelper: the calculation requests of a
 * calculation record, kept as hsas_calrequest rows (caltask, calrecord, caltype, count, runstatus,
 * batchnum, creator, createtime, modifytime). saveCalRequest stores a new request; updateCalRequest
 * sets the run status of the record's requests.
 */
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {

    private static final String ENTITY = "hsas_calrequest";

    public static void saveCalRequest(Long calTaskId, int count, String calType, String runStatus,
                                        Long calRecordId, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject request = helper.generateEmptyDynamicObject();
        request.set("caltask", calTaskId);
        request.set("calrecord", calRecordId);
        request.set("caltype", calType);
        request.set("count", count);
        request.set("runstatus", runStatus);
        request.set("batchnum", batchNum);
        request.set("creator", RequestContext.get().getCurrUserId());
        request.set("createtime", new Date());
        request.set("modifytime", new Date());
        helper.saveOne(request);
    }

    public static void updateCalRequest(Long calRecordId, String runStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] requests = helper.query("id,runstatus,modifytime",
                new QFilter[] {new QFilter("calrecord", "=", calRecordId)});
        for (DynamicObject request : requests) {
            request.set("runstatus", runStatus);
            request.set("modifytime", new Date());
        }
        helper.update(requests);
    }
}
