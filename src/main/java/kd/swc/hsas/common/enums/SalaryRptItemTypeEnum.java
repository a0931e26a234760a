/*
 * The item kinds of the salary reports, each with the base-data entity it comes from. The code is
 * the prefix of a report column key ("<code>_<item id>"); the codes are not revealed by any caller
 * and were chosen.
 */
package kd.swc.hsas.common.enums;

public enum SalaryRptItemTypeEnum {

    ITEM("item", "hsbs_salaryitem"),
    ITEMBS("itembs", "hsbs_bizitem"),
    ATTITEMBS("attitembs", "hsbs_attbizitem"),
    ITEMBC("itembc", "hsbs_fetchitem"),
    ITEMSP("itemsp", "hsbs_supportitem"),
    ITEMTAG("itemtag", "hsbs_statisticstag");

    private final String code;
    private final String entityCode;

    SalaryRptItemTypeEnum(String code, String entityCode) {
        this.code = code;
        this.entityCode = entityCode;
    }

    public String getCode() {
        return code;
    }

    /** The code of the kind whose items come from the entity, or null for another entity. */
    public static String getCodeByEntityCode(String entityCode) {
        for (SalaryRptItemTypeEnum type : values()) {
            if (type.entityCode.equals(entityCode)) {
                return type.code;
            }
        }
        return null;
    }
}
