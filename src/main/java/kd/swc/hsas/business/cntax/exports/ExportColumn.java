/*
 * Describes one exported spreadsheet column: colName is the header text, colKey is the key looked
 * up in each row map, and fromItem together with dataPrecisionId decides how numeric values are
 * formatted. TaxDeclareExportConfig.initExportFields builds instances from template entries, and
 * the export task reads them for the header row and for every data cell, in list order.
 */
package kd.swc.hsas.business.cntax.exports;

import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * @desc 描述导出列的最小粒度
 */
public class ExportColumn {
    private String colKey;
    private String colName;
    /**
     * Defaults to the database id of the string type; the five-argument constructor overwrites it
     * with whatever is passed, null included.
     */
    private Long dataType = DataTypeEnum.STRING.getDbId();
    /**
     * When false, numeric cells in this column get a fixed two-decimal format instead of one
     * derived from dataPrecisionId.
     */
    private boolean fromItem = false;
    private boolean mustInput;
    private Long dataPrecisionId;
    private Long dataRoundId;

    public ExportColumn() {
    }

    public ExportColumn(String colKey, String colName, Long dataType, boolean fromItem, boolean mustInput) {
        this.colKey = colKey;
        this.colName = colName;
        this.dataType = dataType;
        this.fromItem = fromItem;
        this.mustInput = mustInput;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public Long getDataType() {
        return dataType;
    }

    public void setDataType(Long dataType) {
        this.dataType = dataType;
    }

    public boolean isFromItem() {
        return fromItem;
    }

    public void setFromItem(boolean fromItem) {
        this.fromItem = fromItem;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(Long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }
}
