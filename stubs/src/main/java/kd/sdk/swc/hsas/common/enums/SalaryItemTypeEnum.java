/*
 * Stand-in for the payroll SDK's SalaryItemTypeEnum: the kinds of calculation items, with the
 * prefixes the formula code gives them ("SL" salary, "BS" business, "SP" support, "FT" fetch
 * items). Each kind names the calculation result entry of hsas_caltable holding its values and
 * the entry's item field.
 */
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("SL", "hsas_caltableentry", "salaryitem"),
    ITEMBS("BS", "hsas_calbsentry", "bizitem"),
    ITEMSP("SP", "hsas_calspentry", "supportitem"),
    ITEMFT("FT", "hsas_calbcentry", "fetchitem");

    private final String code;
    private final String entryCode;
    private final String itemFieldCode;

    SalaryItemTypeEnum(String code, String entryCode, String itemFieldCode) {
        this.code = code;
        this.entryCode = entryCode;
        this.itemFieldCode = itemFieldCode;
    }

    public String getCode() {
        return code;
    }

    public String getEntryCode() {
        return entryCode;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    /** The kind with the code, or null. */
    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
