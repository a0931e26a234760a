/*
 * Stand-in for the platform's OperationResult: whether an operation succeeded, the ids it
 * succeeded on, and its errors (each also kept as a validation error).
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds an error: the result fails, and its message is the error's unless one is set. */
    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        ValidateResult validate = new ValidateResult();
        validate.addErrorInfo(info);
        validateResult.getValidateErrors().add(validate);
        success = false;
        if (message == null) {
            message = info.getMessage();
        }
    }
}
