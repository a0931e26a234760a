/*
 * Stand-in for the payroll SDK's EntryRawValueMapping: one imported cell of an entry row, as the
 * custom-import framework hands it to extensions: the entry field key, the converted value, the
 * cell text and its sheet position.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.model;

public class EntryRawValueMapping {

    private final String fieldKey;
    private final Object value;
    private final String bizValue;
    private final int rowIndex;
    private final int colIndex;

    public EntryRawValueMapping(String fieldKey, Object value, String bizValue, int rowIndex, int colIndex) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.bizValue = bizValue;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public String getBizValue() {
        return bizValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }
}
