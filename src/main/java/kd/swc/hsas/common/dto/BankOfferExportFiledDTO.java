/*
 * One column of a bank-offer file, from a detail row of the template: its title (fieldName), where
 * its value comes from (fieldSource "1" a fixed value, "2" a pay detail or employee field, "3" the
 * row number, "4" a custom data service), the value or the source's display name (fieldValue), the
 * field or custom entry chosen (fieldSelect) and the table it is read from (fieldQueryTable), the
 * length check and padding (fieldLength, fixWay, fixContent), thousand separators and whether the
 * value may be empty. seq is the column's index in the file.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class BankOfferExportFiledDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final String fieldSource;

    private final String fieldValue;

    private final String fieldSelect;

    private final int fieldLength;

    private final String fixWay;

    private final String fixContent;

    private final Boolean showThousandth;

    private final Boolean isNull;

    /** Handed in as a new counter at 0 by the only caller; nothing reads it. */
    private final AtomicInteger counter;

    private Integer seq;

    private long id;

    private String fieldQueryTable;

    public BankOfferExportFiledDTO(String fieldName, String fieldSource, String fieldValue, String fieldSelect, int fieldLength,
        String fixWay, String fixContent, Boolean isShowThousandth, Boolean isNull, AtomicInteger counter) {
        this.fieldName = fieldName;
        this.fieldSource = fieldSource;
        this.fieldValue = fieldValue;
        this.fieldSelect = fieldSelect;
        this.fieldLength = fieldLength;
        this.fixWay = fixWay;
        this.fixContent = fixContent;
        this.showThousandth = isShowThousandth;
        this.isNull = isNull;
        this.counter = counter;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFieldQueryTable() {
        return fieldQueryTable;
    }

    public void setFieldQueryTable(String fieldQueryTable) {
        this.fieldQueryTable = fieldQueryTable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldSelect() {
        return fieldSelect;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public String getFixWay() {
        return fixWay;
    }

    public String getFixContent() {
        return fixContent;
    }

    public Boolean getShowThousandth() {
        return showThousandth;
    }

    public Boolean getNull() {
        return isNull;
    }
}
