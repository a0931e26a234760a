/*
 * A field counted by an overview column and how it is counted; two are equal when both match, so
 * a set holds each (field, counting) pair once.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Objects;

public class NumItemsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String selectField;

    private final String valueType;

    public NumItemsDTO(String selectField, String valueType) {
        this.selectField = selectField;
        this.valueType = valueType;
    }

    public String getSelectField() {
        return selectField;
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NumItemsDTO)) {
            return false;
        }
        NumItemsDTO other = (NumItemsDTO) o;
        return Objects.equals(selectField, other.selectField) && Objects.equals(valueType, other.valueType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectField, valueType);
    }
}
