/*
 * One column of a calc name-list view scheme, as CalNameListViewHelper builds it from a
 * hsbs_callistfieldcfg record: caption, source object, color mark, freeze, sort, display, the
 * source and field keys, the color record and the calc-person field path. Each value maps onto the
 * entry field of the same name in the scheme's column entry.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CalNameListViewEntryInfo implements Serializable {

    private static final long serialVersionUID = -3187206318865461120L;

    private LocaleString fieldName;
    private LocaleString source;
    private String color;
    private int isFreezeColumn;
    private String sort;
    private String sortPriority;
    private int isDisplay;
    private String sourceKey;
    private String fieldKey;
    private long calColor;
    private String calPersonField;

    public CalNameListViewEntryInfo(LocaleString fieldName, LocaleString source, String color, int isFreezeColumn,
            String sort, String sortPriority, int isDisplay, String sourceKey, String fieldKey, long calColor,
            String calPersonField) {
        this.fieldName = fieldName;
        this.source = source;
        this.color = color;
        this.isFreezeColumn = isFreezeColumn;
        this.sort = sort;
        this.sortPriority = sortPriority;
        this.isDisplay = isDisplay;
        this.sourceKey = sourceKey;
        this.fieldKey = fieldKey;
        this.calColor = calColor;
        this.calPersonField = calPersonField;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public LocaleString getSource() {
        return source;
    }

    public String getColor() {
        return color;
    }

    public int getIsFreezeColumn() {
        return isFreezeColumn;
    }

    public String getSort() {
        return sort;
    }

    public String getSortPriority() {
        return sortPriority;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public long getCalColor() {
        return calColor;
    }

    public String getCalPersonField() {
        return calPersonField;
    }
}
