/*
 * Stand-in for the payroll base module's CalModeEnum: how a calculation batch calculates its
 * persons (hsas_calbatch's mode): all, pre-tax only, push to tax, pull tax, after pay, after pay
 * with tax recalculated. No caller reveals the codes; they are chosen here as "1".."6".
 */
package kd.swc.hsbp.common.enums;

public enum CalModeEnum {

    CAL("1"),
    ONLYPRECAL("2"),
    PUSHTAX("3"),
    PULLTAX("4"),
    AFTERCAL("5"),
    REAFTERCAL("6");

    private final String code;

    CalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
