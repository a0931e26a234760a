/*
 * Stand-in for the payroll base module's EncryptLevelEnum: how salary slips are encrypted (the
 * salary parameter salaryslip_encrypt's encryptlevel). "1" needs the user's secret key, as the
 * callers check; the names and the other code are chosen.
 */
package kd.swc.hsbp.common.enums;

public enum EncryptLevelEnum {

    ENCRYPT_LEVEL_SECRETKEY("1"),
    ENCRYPT_LEVEL_DATA("2");

    private final String code;

    EncryptLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The level of the code, or null for an unknown code. */
    public static EncryptLevelEnum getEncryptLevelEnumByCode(String code) {
        for (EncryptLevelEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
