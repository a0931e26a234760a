/*
 * The result of writing one bank-offer workbook: the data rows written and, when writing failed,
 * the reason.
 */
package kd.swc.hsas.business.bankoffer.vo;

public class ExportResult {

    private int rowCount;

    private boolean failue;

    private String message;

    public ExportResult(int rowCount) {
        this.rowCount = rowCount;
    }

    public void addRowCount(int rows) {
        rowCount += rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void fail(String message) {
        this.failue = true;
        this.message = message;
    }

    public boolean isFailue() {
        return failue;
    }

    public String getMessage() {
        return message;
    }
}
