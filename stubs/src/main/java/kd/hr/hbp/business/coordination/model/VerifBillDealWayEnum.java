/*
 * Stand-in for the HR coordination engine's VerifBillDealWayEnum: how a change bill is dealt with
 * (the bill's "dealway"); manual dealing keeps the save permission check.
 */
package kd.hr.hbp.business.coordination.model;

public enum VerifBillDealWayEnum {

    // the code is not revealed by any caller; chosen
    MANUAL_DEAL("2");

    private final String value;

    VerifBillDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
