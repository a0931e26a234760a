/*
 * Stand-in for the payroll base module's CalStatusEnum: the outcome stored on a calculation detail
 * row (calstatus). Only FAIL is used; its code is not revealed and is chosen here as "0".
 */
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {

    FAIL("0");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
