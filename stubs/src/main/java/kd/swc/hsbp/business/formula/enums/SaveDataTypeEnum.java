/*
 * Stand-in for the payroll base module's SaveDataTypeEnum: the types a calculated value is saved
 * as, known by the storage-type codes of item data types (the codes of SWCShowType).
 */
package kd.swc.hsbp.business.formula.enums;

import kd.swc.hsbp.common.enums.SWCShowType;

public enum SaveDataTypeEnum {

    NUM(SWCShowType.NUM.getCode()),
    DATE(SWCShowType.DATE.getCode()),
    TEXT(SWCShowType.TEXT.getCode()),
    AMOUNT(SWCShowType.AMOUNT.getCode());

    private final String code;

    SaveDataTypeEnum(String code) {
        this.code = code;
    }

    /** The type of a code, or null for an unknown code. */
    public static SaveDataTypeEnum getDataType(String code) {
        for (SaveDataTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCodeByEnum() {
        return code;
    }
}
