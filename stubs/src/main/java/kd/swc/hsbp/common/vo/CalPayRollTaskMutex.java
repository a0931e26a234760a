/*
 * Stand-in for the payroll base module's CalPayRollTaskMutex: a mutex held on a calculation task:
 * the operation holding it.
 */
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {

    private final CalPersonOperationEnum calPersonOperationEnum;

    public CalPayRollTaskMutex(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }
}
