/*
 * Stand-in for the platform's SummaryResult: the total shown under one column of a list (column
 * key, value, summary type, and its number precision).
 */
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldKey;
    private final Object value;
    private final int summaryType;
    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldKey, Object value, int summaryType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}
