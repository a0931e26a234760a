/*
 * Stand-in for the HR base module's HRCertCommonHelper: licence groups and the licence notice
 * form. The stand-in holds no licence, so a business object has no licence group (null id) and no
 * group has a name (""); the notice form (chosen form id "hbp_certnotice") carries
 * the notice type, title and message as custom parameters.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class HRCertCommonHelper {

    static final String NOTICE_FORM = "hbp_certnotice";

    public static String getGroupIdByBizObjID(String bizObjId, String entity) {
        return null;
    }

    public static String getGroupName(String groupId) {
        return "";
    }

    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(NOTICE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("noticeType", noticeType);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        return parameter;
    }
}
