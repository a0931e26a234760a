/*
 * Stand-in for the payroll SDK's SalaryItemTypeEnum: the kinds of calculation items, with the
 * prefixes the formula code gives them ("SL" salary, "BS" business, "SP" support, "FT" fetch
 * items). Each kind names the calculation result entry of hsas_caltable holding its values and
 * the entry's item field, and its amount and number value fields (the amount one for the storage
 * type "amount", the number one otherwise; those of the fetch items are chosen).
 */
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("SL", "hsas_caltableentry", "salaryitem", "calamountvalue", "numvalue"),
    ITEMBS("BS", "hsas_calbsentry", "bizitem", "bscalamountvalue", "bsnumvalue"),
    ITEMSP("SP", "hsas_calspentry", "supportitem", "spamountvalue", "spnumvalue"),
    ITEMFT("FT", "hsas_calbcentry", "fetchitem", "bcamountvalue", "bcnumvalue");

    private final String code;
    private final String entryCode;
    private final String itemFieldCode;
    private final String amountFieldCode;
    private final String numFieldCode;

    SalaryItemTypeEnum(String code, String entryCode, String itemFieldCode, String amountFieldCode, String numFieldCode) {
        this.code = code;
        this.entryCode = entryCode;
        this.itemFieldCode = itemFieldCode;
        this.amountFieldCode = amountFieldCode;
        this.numFieldCode = numFieldCode;
    }

    /** The calc table's id, the entry's item and its two value fields, as a select list. */
    public String getSelectProperties() {
        return "id," + getWholeItemFieldCode() + "," + entryCode + "." + amountFieldCode + "," + entryCode + "." + numFieldCode;
    }

    public String getWholeItemFieldCode() {
        return entryCode + "." + itemFieldCode;
    }

    public String getWholeValueFieldCode(String storageType) {
        return entryCode + "." + ("amount".equals(storageType) ? amountFieldCode : numFieldCode);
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
