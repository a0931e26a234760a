/*
 * Stand-in for the payroll base module's CalStateEnum: the calculation state of a calc person
 * (hsas_calperson.calstatus). No caller reveals the stored codes; they are chosen here as "1".."16",
 * distinct, with UNCAL = "1" as the state of a new person.
 */
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {

    UNCAL("1"),
    CALING("2"),
    PRECAL_CALED("3"),
    PRECAL_ERROR("4"),
    PARTIAL_CALED("5"),
    PUSHTAX_ERROR("6"),
    TAXCAL_ERROR("7"),
    TAX_CALED("8"),
    PULLTAX_ERROR("9"),
    AFTERCAL_ERROR("10"),
    ALL_CALED("11"),
    CANCELCALING("12"),
    CANCELCAL_ERROR("13"),
    AUDIT("14"),
    APPROVALED("15"),
    APPROVALED_NOT_PASS("16");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
