/*
 * Stand-in for the payroll base module's EmployeeMatchResult: the outcome of matching one import
 * key to an employee: the employee and its primary position relation on the match date, or the
 * reason no single employee matched.
 */
package kd.swc.hsbp.business.customimport.model;

public class EmployeeMatchResult {

    private final Long employeeId;
    private final Long empPosOrgRelId;
    private final String errorMessage;

    public EmployeeMatchResult(Long employeeId, Long empPosOrgRelId, String errorMessage) {
        this.employeeId = employeeId;
        this.empPosOrgRelId = empPosOrgRelId;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getEmpPosOrgRelId() {
        return empPosOrgRelId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
