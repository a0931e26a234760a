/*
 * The agency-pay state of a pay detail (hsas_paydetail.agencypaystate): whether the detail is
 * already on an agency-pay bill. "0" (not generated) is confirmed by the literal filters and resets
 * of that field; "1" (generated) by the calc list's check of details already on a bill.
 */
package kd.swc.hsas.common.enums;

public enum AgencyPayStateEnum {

    NOT_GENERATE("0"),
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
