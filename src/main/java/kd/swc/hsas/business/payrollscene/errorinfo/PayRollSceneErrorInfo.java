/*
 * The texts the payroll scene checks put between the names they report.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class PayRollSceneErrorInfo {

    private PayRollSceneErrorInfo() {
    }

    /** The texts by key; "CommaSeparator" joins the seq numbers or names of one message. */
    public static Map<String, String> getErrMsgMap() {
        Map<String, String> errMsgMap = new HashMap<>(1);
        errMsgMap.put("CommaSeparator", ResManager.loadKDString("、", "PayRollSceneErrorInfo_0", "swc-hsas-business"));
        return errMsgMap;
    }
}
