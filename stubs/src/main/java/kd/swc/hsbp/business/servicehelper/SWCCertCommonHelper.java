/*
 * Stand-in for the payroll base module's SWCCertCommonHelper: the licence (certificate) check of
 * persons taking part in an operation of a business object. Licence checks stay in force and the
 * stand-in holds no licence: no person has a licence detail, and verifying persons always refuses
 * them (forbidden, with a message naming how many persons were refused). Registering and
 * releasing persons' licences are recorded as hbp_certcall rows (app, entity, action, pid).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

public class SWCCertCommonHelper {

    /** The licence detail rows (field pid) of the persons: none, no licence is held. */
    public static DynamicObject[] queryCertDetail(String bizObjId, String entity, List<Long> pids) {
        return new DynamicObject[0];
    }

    /**
     * Verifies the persons' licences: always refused. Answers isforbidden true and msg with
     * showMessage "true", message, showMessageType "1" and infoType FORBIDDEN.
     */
    public static Map<String, Object> verifyCert(String bizObjId, String entity, List<Long> pids) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("showMessage", "true");
        msg.put("message", String.format("No licence of %s (%s) for %d person(s).", bizObjId, entity,
                pids == null ? 0 : pids.size()));
        msg.put("showMessageType", "1");
        msg.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        Map<String, Object> result = new HashMap<>(2);
        result.put("isforbidden", Boolean.TRUE);
        result.put("msg", msg);
        return result;
    }

    /** Whether the licence is held for the entity: never, the stand-in holds no licence. */
    public static boolean checkHasCert(String certId, String entity) {
        return false;
    }

    /**
     * Verifies the persons for an apply: always refused. Answers result false, datas the refused
     * persons and msg (message, showMessage "true", showMessageType "1").
     */
    public static Map<String, Object> verifyCertForApply(String bizObjId, String entity, List<Long> pids) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("result", Boolean.FALSE);
        result.put("datas", pids == null ? new java.util.ArrayList<Long>() : new java.util.ArrayList<>(pids));
        result.put("msg", verifyCert(bizObjId, entity, pids).get("msg"));
        return result;
    }

    /** Registers the persons' licences: recorded as hbp_certcall rows with action "update". */
    public static void updateCert(String bizObjId, String entity, List<Long> pids) {
        record(bizObjId, entity, "update", pids);
    }

    /** Releases the persons' licences: recorded as hbp_certcall rows with action "release". */
    public static void releaseCert(String bizObjId, String entity, List<Long> pids) {
        record(bizObjId, entity, "release", pids);
    }

    private static void record(String bizObjId, String entity, String action, List<Long> pids) {
        if (pids == null) {
            return;
        }
        for (Long pid : pids) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hbp_certcall");
            row.set("app", bizObjId);
            row.set("entity", entity);
            row.set("action", action);
            row.set("pid", pid);
            Store.get().save(new DynamicObject[] {row});
        }
    }
}
