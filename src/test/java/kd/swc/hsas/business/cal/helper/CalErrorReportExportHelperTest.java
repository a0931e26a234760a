/*
 * Exports two error rows through CalErrorReportExportHelper.getExportExcelUrl with the standard
 * error report headers. It then reads the workbook back from the temporary file cache by the
 * returned URL and checks headers, cell text, row count and fonts. The sheet is found by the title
 * passed to the export.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.StandInTest;

class CalErrorReportExportHelperTest extends StandInTest {

    @Test
    void exportsTheHeadAndOneTextRowPerErrorWithTheMessageInRed() throws Exception {
        Map<String, Object> first = new HashMap<>();
        first.put("errorMessage", "档案已停用");
        first.put("taskNumber", "CT000001");
        // An integer value is written as text, so cell (1,3) reads "42".
        first.put("fileNumber", 42);
        Map<String, Object> second = new HashMap<>();
        second.put("errorMessage", "未找到员工");
        second.put("employeeName", "张三");
        List<Map<String, Object>> rows = Arrays.asList(first, second);

        // The rows are maps keyed by header field; a header the row has no value for still gets a
        // cell.
        String url = CalErrorReportExportHelper.getExportExcelUrl("计算错误报告", rows,
                CalErrorReportExportHelper.buildErrorReportHeaders());

        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("计算错误报告");
            Row head = sheet.getRow(0);
            assertEquals("错误信息", head.getCell(0).getStringCellValue());
            assertEquals("员工姓名", head.getCell(4).getStringCellValue());
            assertEquals("42", sheet.getRow(1).getCell(3).getStringCellValue());
            // The first row has no value for column 2, so that cell holds an empty string rather
            // than being absent.
            assertEquals("", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals("张三", sheet.getRow(2).getCell(4).getStringCellValue());
            // Last row index 2 means the head row plus one row per error.
            assertEquals(2, sheet.getLastRowNum());
            // Only the error message column, column 0, uses a red font; the employee name in
            // column 4 does not.
            assertEquals(Font.COLOR_RED, wb.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getColor());
            assertNotEquals(Font.COLOR_RED, wb.getFontAt(sheet.getRow(2).getCell(4).getCellStyle().getFontIndex()).getColor());
        }
    }
}
