/*
 * Stand-in for the payroll base module's WorkbookInfoGenerator: builds a WorkbookInfo by a named
 * way from a parameter map. The one way callers use is "fromHeadCellInfoExport", with the
 * parameters headCellInfoList (List<HeadCellInfo>), sheetName and fileName; any other name is
 * refused.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkbookInfoGenerator {

    public static final String FROM_HEAD_CELL_INFO_EXPORT = "fromHeadCellInfoExport";

    @SuppressWarnings("unchecked")
    public static WorkbookInfo generateWith(String generatorName, Map<String, Object> params) {
        if (!FROM_HEAD_CELL_INFO_EXPORT.equals(generatorName)) {
            throw new IllegalArgumentException("unknown workbook info generator: " + generatorName);
        }
        Object cells = params.get("headCellInfoList");
        List<HeadCellInfo> headCells = cells == null ? new ArrayList<HeadCellInfo>(0)
                : new ArrayList<>((List<HeadCellInfo>) cells);
        Object sheetName = params.get("sheetName");
        Object fileName = params.get("fileName");
        return new WorkbookInfo(sheetName == null ? null : sheetName.toString(),
                fileName == null ? null : fileName.toString(), headCells);
    }
}
