/*
 * Runs the tax result import the way the import dialog does. upload writes rows under HEADER into
 * an .xlsx and uploads it. runImport builds a TaxResultImportConfig from the payroll task,
 * template and tax unit, then runs the resolveExcel and importData tasks together on a two-thread
 * pool and waits for both. Outcomes are read from the saved hsas_taxresult rows, from the per-row
 * messages of the config's ImportLogger, and from the bos_importlog record, progress JSON and
 * error file left in the store and the view's page cache. The last test checks the blank template
 * file from CnTaxImportHelper.getFileUrlByTemplate.
 */
package kd.swc.hsas.business.cntax.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;

/** The tax result import (its two tasks, as the import dialog runs them) and the blank import template. */
class TaxResultImportTest extends StandInTest {

    /**
     * These ids refer to the template, payroll task, tax unit and matched employee in the seeded
     * resource.
     */
    private static final long TEMPLATE = 3100000031L;
    private static final long TASK = 3100000701L;
    private static final long UNIT = 3100000051L;
    private static final long ZHANG = 3100000101L;
    /**
     * Must match the template's columns in name and order; the blank template test compares it
     * cell by cell. row fills only the first nine columns, so the last column stays empty in every
     * uploaded row.
     */
    private static final String[] HEADER = {"*姓名", "工号", "*证件类型", "*证件号码", "*税款所属期起", "*税款所属期止",
        "*所得项目", "本期收入", "备注", "应发合计"};
    private static final String ID_CARD = "居民身份证";
    private static final String WAGES = "正常工资薪金所得";

    @BeforeEach
    void seedPeopleAndTemplate() throws IOException {
        seed(new String(Files.readAllBytes(Paths.get("src/test/resources/cntax/imports/taxresultimport.json")),
                StandardCharsets.UTF_8));
    }

    private static Object[] row(String name, String number, String cardNo, String start, String end, String item,
                                Object income, String remark) {
        // Column 2 always gets ID_CARD, so every row uses that certificate type.
        return new Object[] {name, number, ID_CARD, cardNo, start, end, item, income, remark};
    }

    private static Object[] zhang(Object income, String remark) {
        // A row the seeded data accepts: the matched employee's name, number and card, the task's
        // May 2024 period and the wage item.
        return row("张三", "E001", "110101199001011234", "2024-05-01", "2024-05-31", WAGES, income, remark);
    }

    /** Writes the rows under the template's header into an .xlsx and uploads it; answers its url. */
    private static String upload(String fileName, Object[]... rows) throws IOException {
        // The workbook is built in memory and its bytes go straight to the file service.
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("sheet1");
            Row head = sheet.createRow(0);
            for (int c = 0; c < HEADER.length; c++) {
                head.createCell(c).setCellValue(HEADER[c]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    Object v = rows[r][c];
                    // Numbers are written as numeric cells so amounts are read as numbers. A null
                    // leaves the cell uncreated, which is a blank cell in the sheet.
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            book.write(out);
            // A random folder per upload keeps two imports of the same file name apart.
            String path = "/test/imports/" + UUID.randomUUID() + "/" + fileName;
            return FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(fileName, path, new ByteArrayInputStream(out.toByteArray())));
        }
    }

    /** Does what the import dialog does: builds the config and runs both tasks on a thread pool. */
    private static TaxResultImportConfig runImport(FormView view, Long taxUnitId, Object[]... rows) throws Exception {
        String url = upload("个税结果.xlsx", rows);
        // The second map gives the file's row count including the header, so two data rows count
        // as 3.
        TaxResultImportConfig conf = new TaxResultImportConfig(view, Collections.singletonMap(url, "个税结果.xlsx"),
                Collections.singletonMap(url, rows.length + 1), "hsas_taxresult",
                PayRollTaskTaxHelper.loadTaxTaskEntity(TASK), CnTaxImportHelper.getTaxTemplateById(TEMPLATE), taxUnitId, "hsas");
        ExecutorService pool = ThreadPools.newExecutorService("taxresultimport", 2);
        try {
            // Both tasks are submitted before either is awaited so they run at the same time. Both
            // futures are awaited, so any task exception fails the test before results are read.
            Future<?> resolve = pool.submit(new TaxResultImportTask(RequestContext.get(), conf, "resolveExcel"));
            Future<?> importData = pool.submit(new TaxResultImportTask(RequestContext.get(), conf, "importData"));
            resolve.get();
            importData.get();
        } finally {
            // Both tasks have finished by now, so shutdown only releases the pool's threads.
            pool.shutdown();
        }
        return conf;
    }

    /** The logged messages by sheet row (each row's messages joined). */
    private static Map<Integer, String> messages(TaxResultImportConfig conf) {
        // One file is imported, so the map holds a single logger.
        ImportLogger logger = conf.getImportLoggerMap().values().iterator().next();
        Map<Integer, String> messages = new TreeMap<>();
        // Keys are sheet row numbers with the header at 0, so the first data row is 1.
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> e : logger.getLogCache().entrySet()) {
            StringBuilder sb = new StringBuilder();
            for (ImportLogger.ImportLog log : e.getValue()) {
                sb.append(log.getMessage());
            }
            messages.put(e.getKey(), sb.toString());
        }
        return messages;
    }

    private static DynamicObject[] taxResults() {
        return Store.get().load("hsas_taxresult", null, null, "instance asc", 0, -1);
    }

    @Test
    void anImportSavesTheMatchedRowsResultAndLogsTheFailedRowWithAnErrorFile() throws Exception {
        FormView view = new FormView(null, null);

        // The first row matches and is saved. The second row's person is not found as an active
        // tax person for the period, so it is refused.
        TaxResultImportConfig conf = runImport(view, UNIT, zhang(10000.5, "五月工资"),
                row("李四", "E002", "110101199202022222", "2024-05-01", "2024-05-31", WAGES, 8000, null));

        DynamicObject[] results = taxResults();
        assertEquals(1, results.length);
        DynamicObject result = results[0];
        assertEquals(ZHANG, result.getLong("employee.id"));
        assertEquals(UNIT, result.getLong("taxunit.id"));
        assertEquals(3100000011L, result.getLong("taxcategory.id"));
        assertEquals(3100000201L, result.getLong("employeetaxcnsndet.id"));
        assertEquals(3100000601L, result.getLong("adminorg.id"));
        assertEquals(2378991337241681920L, result.getLong("trdlogo.id"));
        assertEquals("202405", result.getString("belongperiod"));
        assertEquals(ID_CARD, result.getString("crdtype"));
        assertEquals("110101199001011234", result.getString("crdno"));
        assertEquals("2024-05-31", new SimpleDateFormat("yyyy-MM-dd").format(result.getDate("taxenddate")));
        // A first import gives instance 1, isnewest "1" and usestatus "0".
        assertEquals(1, result.getInt("instance"));
        assertEquals("1", result.getString("isnewest"));
        assertEquals("0", result.getString("usestatus"));
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(3100000021L, entries.get(0).getLong("trdtaxfield.id"));
        // The amount 10000.5 is stored as text with two decimals, and the remark goes into a
        // second entry.
        assertEquals("10000.50", entries.get(0).getString("value"));
        assertEquals(3100000022L, entries.get(1).getLong("trdtaxfield.id"));
        assertEquals("五月工资", entries.get(1).getString("value"));
        // The import also sets isused to "1" on the employee tax detail the result refers to.
        assertEquals("1", Store.get().findById("hsbs_employeetaxcnsndet", 3100000201L).getString("isused"));

        String notFound = "导入的个税人员在当前税款期间内不存在或者个税状态为“停止”，请检查数据。";
        assertEquals(Collections.singletonMap(2, notFound), messages(conf));
        List<DynamicObject> logs = Store.get().all("bos_importlog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("hsas_taxresult", log.getString("sourceobj"));
        assertTrue(log.getString("billno").startsWith("个税结果.xlsx_"));
        // Two data rows with one failure: totalcount 2, failcount 1.
        assertEquals(2, log.getInt("totalcount"));
        assertEquals(1, log.getInt("failcount"));
        assertEquals("1", log.getString("importstatus"));
        assertTrue(log.getString("loginfo").contains(notFound));

        IPageCache cache = view.getPageCache();
        // The progress JSON under Cached_Import_Logger carries the same counts and 100 for
        // completion.
        JSONObject progress = JSON.parseObject(cache.get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        assertEquals(1, progress.getIntValue("succeed"));
        assertEquals(1, progress.getIntValue("failed"));
        assertEquals(2, progress.getIntValue("total"));
        String errFileUrl = cache.get("errFileUrl");
        assertNotNull(errFileUrl);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(errFileUrl);
             Workbook errors = WorkbookFactory.create(in)) {
            Sheet sheet = errors.getSheetAt(0);
            // The error file adds a message column in front, so column 0 holds the reason and the
            // original columns start at 1.
            assertEquals("*姓名", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("李四", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals(notFound, sheet.getRow(2).getCell(0).getStringCellValue().trim());
        }
    }

    @Test
    void rowsFailingARuleAreLoggedEachWithItsReasonAndOnlyTheValidOneIsSaved() throws Exception {
        // Rows are numbered 1 to 11 in sheet order, and each failing row breaks one rule.
        TaxResultImportConfig conf = runImport(new FormView(null, null), UNIT,
                row("张三", "E001", null, "2024-05-01", "2024-05-31", WAGES, 1, null),
                zhang(2, null),
                zhang(3, null),
                row("张三", "E001", "110101199001011234", "2024-04-01", "2024-04-30", WAGES, 4, null),
                row("张三", "E001", "110101199001011234", "2024-05-01", "2024-05-31", "劳务报酬所得", 5, null),
                row("张三", "E001", "110101199001011234", "2024-05-01", "2024-05-31", "利息股息红利所得", 6, null),
                row("赵六", "E999", "110101199404044444", "2024-05-01", "2024-05-31", WAGES, 7, null),
                row("王五", "E003", "110101199303033333", "2024-05-01", "2024-05-31", WAGES, 8, null),
                row("孙七", "E005", "110101199505055555", "2024-05-01", "2024-05-31", WAGES, 9, null),
                row("周九", "E006", "110101199606066666", "2024-05-01", "2024-05-31", WAGES, 10, null),
                row("张三", "E001", "110101199001011234", "2024-05-01", "2024-05-31", WAGES, 11, null));

        Map<Integer, String> messages = messages(conf);
        assertEquals("“证件号码”字段必填。", messages.get(1));
        // Row 2 is the first valid row for this person, item and period, and it is the one saved,
        // as 2.00.
        assertNull(messages.get(2));
        // Row 3 repeats row 2's person, item and period, so it is refused as a duplicate.
        assertEquals("导入的人员存在相同所得项目正常工资薪金所得的重复数据。", messages.get(3));
        assertEquals("“税款所属期起”和“税款所属期止”与核算任务的税款所属期起止日期不一致，请检查数据。", messages.get(4));
        assertEquals("导入的人员个税扣缴数据的所得项目不在当前系统的个税种类范围内。", messages.get(5));
        assertEquals("个税数据所属个税种类，不在当前个税大类范围内，请检查数据。", messages.get(6));
        // E999 matches no seeded employee number.
        assertEquals("“工号”字段值填写有误。", messages.get(7));
        assertEquals("未匹配到员工的纳税单位，请检查数据。", messages.get(8));
        assertEquals("未匹配到行政组织。", messages.get(9));
        assertEquals("员工个税信息的组织分配号不存在。", messages.get(10));
        // the error file writes a repeated message as a pointer to its first (1-based) output row
        assertEquals("同第4行", messages.get(11));
        // Ten of the eleven rows are logged; only row 2 is saved.
        assertEquals(10, messages.size());
        DynamicObject[] results = taxResults();
        assertEquals(1, results.length);
        assertEquals("2.00", results[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
    }

    @Test
    void reimportingOverwritesAnUnusedResultAndAddsANewInstanceAfterAUsedOne() throws Exception {
        runImport(new FormView(null, null), UNIT, zhang(100, "初次"));
        // The first result is still unused, so this import overwrites it. One row remains at
        // instance 1 with the new amount and remark.
        runImport(new FormView(null, null), 0L, zhang(200, "重导"));

        DynamicObject[] results = taxResults();
        assertEquals(1, results.length);
        assertEquals(1, results[0].getInt("instance"));
        assertEquals("200.00", results[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals("重导", results[0].getDynamicObjectCollection("entryentity").get(1).getString("value"));

        // Marking the result used makes the next import add instance 2 instead of overwriting it.
        results[0].set("usestatus", "1");
        Store.get().save(new DynamicObject[] {results[0]});
        runImport(new FormView(null, null), UNIT, zhang(300, "用后再导"));

        results = taxResults();
        assertEquals(2, results.length);
        // The used first instance keeps its 200.00 and loses isnewest to the new instance.
        assertEquals("0", results[0].getString("isnewest"));
        assertEquals("200.00", results[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals(2, results[1].getInt("instance"));
        assertEquals("1", results[1].getString("isnewest"));
        assertEquals("300.00", results[1].getDynamicObjectCollection("entryentity").get(0).getString("value"));
    }

    @Test
    void theBlankTemplateHoldsTheHeaderOfEachTemplateFieldWithRequiredOnesMarked() throws Exception {
        // Builds the blank template for TEMPLATE and uploads it. The url is decoded before the
        // name check because the file name appears encoded in it.
        String url = CnTaxImportHelper.getFileUrlByTemplate(TEMPLATE);

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(URLDecoder.decode(url, "UTF-8").endsWith("/个税结果导入_" + today + ".xlsx"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("个税结果导入", sheet.getSheetName());
            // The blank template holds only the header row.
            assertEquals(0, sheet.getLastRowNum());
            Row head = sheet.getRow(0);
            assertEquals(HEADER.length, head.getLastCellNum());
            for (int c = 0; c < HEADER.length; c++) {
                assertEquals(HEADER[c], head.getCell(c).getStringCellValue());
            }
            // the period columns are dates (their field resolves on the query entity), the tax field and salary item amounts
            assertEquals("yyyy-mm-dd", sheet.getColumnStyle(4).getDataFormatString());
            // The card number column and the remark column use the text format "@".
            assertEquals("@", sheet.getColumnStyle(3).getDataFormatString());
            assertEquals("0.00", sheet.getColumnStyle(7).getDataFormatString());
            assertEquals("@", sheet.getColumnStyle(8).getDataFormatString());
            assertEquals("0.00", sheet.getColumnStyle(9).getDataFormatString());
        }
        // An id with no seeded template gives null rather than a file.
        assertNull(CnTaxImportHelper.getFileUrlByTemplate(3100009999L));
    }
}
