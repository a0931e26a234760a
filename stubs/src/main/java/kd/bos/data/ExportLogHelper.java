/*
 * Stand-in for the platform's ExportLogHelper: starts an export log, a bos_exportlog row (number
 * the key, entityname, total, exporttype, complete 0, exportstatus "0" running; the status code is
 * chosen), and answers its id.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class ExportLogHelper {

    public static Object create(String key, String entityName, int total, String exportType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        log.set("number", key);
        log.set("entityname", entityName);
        log.set("total", total);
        log.set("exporttype", exportType);
        log.set("complete", 0);
        log.set("exportstatus", "0");
        Store.get().save(new DynamicObject[] {log});
        return log.getPkValue();
    }
}
