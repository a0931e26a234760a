/*
 * Collects the failures raised for salary files during a pay-setting update into one list. Every
 * setErrorResult overload leads to the four-argument version. That version copies the file's id,
 * number and employee fields into a new UpdateErrorResult and appends it. The shorter overloads
 * fill in ErrorLevel.Error, the enum's description as the reason, or both.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;

public class ErrorResultObserver {
	/**
	 * Grows by one entry per call and never removes duplicates, so reporting the same file twice
	 * gives two entries.
	 */
	private List<UpdateErrorResult> updateErrorResultList = new ArrayList<>(10);


	public void setErrorResult(DynamicObject salaryFileObj, ErrorLevel errorLevel, String errorReason, UpdatePaySettingErrorEnum errorEnum){
		Long salaryFileId = salaryFileObj.getLong("id");
		String salaryFileNumber = salaryFileObj.getString("number");
		// The dotted paths read properties of the referenced employee, so the object must have
		// that reference loaded.
		String employeeNumber = salaryFileObj.getString("employee.empnumber");
		String employeeName = salaryFileObj.getString("employee.name");
		UpdateErrorResult result = new UpdateErrorResult(salaryFileId, salaryFileNumber, employeeName, employeeNumber);
		result.setErrorLevel(errorLevel);
		result.setErrorReason(errorReason);
		result.setErrorEnum(errorEnum);
		updateErrorResultList.add(result);
	}



	public void setErrorResult(DynamicObject salaryFileObj, String errorReason, UpdatePaySettingErrorEnum errorEnum){
		setErrorResult(salaryFileObj, ErrorLevel.Error, errorReason, errorEnum);
	}

	/*
	 * 以错误级别记录，错误原因取枚举描述
	 */
	public void setErrorResult(DynamicObject salaryFileObj, UpdatePaySettingErrorEnum errorEnum){
		setErrorResult(salaryFileObj, ErrorLevel.Error,errorEnum.getDesc(), errorEnum);
	}

	public void setErrorResult(DynamicObject salaryFileObj, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum){
		setErrorResult(salaryFileObj, errorLevel,errorEnum.getDesc(), errorEnum);
	}

	/**
	 * Returns the live list, not a copy, so any change the caller makes alters this observer's
	 * state.
	 */
	public List<UpdateErrorResult> getErrorList(){
		return updateErrorResultList;
	}
}
