/*
 * Stand-in for the payroll base module's CalRequestStatusEnum: the run status of a calculation
 * request (hsas_calrequest.runstatus). No caller reveals the codes; they are chosen here as "1"
 * (running) and "2" (finished), as a calc record's status.
 */
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {

    DOING("1"),
    FINISHED("2");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
