/*
 * Stand-in for the payroll base module's ReleaseStateEnum: the salary-slip release status of a
 * calculation person (salarystatus). The codes are not revealed by the callers and are chosen.
 */
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {

    UNRELEASE("1"),
    RELEASEING("2"),
    RELEASED("3"),
    RELEASEFAILED("4"),
    RECOVEREING("5"),
    RECOVERED("6"),
    INVALID("7");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
