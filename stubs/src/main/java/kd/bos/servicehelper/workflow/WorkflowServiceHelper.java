/*
 * Stand-in for the platform's WorkflowServiceHelper: the workflow engine is a host; its process
 * definitions are wf_procdef rows of the store, each naming the entity (entitynumber) it serves;
 * where a record's running process stands is kept as wf_bizprocstatus rows (businesskey: the
 * record's id as text, nodename, participantname, processstatus), one per participant.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class WorkflowServiceHelper {

    public static Boolean existProcDefByEntityNumber(String entityNumber) {
        return new SWCDataServiceHelper("wf_procdef").isExists(
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
    }

    /** The process status rows of each record that has a running process, keyed by its id. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        DynamicObject[] rows = new SWCDataServiceHelper("wf_bizprocstatus").queryOriginalArray(
                "businesskey,nodename,participantname,processstatus",
                new QFilter[] {new QFilter("businesskey", "in", Arrays.asList(businessKeys))});
        for (DynamicObject row : rows) {
            BizProcessStatus status = new BizProcessStatus();
            status.setCurrentNodeName(row.getString("nodename"));
            status.setParticipantName(row.getString("participantname"));
            status.setProcessStatus(row.getString("processstatus"));
            result.computeIfAbsent(row.getString("businesskey"), k -> new ArrayList<>()).add(status);
        }
        return result;
    }
}
