/*
 * The open-API answer for one employee's salary file in synUpdateEmployeePaySetting: whether its
 * pay setting was updated and, if not, the error code, level and message with the employee's and
 * the file's names and numbers. It is written out as JSON through its getters.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class UpdateSdkResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The two ids are fixed once the answer is made; every other field except updateSuccess starts
     * null and is filled only through its setter.
     */
    private final Long employeeId;
    private final Long salaryFileId;
    /**
     * Starts as FALSE, so an answer that is never marked as updated reports a failure.
     */
    private Boolean updateSuccess = Boolean.FALSE;
    private String employeeName;
    private String employeeNumber;
    private String salaryFileNumber;
    private String errorCode;
    private ErrorLevel errorLevel;
    private String errorMsg;

    /**
     * Private, so answers are made only through getInstance.
     */
    private UpdateSdkResultDTO(Long employeeId, Long salaryFileId) {
        this.employeeId = employeeId;
        this.salaryFileId = salaryFileId;
    }

    /**
     * Takes the employee id first and the salary file id second, in the same order the private
     * constructor keeps.
     */
    public static UpdateSdkResultDTO getInstance(Long employeeId, Long salaryFileId) {
        return new UpdateSdkResultDTO(employeeId, salaryFileId);
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    /**
     * A Boolean object rather than a boolean: it is null only after setUpdateSuccess(null).
     */
    public Boolean getUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(Boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }

    public void setSalaryFileNumber(String salaryFileNumber) {
        this.salaryFileNumber = salaryFileNumber;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Code, level and message do not depend on updateSuccess; each stays null until its own setter
     * runs.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The message is stored exactly as given, with no length or format applied.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
