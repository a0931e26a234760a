/*
 * Stand-in for the payroll base module's CalPersonLockEnum: the locks taken on a calculation task's
 * person list (CalPersonHelper.tryLock), each for one operation. UPDATE (the list updated from
 * the salary files) is taken for the list refresh: its only caller releases it with the refresh
 * operation's key.
 */
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    UPDATE(CalPersonOperationEnum.OP_REFRESH);

    private final CalPersonOperationEnum operation;

    CalPersonLockEnum(CalPersonOperationEnum operation) {
        this.operation = operation;
    }

    public CalPersonOperationEnum getOperation() {
        return operation;
    }
}
