/*
 * Stand-in for the payroll base module's TaxCalApiTaskStatusEnum: the state of a direct-connect tax
 * API task (hsas_taxcalapitask.status). The codes are not revealed by any caller; they are chosen
 * here as "0".."3" in life order, and kd.swc.hsas.common.enums.TaxCalApiTaskStatusEnum uses the
 * same codes (its NEW is CREATE) so that both handler families write the same values.
 */
package kd.swc.hsbp.common.enums;

public enum TaxCalApiTaskStatusEnum {

    CREATE("0"),
    ACCEPTED("1"),
    END("2"),
    FAILED("3");

    private final String code;

    TaxCalApiTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
