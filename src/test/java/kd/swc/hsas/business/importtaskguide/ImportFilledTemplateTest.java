/*
 * Checks ImportTaskGuideImportService.parseAndCheckExcelData on workbooks laid out by a migration
 * template. It checks the header row against the template columns, writes each valid data row as a
 * temporary row with item entries, and gathers failed rows into an error file. The work finishes
 * on a background thread, so tests call Threads.awaitIdle before reading the store. Counts and the
 * error file URL are put in an app cache whose key comes back in the result map.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Import of a filled template into the temporary rows of an import task, in the background. */
class ImportFilledTemplateTest extends StandInTest {

    /**
     * TASK is the import task, which belongs to ORG, and TPL is the migration template seeded
     * below.
     */
    private static final long TASK = 3000001001L;
    private static final long TPL = 3000004002L;
    private static final long ORG = 3000000101L;
    /** The template's header: the shipped names of the preset fixed fields, then the salary item. */
    private static final String[] HEADER = {"*薪资核算组", "工号", "姓名", "Base pay"};

    /**
     * The template puts its description in the first row and the header in the second, with data
     * from startline 3. Columns A to C are fixed fields chosen by itemid, and only A is mandatory;
     * column D is salary item 3000003101. The two payroll groups sit in different orgs, and the
     * task belongs to Org A.
     */
    private static void seedTemplate() {
        seed("{'store':{'bos_org':[{'id':3000000101,'name':'Org A'},{'id':3000000102,'name':'Org B'}],"
                + "'hsas_importtask':[{'id':3000001001,'org':3000000101,'taskstatus':'0','count':0}],"
                + "'hsbs_employee':[{'id':3000005001,'empnumber':'E001','iscurrentversion':'1'}],"
                + "'hsbs_salaryitem':[{'id':3000003101,'number':'SL1','name':'Base pay'}],"
                + "'hsas_payrollgrp':[{'id':3000002301,'name':'Group A','org':3000000101,'status':'C','enable':'1',"
                + "'iscurrentversion':'1'},"
                + "{'id':3000002302,'name':'Group B','org':3000000102,'status':'C','enable':'1','iscurrentversion':'1'}],"
                + "'hsas_migrationtpl':[{'id':3000004002,'number':'TPL1','startline':3,'templatedesc':'Fill from row 3',"
                + "'hsas_migrationtplent':[{'itemtype':'0','itemid':1012,'matchcolumn':'A','mustinput':'1',"
                + "'datatype':1030,'seq':1},{'itemtype':'0','itemid':1017,'matchcolumn':'B','datatype':1030,'seq':2},"
                + "{'itemtype':'0','itemid':1018,'matchcolumn':'C','datatype':1030,'seq':3},"
                + "{'itemtype':'1','itemid':3000003101,'matchcolumn':'D','mustinput':'0','datatype':1020,'seq':4}]}]}}");
    }

    /**
     * Writes each string array as one sheet row starting at row 0, uploads the bytes through the
     * attachment file service and returns the URL that the import service reads.
     */
    private static String upload(String name, String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("data");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(name, "hsas/" + name, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    @Test
    void validRowsAreSavedAndFailedRowsGoToTheErrorFile() throws Exception {
        seedTemplate();
        // There are three data rows: Group A with employee E001 is saved, the second row's group
        // belongs to Org B, and the third leaves the mandatory group column blank; both of the
        // last two are counted as failures.
        String url = upload("filled.xlsx", new String[] {"Fill from row 3"}, HEADER,
                new String[] {"Group A", "E001", "Ann", "100"}, new String[] {"Group B", "", "", "200"},
                new String[] {"", "", "", "300"});

        Map<String, String> result = new ImportTaskGuideImportService(url, TASK, TPL)
                .parseAndCheckExcelData("1", ORG, "page1", "Task 1", "/UHMBBGZQ65X");
        // Waits for the background import before any store or cache assertion.
        Threads.awaitIdle();

        // totalCount counts the three data rows only, not the description or header row.
        assertEquals("3", result.get("totalCount"));
        List<DynamicObject> rows = Store.get().all("hsas_temporarydata");
        assertEquals(1, rows.size());
        assertEquals(3000002301L, rows.get(0).getLong("payrollgroup.id"));
        assertEquals("0", rows.get(0).getString("datastatus"));
        assertEquals("E001", rows.get(0).getString("empnumber"));
        assertEquals("Ann", rows.get(0).getString("empname"));
        // The salary item column becomes one itementry keyed by item id, holding the cell text as
        // its value.
        DynamicObject item = rows.get(0).getDynamicObjectCollection("itementry").get(0);
        assertEquals("100", item.getString("itemvalue"));
        assertEquals(3000003101L, item.getLong("itemid"));
        DynamicObject task = Store.get().findById("hsas_importtask", TASK);
        assertEquals("1", task.getString("taskstatus"));
        // The task's count equals the number of saved rows, and its status moves to "1".
        assertEquals(1, task.getInt("count"));
        ISWCAppCache cache = SWCAppCache.get("import_cache_" + result.get("cacheKey"));
        assertEquals(1, cache.get("successCount", Integer.class));
        assertEquals(2, cache.get("failCount", Integer.class));
        assertNotNull(cache.get("fileUrl", String.class));
    }

    @Test
    void renamedColumnIsRefusedAndEmptySheetReportsNoData() throws Exception {
        seedTemplate();
        // The renamed file drops the leading * from the first header, and that mismatch makes the
        // header check throw; the empty file has only the description and header rows.
        String renamed = upload("renamed.xlsx", new String[] {"Fill from row 3"},
                new String[] {"薪资核算组", "工号", "姓名", "Base pay"}, new String[] {"Group A", "E001", "Ann", "100"});
        String empty = upload("empty.xlsx", new String[] {"Fill from row 3"}, HEADER);

        assertThrows(KDBizException.class, () -> new ImportTaskGuideImportService(renamed, TASK, TPL)
                .parseAndCheckExcelData("1", ORG, "page1", "Task 1", "/UHMBBGZQ65X"));
        Map<String, String> result = new ImportTaskGuideImportService(empty, TASK, TPL)
                .parseAndCheckExcelData("1", ORG, "page1", "Task 1", "/UHMBBGZQ65X");
        // A sheet with no data rows returns an errorMsg and no cacheKey instead of throwing.
        assertNotNull(result.get("errorMsg"));
        assertEquals(null, result.get("cacheKey"));
    }
}
