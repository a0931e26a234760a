/*
 * Stand-in for the payroll base module's BizDataNewStatusEnum: the status of a business data row.
 * AVAILABLE is "C", the status the callers treat as usable (BizDataHelper compares with "C").
 * ABANDONED is not revealed; "F" is chosen, the status attendance business data leaves out as
 * abandoned (billstatus != "F").
 */
package kd.swc.hsbp.common.enums;

public enum BizDataNewStatusEnum {

    AVAILABLE("C"),
    ABANDONED("F");

    private final String code;

    BizDataNewStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
