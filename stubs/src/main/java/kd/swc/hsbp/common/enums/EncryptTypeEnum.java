/*
 * Stand-in for the payroll base module's EncryptTypeEnum: the algorithm family used to encrypt
 * salary slips. "1" is the international one (the code the callers default to); the other code is
 * chosen.
 */
package kd.swc.hsbp.common.enums;

public enum EncryptTypeEnum {

    ENCRYPT_TYPE_INTERNATIONAL("1"),
    ENCRYPT_TYPE_NATIONAL("2");

    private final String code;

    EncryptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of the code, or null for an unknown code. */
    public static EncryptTypeEnum getEncryptTypeEnumByCode(String code) {
        for (EncryptTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
