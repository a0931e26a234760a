/*
 * Stand-in for the payroll base module's SWCCertCommonHelper: the licence (certificate) check of
 * persons taking part in an operation of a business object. Licence checks stay in force and the
 * stand-in holds no licence: no person has a licence detail, and verifying persons always refuses
 * them (forbidden, with a message naming how many persons were refused).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
}
