/*
 * Stand-in for the payroll base module's ExportResult: the running result of an export, i.e. how
 * many data rows have been written so far (ExcelHelper.writeData adds the rows it writes).
 */
package kd.swc.hsbp.business.newexport.excel.model;

public class ExportResult {

    private int rowCount;

    public ExportResult(int rowCount) {
        this.rowCount = rowCount;
    }

    public void addRowCount(int rows) {
        this.rowCount += rows;
    }
}
