/*
 * Stand-in for the payroll base module's SWCOpLogServiceHelper: writes an operation log entry as a
 * bos_operationlog row of the store (app, entity, operation key and name, and the description
 * filled with the arguments by its %s places).
 */
package kd.swc.hsbp.business.log;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class SWCOpLogServiceHelper {

    public static void addOpLog(String appId, String entity, String opKey, MultiLangEnumBridge opName, String billNo,
            MultiLangEnumBridge description, String[] args) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        row.set("id", Store.get().nextId());
        row.set("appid", appId);
        row.set("bizobj", entity);
        row.set("opkey", opKey);
        row.set("opname", opName.loadKDString());
        row.set("billno", billNo);
        row.set("opdescription", String.format(Locale.ROOT, description.loadKDString(), (Object[]) args));
        row.set("user", RequestContext.get().getCurrUserId());
        Store.get().save(new DynamicObject[] {row});
    }
}
