/*
 * Stand-in for the payroll base module's RptDisplayFieldEntity: one field shown in a salary report:
 * its value key, name, alias, field type and column width.
 */
package kd.swc.hsbp.common.entity;

import java.io.Serializable;

public class RptDisplayFieldEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldValue;
    private String fieldName;
    private String fieldAlias;
    private String fieldType;
    private int columnWidth;

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }
}
