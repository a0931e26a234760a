/*
 * Stand-in for the payroll base module's FailureTypeEnum: why a calculation detail row failed
 * (failtype). The codes are not revealed by any caller and are chosen here as "1" and "2".
 */
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {

    CHECK_FAIL("1"),
    CANCELCAL_FAIL("2");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
