/*
 * Stand-in for the payroll base module's CalPayRollTask: a calculation task taking part in an
 * operation: its id and number, and the validation message set when the operation refuses it.
 */
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

public class CalPayRollTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calPayRollTaskId;
    private String number;
    private String calPayRollTaskValidatorErrorMsg;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }
}
