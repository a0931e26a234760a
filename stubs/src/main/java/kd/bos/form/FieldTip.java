/*
 * Stand-in for the platform's FieldTip: a validation tip shown beside a field (success flag, field
 * key, tip text).
 */
package kd.bos.form;

public class FieldTip {

    private boolean success;
    private String fieldKey;
    private String tip;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
