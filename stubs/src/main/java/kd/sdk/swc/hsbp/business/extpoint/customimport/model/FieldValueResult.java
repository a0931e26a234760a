/*
 * Stand-in for the payroll SDK's FieldValueResult: one parsed cell of an imported row, as the
 * custom-import framework hands it to extensions: the template field id, the converted value and
 * the raw text.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class FieldValueResult {

    private final String fieldId;
    private final Object value;
    private final String rawValue;

    public FieldValueResult(String fieldId, Object value, String rawValue) {
        this.fieldId = fieldId;
        this.value = value;
        this.rawValue = rawValue;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Object getValue() {
        return value;
    }

    public String getRawValue() {
        return rawValue;
    }
}
