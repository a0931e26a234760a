package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.stub.StandInTest;

/** The salary-file import template: header rows written and the workbook stored as a temp file. */
class SalaryFileTemplateTest extends StandInTest {

    @Test
    void headerRowsAreWrittenAndTheStoredWorkbookReadsBack() throws Exception {
        String url;
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            SXSSFSheet sheet = wb.createSheet("data");
            int next = ExportHelper.writeHeader(wb, sheet, PersonImportHelper.getSalaryFileImportEntityRel());
            assertEquals(3, next);
            url = ExportHelper.writeFile(wb, "hsas_salaryfile");
        }
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("data");
            assertTrue(sheet.getRow(0).getCell(0).toString().endsWith(" # hsas_salaryfile"));
            assertEquals(11, sheet.getRow(2).getLastCellNum());
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("dropdown_items_sheet")));
        }
    }
}
