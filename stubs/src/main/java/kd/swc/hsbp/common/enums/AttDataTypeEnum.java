/*
 * Stand-in for the payroll base module's AttDataTypeEnum: whether attendance business data is a
 * summary or a detail. The codes are not revealed; "1" (summary) and "2" (detail) are chosen.
 */
package kd.swc.hsbp.common.enums;

public enum AttDataTypeEnum {

    SUM("1"),
    DETAIL("2");

    private final String code;

    AttDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
