/*
 * Error catalogue of the payroll module: the error code and the (localized, MessageFormat-filled)
 * message. No caller reveals a code or text: the code is the constant's name and the text was
 * written from the check it reports (an approval bill's overview value must lie within
 * ±9999999999999.9999999999).
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum HSASErrInfoEnum {

    APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW("APPROVE_BILL_OVERVIEW_VALUE_OVERFLOW", "HSASErrInfoEnum_0",
        "审批单概览“{0}”的统计值超出范围（-9999999999999.9999999999～9999999999999.9999999999）。");

    private final String errCode;
    private final String msgKey;
    private final String msg;

    HSASErrInfoEnum(String errCode, String msgKey, String msg) {
        this.errCode = errCode;
        this.msgKey = msgKey;
        this.msg = msg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMsg(Object... args) {
        return ResManager.loadKDString(msg, msgKey, "swc-hsas-common", args);
    }
}
