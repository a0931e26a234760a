/*
 * The stage from which salary slips of a payroll task may be released, as a payroll scene or the
 * scene entry of a payroll group sets it (releasesalaryslip): once audited (calc persons audited or
 * approved), once approved (calc persons approved), or once paid (pay status paid). No caller
 * reveals the stored codes; "1", "2", "3" were chosen in that order. An unknown code gives null.
 */
package kd.swc.hsas.common.enums;

import java.util.HashSet;
import java.util.Set;

import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

public enum ReleaseSalarySlipEnum {

    AUDIT("1"),
    APPROVE("2"),
    PAY("3");

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReleaseSalarySlipEnum getReleaseSalarySlipEnum(String code) {
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public static Set<String> getAuditCalState() {
        Set<String> states = new HashSet<>(2);
        states.add(CalStateEnum.AUDIT.getCode());
        states.add(CalStateEnum.APPROVALED.getCode());
        return states;
    }

    public static Set<String> getApproveCalState() {
        Set<String> states = new HashSet<>(1);
        states.add(CalStateEnum.APPROVALED.getCode());
        return states;
    }

    public static String getPayState() {
        return PayStateEnum.PAID.getCode();
    }
}
