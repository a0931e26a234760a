/*
 * A serializable record of one salary file whose pay-setting update did not go through. It holds
 * the file id and number and the employee's name and number, plus the error level, the reason and
 * the UpdatePaySettingErrorEnum case. ErrorResultObserver builds it with the four-argument
 * constructor and then sets the three error fields through setters.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class UpdateErrorResult implements Serializable {
	/**
	 * Fixed version id used by Java serialization's compatibility check; both enum-typed fields
	 * are written by constant name only.
	 */
	private static final long serialVersionUID = 6970734748222910278L;

	private Long salaryFileId;
	private String salaryFileNumber;
	private String employeeName;
	private String employeeNumber;
	private ErrorLevel errorLevel;
	private String errorReason;
	private UpdatePaySettingErrorEnum errorEnum;

	/**
	 * Leaves every field null; the setters must supply all values.
	 */
	public UpdateErrorResult() {
	}

	/**
	 * Takes employeeName before employeeNumber, and swapping these two String arguments still
	 * compiles. Error level, reason and enum stay null until their setters run.
	 */
	public UpdateErrorResult(Long salaryFileId, String salaryFileNumber, String employeeName,
			String employeeNumber) {
		this.salaryFileId = salaryFileId;
		this.salaryFileNumber = salaryFileNumber;
		this.employeeName = employeeName;
		this.employeeNumber = employeeNumber;
	}

	public Long getSalaryFileId() {
		return salaryFileId;
	}

	public void setSalaryFileId(Long salaryFileId) {
		this.salaryFileId = salaryFileId;
	}

	public String getSalaryFileNumber() {
		return salaryFileNumber;
	}

	public void setSalaryFileNumber(String salaryFileNumber) {
		this.salaryFileNumber = salaryFileNumber;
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

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(ErrorLevel errorLevel) {
		this.errorLevel = errorLevel;
	}

	public UpdatePaySettingErrorEnum getErrorEnum() {
		return errorEnum;
	}

	public void setErrorEnum(UpdatePaySettingErrorEnum errorEnum) {
		this.errorEnum = errorEnum;
	}
}
