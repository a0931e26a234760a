/*
 * The item kinds of the salary reports, each with the base-data entity it comes from. The code is
 * the prefix of a report column key ("<code>_<item id>"); the codes are not revealed by any caller
 * and were chosen. The entry of hsas_caltable holding a kind's results and that entry's
 * proration-index field come from the calc-table queries (the support items' index field and the
 * attendance items' entry follow the others by analogy; tags have none).
 */
package kd.swc.hsas.common.enums;

public enum SalaryRptItemTypeEnum {

    ITEM("item", "hsbs_salaryitem", "hsas_caltableentry", "slprorationindex"),
    ITEMBS("itembs", "hsbs_bizitem", "hsas_calbsentry", "bsprorationindex"),
    ATTITEMBS("attitembs", "hsbs_attbizitem", "hsas_calbsentry", "bsprorationindex"),
    ITEMBC("itembc", "hsbs_fetchitem", "hsas_calbcentry", "ftprorationindex"),
    ITEMSP("itemsp", "hsbs_supportitem", "hsas_calspentry", "spprorationindex"),
    ITEMTAG("itemtag", "hsbs_statisticstag", null, null);

    private final String code;
    private final String entityCode;
    private final String entryCode;
    private final String prorationIndexCode;

    SalaryRptItemTypeEnum(String code, String entityCode, String entryCode, String prorationIndexCode) {
        this.code = code;
        this.entityCode = entityCode;
        this.entryCode = entryCode;
        this.prorationIndexCode = prorationIndexCode;
    }

    public String getEntryCode() {
        return entryCode;
    }

    public String getProrationIndexCode() {
        return prorationIndexCode;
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
