/*
 * Stand-in for the platform's OperateErrorInfo: an error of an operation about one object.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private Object pkValue;
    private ErrorLevel errorLevel = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    /** Sets the level by its name ("Error", "Warning"...). */
    public void setErrorLevel(String errorLevel) {
        this.errorLevel = ErrorLevel.valueOf(errorLevel);
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
