/*
 * Stand-in for the platform's WorkflowServiceHelper: the workflow engine is a host; its process
 * definitions are wf_procdef rows of the store, each naming the entity (entitynumber) it serves.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class WorkflowServiceHelper {

    public static Boolean existProcDefByEntityNumber(String entityNumber) {
        return new SWCDataServiceHelper("wf_procdef").isExists(
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
    }
}
