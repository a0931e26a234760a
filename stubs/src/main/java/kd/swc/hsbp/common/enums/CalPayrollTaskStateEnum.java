/*
 * Stand-in for the payroll base module's CalPayrollTaskStateEnum: the states of a payroll
 * calculation task (hsas_calpayrolltask.taskstatus). No caller reveals the stored codes; they are
 * chosen here as "1".."8" in the order of the task's life.
 */
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {

    UNCAL("1"),
    CALPROCESSING("2"),
    CALED("3"),
    AUDIT("4"),
    APPROVALEDING("5"),
    APPROVALED("6"),
    APPROVALED_NOT_PASS("7"),
    DISUSED("8");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
