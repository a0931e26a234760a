/*
 * Stand-in for the payroll base module's HeadCellInfo: one header cell of an Excel import/export
 * sheet: its text, position, width, whether the column is required, the key of the column's
 * value in a data row (valueProp), and the column's kind of value (text, date, datetime or num,
 * with the number of decimals for numbers, -1 for as entered), which HeadCellInfoHelper fills in.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.io.Serializable;

public class HeadCellInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_DATETIME = "datetime";
    public static final String TYPE_NUM = "num";

    private String defaultDesc;
    private boolean required;
    private int rowNum;
    private int colNum;
    private int width;
    private String valueProp;
    private String dataType = TYPE_TEXT;
    private int scale = -1;

    public String getDefaultDesc() {
        return defaultDesc;
    }

    public void setDefaultDesc(String defaultDesc) {
        this.defaultDesc = defaultDesc;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public int getWidth() {
        return width;
    }

    /** Column width in 1/256 of a character. */
    public void setWidth(int width) {
        this.width = width;
    }

    public String getValueProp() {
        return valueProp;
    }

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
