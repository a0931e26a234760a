/*
 * Runs an Excel import of result-cover values end to end. A workbook is built with Apache POI,
 * uploaded through the attachment file service, and read back by
 * CalResultCoverHelper.readExcelData into template rows and data rows. The test then calls the
 * template check, checkDataHead, initImportProgressMap, doImport and genErrDataExcel in that
 * order. Afterwards it reads progress counts, the error file path and the import log from the
 * cache and the store. A header naming an item the rule lacks fails the whole file at
 * checkDataHead, and nothing is saved.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalResultCoverImportTest extends StandInTest {

    /**
     * TASK is the seeded payroll task; TRACE keys both the progress map and the error file path.
     */
    private static final long TASK = 3000001001L;
    private static final String TRACE = "trace-1";
    /**
     * The same key pattern goes to both progress calls, so the counts are read from where they
     * were initialised.
     */
    private static final String PROGRESS_KEY = "resultcoverimport_%s";

    /** A task whose rule allows covering the amount item "基本工资"; one uncalculated person F1. */
    @BeforeEach
    void seedTask() {
        // The rule's item entry sets allowresultcover '1' for item SI001, and the empty importlog
        // row is where the import writes its summary.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'name':'T1','calrulev':3000010001,'payrolldate':'2026-05-01'}],"
                + "'hsas_calrule':[{'id':3000010001,'calruleitementry':[{'id':3000010002,'salaryitem':3000011001,'allowresultcover':'1'}]}],"
                + "'hsbs_salaryitem':[{'id':3000011001,'name':'基本工资','number':'SI001','datatype':1020,"
                + "'dataprecision':1030,'dataround':1010,'datalength':13}],"
                + "'hsas_salaryfile':[{'id':3000014001}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'filenumber':'F1','name':'张三','empnumber':'E1',"
                + "'calstatus':'1','salaryfile':3000014001}],"
                + "'bos_importlog':[{'id':3000015001}]}}");
    }

    /** Template rows (task, hint, header with the item column) and data rows: {empnumber, name, filenumber, memo, value}. */
    private static String upload(String item, String[]... rows) throws Exception {
        // try-with-resources closes the workbook and the byte stream after the upload has returned
        // the stored file's url.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("覆盖数据填写");
            // Three template rows come first: task name, a hint, then column titles with the item
            // name in column 4. Data rows start at index 3.
            fill(sheet.createRow(0), "核算任务名称", "T1");
            fill(sheet.createRow(1), "hint");
            fill(sheet.createRow(2), "工号", "姓名", "*档案编号", "备注", item);
            for (int i = 0; i < rows.length; i++) {
                fill(sheet.createRow(3 + i), rows[i]);
            }
            wb.write(out);
            // Returns the url that readExcelData later opens.
            return FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem("cover.xlsx", "/hsas/cover.xlsx", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    private static void fill(Row row, String... values) {
        for (int i = 0; i < values.length; i++) {
            // A null value is skipped, so no cell is created for it.
            if (values[i] != null) {
                row.createCell(i).setCellValue(values[i]);
            }
        }
    }

    @Test
    void importsValidRowsAndWritesFailedRowsToAWorkbook() throws Exception {
        // Row one matches person F1 with 1000.50. Row two names file number F9, which no person
        // has, so it is expected to fail.
        String url = upload("基本工资", new String[] {"E1", "张三", "F1", "m1", "1000.50"},
                new String[] {null, null, "F9", null, "200"});
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        // Fills head with the template rows and rows with the data rows, each a map from column
        // index to cell text.
        CalResultCoverHelper.readExcelData(url, head, rows);
        assertTrue(new ResultCoverSumService().checkExcelTemplate(head, TASK));

        List<Map<String, String>> errors = new ArrayList<>();
        Map<Long, List<Long>> imported = new HashMap<>();
        Map<String, Map<String, String>> items = new HashMap<>();
        Map<String, String> desc = new HashMap<>();
        desc.put("taskName", "T1");
        // errors, imported and items are handed to the service, which fills them; the test reads
        // them afterwards.
        CalResultCoverImportService service = new CalResultCoverImportService(TRACE, "2", rows, head, errors,
                imported, TASK, items, 2, false);
        // The header check resolves the item column against the rule and must pass before
        // doImport.
        assertTrue(service.checkDataHead(false, head, rows, 3000015001L, desc, url, errors, items));
        // Progress starts with the row count of two, which the success and fail counts below add
        // up to.
        CalResultCoverHelper.initImportProgressMap(TRACE, rows.size(), PROGRESS_KEY);
        service.doImport();
        service.genErrDataExcel(false, desc, items, head.get(2), rows, errors, url, 3000015001L);

        // the valid row is stored as an amount cover value with its log (rows are saved on the
        // single-thread save pool: wait for it)
        ResultCoverService.saveImportDataExecutorService.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Exactly one cover row, linked to F1's calperson; compareTo is used so the scale of the
        // stored decimal does not matter.
        DynamicObject[] covers = Store.get().load("hsas_calresultcoverdata", null, new QFilter[0], null, 0, 10);
        assertEquals(1, covers.length);
        assertEquals(0, new BigDecimal("1000.50").compareTo(covers[0].getBigDecimal("calamountvalue")));
        assertEquals(3000002001L, covers[0].getLong("calperson.id"));
        assertEquals(1, Store.get().load("hsas_resultcoveroplog", null, new QFilter[0], null, 0, 10).length);
        // imported maps a person id to the ids saved for that person.
        assertEquals(1, imported.get(3000002001L).size());
        Map<String, Integer> progress = CalResultCoverHelper.getImportProgressMap(TRACE, PROGRESS_KEY);
        assertEquals(1, progress.get("successcount").intValue());
        assertEquals(1, progress.get("failcount").intValue());

        // the failed row comes back in the failure workbook, message first
        String errPath = SWCAppCache.get("calResultCover_" + TASK).get("importErrorFilePath_sum_" + TRACE, String.class);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(errPath);
             Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // Last row index 3 means the three template rows plus one failed row. The message is
            // put in column 0, which shifts data right by one, so the file number is in column 3
            // and the value in column 5.
            assertEquals(3, sheet.getLastRowNum());
            Row row = sheet.getRow(3);
            assertTrue(row.getCell(0).getStringCellValue().startsWith("薪资档案编号未匹配到核算名单"));
            assertEquals("F9", row.getCell(3).getStringCellValue());
            assertEquals("200", row.getCell(5).getStringCellValue());
        }
        // The import log's info records 2 rows in total and 1 failed.
        JSONObject log = JSON.parseObject(Store.get().findById("bos_importlog", 3000015001L).getString("loginfo"));
        assertEquals(1, log.getJSONObject("info").getIntValue("failed"));
        assertEquals(2, log.getJSONObject("info").getIntValue("total"));
    }

    @Test
    void headerWithAnItemTheRuleDoesNotHaveFailsTheWholeFile() throws Exception {
        // The header names an item that has no entry in the rule; the data row is otherwise the
        // valid one.
        String url = upload("奖金", new String[] {"E1", "张三", "F1", null, "1"});
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> rows = new ArrayList<>();
        CalResultCoverHelper.readExcelData(url, head, rows);
        List<Map<String, String>> errors = new ArrayList<>();
        Map<String, Map<String, String>> items = new HashMap<>();
        Map<String, String> desc = new HashMap<>();
        CalResultCoverImportService service = new CalResultCoverImportService(TRACE, "2", rows, head, errors,
                new HashMap<>(), TASK, items, 2, false);
        CalResultCoverHelper.initImportProgressMap(TRACE, rows.size(), PROGRESS_KEY);

        // checkDataHead returns false and records one error, and no cover row exists although
        // doImport was never called.
        assertFalse(service.checkDataHead(false, head, rows, 3000015001L, desc, url, errors, items));

        assertEquals(1, errors.size());
        assertEquals("该核算任务对应的计算规则版本不存在“奖金”薪酬项目，请检查后重新填写。", errors.get(0).get("errMsg"));
        assertEquals(0, Store.get().load("hsas_calresultcoverdata", null, new QFilter[0], null, 0, 10).length);
    }
}
