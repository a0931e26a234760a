/*
 * Stand-in for the payroll base module's TaxStateEnum: the tax status of a calculation person
 * (taxstatus). The codes are not revealed by the callers and are chosen.
 */
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {

    PULLED("1"),
    CONFIRM("2"),
    GOBACK("3");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
