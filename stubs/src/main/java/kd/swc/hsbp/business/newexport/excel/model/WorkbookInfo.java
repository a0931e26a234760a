/*
 * Stand-in for the payroll base module's WorkbookInfo: what a workbook to export is made of: the
 * sheet name, the file name and the header cells. Built by WorkbookInfoGenerator.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.List;

public class WorkbookInfo {

    private final String sheetName;
    private final String fileName;
    private final List<HeadCellInfo> headCellInfoList;

    WorkbookInfo(String sheetName, String fileName, List<HeadCellInfo> headCellInfoList) {
        this.sheetName = sheetName;
        this.fileName = fileName;
        this.headCellInfoList = headCellInfoList;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getFileName() {
        return fileName;
    }

    public List<HeadCellInfo> getHeadCellInfoList() {
        return headCellInfoList;
    }
}
