/*
 * Stand-in for the payroll base module's SWCShowFormServiceHelper: the show parameter of the
 * operation result form ("hsbp_operationresult", modal, as the module's ApproveSettingHelper opens
 * it) naming the operation, with the message and the failures (custom parameters operateName,
 * errorMsg, failList and hasMore, true when there are failures).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String operationName, String message,
                                                                List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operationName);
        parameter.setCustomParam("errorMsg", message);
        parameter.setCustomParam("failList", failList == null ? null : new ArrayList<>(failList));
        parameter.setCustomParam("hasMore", failList != null && !failList.isEmpty());
        return parameter;
    }
}
