/*
 * Stand-in for the payroll base module's MessageStateEnum: the state of a batch message. Pending
 * rows are read with msgstate "0" (AttIntegrateBatchMsgPublishTask); COMPLETE is not revealed and
 * is chosen as "1".
 */
package kd.swc.hsbp.common.enums;

public enum MessageStateEnum {

    WAIT("0"),
    COMPLETE("1");

    private final String code;

    MessageStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
