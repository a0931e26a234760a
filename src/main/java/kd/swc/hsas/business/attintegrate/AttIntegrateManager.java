/*
 * Dispatches the integration of a version of attendance data that the attendance system has
 * prepared in a number of files: it records one batch log (hsas_attintegbatchlog) per file, pending
 * its message (msgstate "0"), then has AttIntegrateBatchMsgPublishTask publish a message per
 * pending batch log to the calculation service's integration queue, which integrates the files one
 * batch at a time. The batch log fields other than msgstate and creator (version, fileindex,
 * datatype, createtime) are not revealed by any caller; they were chosen.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AttIntegrateManager {

    private static final Log log = LogFactory.getLog(AttIntegrateManager.class);

    /** The message state of a batch log whose message is not sent yet. */
    private static final String MSGSTATE_PENDING = "0";

    public void dispatchTask(String version, int fileQuantity, Long creatorId, String dataType) throws Exception {
        log.info("dispatchTask version:{}, fileQuantity:{}, dataType:{}", version, fileQuantity, dataType);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegbatchlog");
        Date now = new Date();
        DynamicObject[] batchLogs = new DynamicObject[fileQuantity];
        for (int i = 0; i < fileQuantity; i++) {
            DynamicObject batchLog = helper.generateEmptyDynamicObject();
            batchLog.set("version", version);
            batchLog.set("fileindex", i + 1);
            batchLog.set("datatype", dataType);
            batchLog.set("msgstate", MSGSTATE_PENDING);
            batchLog.set("creator_id", creatorId);
            batchLog.set("createtime", now);
            batchLogs[i] = batchLog;
        }
        helper.save(batchLogs);
        new AttIntegrateBatchMsgPublishTask(RequestContext.get()).call();
    }
}
