/*
 * Stand-in for the payroll base module's CalSalarySlipMSGDTO: one notice channel of a salary-slip
 * release with its message scene.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipMSGDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notifyType;
    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
