/*
 * Stand-in for the payroll base module's CalPersonOperationEnum: the operations on a calculation
 * task's persons, each with its operation key (the key of its task mutex), its name (as shown in
 * mutex messages) and its permission item. No caller reveals the keys or permission items; they
 * are chosen here, distinct per operation.
 */
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_CAL("cal", "计算"),
    CANCEL_CAL("cancelcal", "取消计算"),
    OP_CAL_RESULT_COVER("calresultcover", "核算结果覆盖"),
    OP_CREATESALARY("createsalaryslip", "生成工资条"),
    OP_RECOVERSALARY("recoversalaryslip", "撤回工资条"),
    OP_DELCALPERSON("delcalperson", "删除核算人员"),
    OP_REFRESH("refreshcalperson", "更新核算名单");

    private final String operationKey;
    private final String operationName;

    CalPersonOperationEnum(String operationKey, String operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    /** The permission item of the operation: "hsas_calperson_" and its key. */
    public String getPermission() {
        return "hsas_calperson_" + operationKey;
    }

    /** The operation of a constant name, or null. */
    public static CalPersonOperationEnum getCalOperationEnum(String name) {
        for (CalPersonOperationEnum value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    /** The operation of a key, or null. */
    public static CalPersonOperationEnum getByOperationKey(String operationKey) {
        for (CalPersonOperationEnum value : values()) {
            if (value.operationKey.equals(operationKey)) {
                return value;
            }
        }
        return null;
    }
}
