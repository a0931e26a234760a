/*
 * Stand-in for the payroll base module's OnHoldStatusEnum: the on-hold status of a pay detail
 * (onholdstatus, compared as text). Callers reveal STATUS_RELEASE = 1 (pay details with on-hold
 * status "1" or blank are payable) and that on-hold and to-pay come after it; the other codes are
 * chosen here, distinct.
 */
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {

    STATUS_RELEASE(1),
    STATUS_ONHOLD(2),
    STATUS_TOPAY(3),
    STATUS_STOPPAY(4),
    ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
