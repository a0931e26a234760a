/*
 * Stand-in for the payroll base module's WriteTaskTypeEnum: the kinds of a data write task
 * (ordinary write, history-data import). The codes are chosen: "0" and "1".
 */
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {

    COMMON("0"),
    HISDATAIMPORT("1");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
