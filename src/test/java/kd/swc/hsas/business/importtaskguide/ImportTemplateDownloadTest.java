/*
 * Checks ImportTaskGuideExportService.exportExcelTemplate, which reads the template id, write type
 * and import task id from the view's custom params, builds a workbook and hands it to the view as
 * a download. The sheet carries the description row, a header row where mandatory columns start
 * with *, and cell comments. A hidden sheet of payroll groups feeds a dropdown, and the column
 * list is cached under the import task id and template id. A failure ends as a view notification
 * rather than an exception.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Download of the Excel import template of a history-data migration import task. */
class ImportTemplateDownloadTest extends StandInTest {

    /**
     * Builds a view whose show parameter carries the three custom params the export reads;
     * importTaskId may be null.
     */
    private static FormView view(Long tplId, Long importTaskId) {
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("migrationtplId", tplId);
        show.setCustomParam("writetasktype", "1");
        show.setCustomParam("importTaskId", importTaskId);
        return new FormView(show, null);
    }

    @Test
    void templateHasDescriptionMarkedHeaderAndGroupDropdownOfTheTasksOrg() throws Exception {
        // Only Group A belongs to the task's org, so it is the only group expected in the
        // dropdown.
        seed("{'store':{'bos_org':[{'id':3000000101,'name':'Org A'},{'id':3000000102,'name':'Org B'}],"
                + "'hsas_importtask':[{'id':3000001001,'org':3000000101}],"
                + "'hsbs_salaryitem':[{'id':3000003101,'number':'SL1','name':'Base pay'}],"
                + "'hsas_payrollgrp':[{'id':3000002301,'name':'Group A','org':3000000101,'status':'C','enable':'1'},"
                + "{'id':3000002302,'name':'Group B','org':3000000102,'status':'C','enable':'1'}],"
                + "'hsas_migrationtpl':[{'id':3000004001,'number':'TPL1','startline':3,'templatedesc':'Fill from row 3',"
                + "'hsas_migrationtplent':[{'itemtype':'0','itemid':1012,'matchcolumn':'A','mustinput':'1',"
                + "'datatype':1030,'seq':1,'comment':'Name of the group'},"
                + "{'itemtype':'1','itemid':3000003101,'matchcolumn':'B','mustinput':'0','datatype':1020,'seq':2}]}]}}");
        FormView view = view(3000004001L, 3000001001L);

        new ImportTaskGuideExportService().exportExcelTemplate(view);

        assertEquals(Collections.emptyList(), view.getNotifications());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(view.getDownloads().get(0));
                XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            assertEquals("Fill from row 3", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("*薪资核算组", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Base pay", sheet.getRow(1).getCell(1).getStringCellValue());
            // The template entry's comment text becomes the header cell's comment.
            assertEquals("Name of the group", sheet.getRow(1).getCell(0).getCellComment().getString().getString());
            assertEquals(2, wb.getNumberOfSheets());
            assertTrue(wb.isSheetHidden(1));
            assertEquals("Group A", wb.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
            // The hidden sheet has a single row, which shows that the Org B group is left out.
            assertEquals(1, wb.getSheetAt(1).getPhysicalNumberOfRows());
            DataValidation validation = sheet.getDataValidations().get(0);
            // The list refers to the hidden sheet's one filled cell and starts at row index 2, the
            // first data row for startline 3.
            assertEquals("dropdown_0!$A$1:$A$1", validation.getValidationConstraint().getFormula1());
            assertEquals(2, validation.getRegions().getCellRangeAddress(0).getFirstRow());
        }
        // The cache key is the import task id and template id joined by an underscore.
        String cached = SWCAppCache.get("3000001001_3000004001").get("columnHeadList", String.class);
        assertTrue(cached.contains("payrollgroup"));
    }

    @Test
    void missingTemplateEndsInAnErrorNotification() {
        // No template with this id is seeded, and the import task is null.
        FormView view = view(3000004999L, null);

        new ImportTaskGuideExportService().exportExcelTemplate(view);

        // A missing template gives one error notification and no download.
        assertEquals(Arrays.asList("error: 下载导入模板失败。"), view.getNotifications());
        assertTrue(view.getDownloads().isEmpty());
    }
}
