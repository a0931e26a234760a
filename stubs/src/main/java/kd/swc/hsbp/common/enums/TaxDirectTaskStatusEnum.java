/*
 * Stand-in for the payroll base module's TaxDirectTaskStatusEnum: the state of a direct-connect
 * task record (hsas_taxdirecttaskrecord.taskstatus). The codes are not revealed by any caller and
 * are chosen here as "0" (unprocessed, the state a record is created in), "1" and "2".
 */
package kd.swc.hsbp.common.enums;

public enum TaxDirectTaskStatusEnum {

    UNPROCESSED("0"),
    COMPLETED("1"),
    FAILED("2");

    private final String code;

    TaxDirectTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
