/*
 * Stand-in for the payroll base module's TaxPersonSendStatusEnum: the report state of a tax person
 * record (hsas_taxpersonrecord.sendstatus). UNSEND = "unsend" and SENDED = "sended" are the
 * literals other code compares sendstatus with (TaxPersonRecordExportTask, DeleteCalPersonTask);
 * the other two codes are not revealed and are chosen in the same style.
 */
package kd.swc.hsbp.common.enums;

public enum TaxPersonSendStatusEnum {

    UNSEND("unsend"),
    WAITRESULT("waitresult"),
    SENDED("sended"),
    SENDFAIL("sendfail");

    private final String code;

    TaxPersonSendStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
