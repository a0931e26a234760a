/*
 * Stand-in for the platform's SimpleFilterRow: one row of a filter grid's condition: the field, the
 * compare type, the value(s), the brackets around it and the logic joining it to the next row
 * ("0" and, "1" or).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String leftBracket;
    private String rightBracket;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /** The values (FilterValue objects as the filter grid keeps them, or plain values set directly). */
    @SuppressWarnings("unchecked")
    public <T> List<T> getValue() {
        return (List<T>) value;
    }

    public void setValue(List<?> value) {
        this.value = new ArrayList<>();
        for (Object v : value) {
            // a condition read back from its JSON text gives each value as a map
            this.value.add(v instanceof Map ? new FilterValue(((Map<?, ?>) v).get("value")) : v);
        }
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
