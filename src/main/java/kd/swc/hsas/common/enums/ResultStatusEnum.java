/*
 * The status code a service result map carries next to its success flag (BaseResult.packageResult).
 * The code is not revealed by any caller: 500 was chosen for ERROR, as the status code of a failed
 * call.
 */
package kd.swc.hsas.common.enums;

public enum ResultStatusEnum {

    ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
