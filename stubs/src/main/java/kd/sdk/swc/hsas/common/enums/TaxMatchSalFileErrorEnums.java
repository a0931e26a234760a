/*
 * Stand-in for the payroll SDK's TaxMatchSalFileErrorEnums: the outcomes of matching an employee's
 * tax file to a salary file, reported as "status" of each result row. The codes are not revealed
 * by the callers; these are chosen.
 */
package kd.sdk.swc.hsas.common.enums;

public enum TaxMatchSalFileErrorEnums {
    SUCCESS("0"),
    MUL_SALFILES("1"),
    NO_SAME_REGION("2"),
    DATE_NO_OVERLAP("3"),
    NO_SALFILE("4"),
    RELED("5"),
    REL_OTHER_TAXFILE("6");

    private final String code;

    TaxMatchSalFileErrorEnums(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
