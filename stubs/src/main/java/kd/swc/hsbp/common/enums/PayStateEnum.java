/*
 * Stand-in for the payroll base module's PayStateEnum: the pay state of a pay detail
 * (hsas_paydetail.paystate) and of a calc person. Callers reveal only UNPAY = "1" (the pay state
 * whose pay details may still change bank account); the other codes are chosen here, distinct.
 */
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {

    UNCREATE("0"),
    UNPAY("1"),
    PREPAREPAY("2"),
    PAYING("3"),
    PAID("4"),
    PAYFAIL("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
