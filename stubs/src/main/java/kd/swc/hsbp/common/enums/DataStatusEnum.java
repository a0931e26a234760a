/*
 * Stand-in for the payroll base module's DataStatusEnum: the data status of a version of
 * versioned data; a deleted (superseded or removed) version has "-2".
 */
package kd.swc.hsbp.common.enums;

public enum DataStatusEnum {

    DELETE("-2");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
