/*
 * Stand-in for the SDK's TaxApiTaskTypeEnum: the kinds of direct-connect tax API task. The code is
 * the number of the task type row (hsas_taxapitasktype) that names the handler class. The codes
 * are not revealed by the callers; these are chosen.
 */
package kd.sdk.swc.hsas.common.enums;

public enum TaxApiTaskTypeEnum {
    PERSON_REPORT("personreport"),
    SPECIAL_DEDUCTION("specialdeduction"),
    PENSION_REPORT("pensionreport"),
    TAX_CALCULATE("taxcalculate");

    private final String code;

    TaxApiTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
