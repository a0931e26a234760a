/*
 * Writes the salary-file import header into a streaming workbook with ExportHelper, stores it as a
 * temp file, and reopens it with XSSFWorkbook. The first test checks the header rows, the column
 * count and the hidden dropdown sheet. The second seeds tax-app base data so a combo field with no
 * options of its own gets them from there, then checks that the options land on the dropdown sheet
 * and that a data validation points at them. Its finally block empties the options that were put
 * on the shared metadata.
 */
package kd.swc.hsas.business.dataport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.stub.StandInTest;

/** The salary-file import template: header rows written and the workbook stored as a temp file. */
class SalaryFileTemplateTest extends StandInTest {

    @Test
    void headerRowsAreWrittenAndTheStoredWorkbookReadsBack() throws Exception {
        String url;
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            SXSSFSheet sheet = wb.createSheet("data");
            // writeHeader returns the index of the next free row, so three header rows, 0 to 2,
            // were written.
            int next = ExportHelper.writeHeader(wb, sheet, PersonImportHelper.getSalaryFileImportEntityRel());
            assertEquals(3, next);
            // The file is stored inside the try, before the streaming workbook is closed.
            url = ExportHelper.writeFile(wb, "hsas_salaryfile");
        }
        // Reading back through the temp-file cache checks what was actually stored, not the
        // in-memory workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheet("data");
            // The first header cell ends with the entity key after " # ".
            assertTrue(sheet.getRow(0).getCell(0).toString().endsWith(" # hsas_salaryfile"));
            // Row 2 holds the field keys. getLastCellNum is one past the last cell, so 11 means
            // cells 0 to 10.
            assertEquals(11, sheet.getRow(2).getLastCellNum());
            // The option lists live on a separate sheet that is hidden from the user.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("dropdown_items_sheet")));
        }
    }

    @Test
    void taxFileComboWithoutOptionsListsTheOptionsOfTheTaxApp() throws Exception {
        // Two empsituation options for country 1000001, with the names as stored.
        seed("{'store':{'itc_basedata':["
                + "{'id':3000001001,'country':1000001,'property':'empsituation','value':'1','name':'在职'},"
                + "{'id':3000001002,'country':1000001,'property':'empsituation','value':'2','name':'离职'}]}}");
        String url;
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            // The salary-and-tax layout brings in the hsas_taxfiletmp columns, among them the
            // empsituation combo.
            ExportHelper.writeHeader(wb, wb.createSheet("data"), PersonImportHelper.getSalaryAndTaxTempImportEntityRel());
            url = ExportHelper.writeFile(wb, "hsas_salaryfile");
        } finally {
            // the options went onto the shared metadata: leave it as the other tests find it
            ((ComboProp) EntityMetadataCache.getDataEntityType("hsas_taxfiletmp").getProperty("empsituation"))
                    .setComboItems(new ArrayList<>());
        }
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Row fields = wb.getSheet("data").getRow(2);
            int col = 0;
            // Finds the tax combo's column by its field key, since its position depends on the
            // layout.
            while (!fields.getCell(col).toString().endsWith(" # hsas_taxfiletmp.empsituation")) {
                col++;
            }
            Sheet items = wb.getSheet("dropdown_items_sheet");
            // The dropdown sheet keeps a field's options in that field's column, one per row
            // starting at row 0.
            assertEquals("在职", items.getRow(0).getCell(col).toString());
            assertEquals("离职", items.getRow(1).getCell(col).toString());
            // For column 0 this is A, which gives dropdown_items_sheet!$A$1:$A$2, a range spanning
            // exactly the two seeded options.
            String letter = CellReference.convertNumToColString(col);
            assertTrue(wb.getSheet("data").getDataValidations().stream().anyMatch(v -> v.getValidationConstraint()
                    .getFormula1().equals("dropdown_items_sheet!$" + letter + "$1:$" + letter + "$2")));
        }
    }
}
