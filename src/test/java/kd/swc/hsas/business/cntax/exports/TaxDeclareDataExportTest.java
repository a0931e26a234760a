/*
 * Tests of the tax declaration Excel exports (cntax-9 withholding, cntax-10 person report records).
 */
package kd.swc.hsas.business.cntax.exports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.cache.SWCPageCache;

/** The Excel exports of withholding declarations and tax person report records, run as producer and consumer. */
class TaxDeclareDataExportTest extends StandInTest {

    /**
     * Export file names end with the current date in yyyyMMdd, so the expected names are built
     * from this value.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @BeforeEach
    void seedExportData() throws IOException {
        // Seeds from the JSON resource; the declaration, record and tax unit ids used below refer
        // to rows in it.
        seed(new String(Files.readAllBytes(Paths.get("src/test/resources/cntax/exports/exports.json")), StandardCharsets.UTF_8));
    }

    /** Runs the prepare and the export instance on a pool as the list plugin does; answers the page cache. */
    private static SWCPageCache export(TaxDeclareExportConfig conf, boolean withhold) throws Exception {
        // The context is taken on the test thread and passed into each task, since both run on
        // pool threads.
        RequestContext ctx = RequestContext.get();
        // Two threads let the prepare task and the export task run at the same time, as producer
        // and consumer.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (String action : new String[] {TaxDeclareDataExportBaseTask.ACTION_PREPAREDATA,
                TaxDeclareDataExportBaseTask.ACTION_EXPORTDATA}) {
                runs.add(pool.submit(withhold ? new TaxWithholdExportTask(ctx, conf, action)
                        : new TaxPersonRecordExportTask(ctx, conf, action)));
            }
            for (Future<?> run : runs) {
                // Waits at most 60 seconds per task. An exception inside a task comes out here as
                // an ExecutionException and fails the test.
                run.get(60, TimeUnit.SECONDS);
            }
        } finally {
            // shutdownNow interrupts a task still running after a timeout, so no thread outlives
            // the test.
            pool.shutdownNow();
        }
        // The tasks report url, progress, total and errorMsg through the page cache of the
        // progress view held in conf, so they are read back from there.
        return new SWCPageCache(conf.getProgressView());
    }

    private static byte[] file(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read reports no bytes: -1 at end of stream, and the loop also stops on
            // 0.
            for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    private static Sheet sheet(byte[] xlsx) throws IOException {
        // The exports write their rows to a sheet named sheet1.
        return new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheet("sheet1");
    }

    /** The cells of a row: text as String, numbers as Double. */
    private static List<Object> row(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        List<Object> cells = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            // Numeric cells come back as Double, so expected rows use values such as 12000.0;
            // every other cell is read as a string.
            cells.add(cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.getStringCellValue());
        }
        return cells;
    }

    private static String format(Sheet sheet, int row, int col) {
        // Returns the cell's data format string, for example "0.00" for two decimals, "0" for
        // none, or "@" for text.
        return sheet.getRow(row).getCell(col).getCellStyle().getDataFormatString();
    }

    private static short fontColor(Sheet sheet, int col) {
        // Font colour index of the header cell in the given column. Required columns are expected
        // in red.
        return ((XSSFCellStyle) sheet.getRow(0).getCell(col).getCellStyle()).getFont().getColor();
    }

    private static String field(String entity, long id, String field) {
        return Store.get().findById(entity, id).getString(field);
    }

    @Test
    void withholdingDeclarationsAreExportedByTheTemplateAndMarkedDeclared() throws Exception {
        FormView progress = new FormView(null, null);
        // Exports two of the declarations under tax unit 3100000401. Declaration 3100000503 is
        // left out and checked at the end to stay undeclared.
        TaxDeclareExportConfig conf = new TaxDeclareExportConfig(Arrays.asList(3100000501L, 3100000502L), 3100000401L, progress);
        // The export fields are initialised first, then the order is set.
        conf.initExportFields();
        conf.setOrderBy("employee.empnumber desc");
        // markComplete asks the export to set dclstatus to "1" on the declarations it exported.
        conf.getCustomParam().put("markComplete", true);

        SWCPageCache cache = export(conf, true);

        String url = cache.get("url", String.class);
        assertTrue(url.startsWith("path=/"));
        // For a single unit the name is scene, unit number and name, period, and date, joined by
        // underscores.
        assertTrue(url.endsWith("/正常工资薪金_TU01-北京一公司_202405_" + TODAY + ".xlsx"), url);
        assertEquals(Integer.valueOf(100), cache.get("progress", Integer.class));
        assertNull(cache.get("errorMsg", String.class));
        Sheet sheet = sheet(file(url));
        // the bank card column is left out of the withholding scene, the unexported column too
        assertEquals(Arrays.asList("工号", "*姓名", "*证件类型", "*证件号码", "*所得项目", "学历", "*本期收入", "减除费用", "备注"),
                row(sheet, 0));
        // Column 1 is the required name column and has a red header; column 0, the optional
        // employee number, does not.
        assertEquals(HSSFColor.HSSFColorPredefined.RED.getIndex(), fontColor(sheet, 1));
        assertNotEquals(HSSFColor.HSSFColorPredefined.RED.getIndex(), fontColor(sheet, 0));
        // ordered by employee number descending; the card number missing on the record comes from the
        // snapshot, the education is the highest degree, item values are rounded by the item's rules
        assertEquals(Arrays.asList("E002", "李四", "居民身份证", "110101199202022345", "正常工资薪金所得", "本科", 12000.0, 5000.0, ""),
                row(sheet, 1));
        assertEquals(Arrays.asList("E001", "张三", "居民身份证", "110101199001011234", "正常工资薪金所得", "硕士研究生", 8000.01, 5000.0,
                "五月工资"), row(sheet, 2));
        assertEquals(2, sheet.getLastRowNum());
        // The income column shows two decimals, the deduction column shows none, and the name
        // column uses the text format "@".
        assertEquals("0.00", format(sheet, 1, 6));
        assertEquals("0", format(sheet, 1, 7));
        assertEquals("@", format(sheet, 1, 1));
        assertEquals("1", field("hsas_taxwithholddcl", 3100000501L, "dclstatus"));
        assertEquals("1", field("hsas_taxwithholddcl", 3100000502L, "dclstatus"));
        // Declaration 3100000503 was not in the export, so markComplete left it at "0".
        assertEquals("0", field("hsas_taxwithholddcl", 3100000503L, "dclstatus"));
    }

    @Test
    void personReportRecordsAreExportedWithTheirLinkedBankCardAndUnsentOnesMarkedSent() throws Exception {
        FormView progress = new FormView(null, null);
        // Two person records under tax unit 3100000402, exported with markComplete set.
        TaxDeclareExportConfig conf = new TaxDeclareExportConfig(Arrays.asList(3100000601L, 3100000602L), 3100000402L, progress);
        conf.initExportFields();
        conf.getCustomParam().put("markComplete", true);

        SWCPageCache cache = export(conf, false);

        String url = cache.get("url", String.class);
        assertTrue(url.endsWith("/个税人员报送_TU01-北京一公司_202405_" + TODAY + ".xlsx"), url);
        assertEquals(Integer.valueOf(100), cache.get("progress", Integer.class));
        // total counts the two exported records.
        assertEquals(Long.valueOf(2), cache.get("total", Long.class));
        Sheet sheet = sheet(file(url));
        assertEquals(Arrays.asList("工号", "姓名*", "证件类型*", "证件号码*", "是否残疾", "个人投资比例", "银行账号", "开户银行"), row(sheet, 0));
        // the card linked on the record, not the employee's first card; no linked card gives no bank values;
        // combo codes become their names
        assertEquals(Arrays.asList("E001", "张三", "居民身份证", "110101199001011234", "否", "", "6225000000000002", "招商银行"),
                row(sheet, 1));
        assertEquals(Arrays.asList("E002", "李四", "居民身份证", "110101199202022345", "是", 0.35, "", ""), row(sheet, 2));
        // The investment ratio 0.35 is given a two-decimal format.
        assertEquals("0.00", format(sheet, 2, 5));
        // After the export, record 3100000601 is sended and 3100000602 is sendfail, so the mark
        // does not move every exported record to sended.
        assertEquals("sended", field("hsas_taxpersonrecord", 3100000601L, "sendstatus"));
        assertEquals("sendfail", field("hsas_taxpersonrecord", 3100000602L, "sendstatus"));
    }

    @Test
    void recordsOfSeveralTaxUnitsGiveOneWorkbookEachInAZipAndStayUndeclaredUnlessAsked() throws Exception {
        FormView progress = new FormView(null, null);
        // These two declarations belong to different tax units, which turns the output into a zip
        // holding one workbook per unit.
        TaxDeclareExportConfig conf = new TaxDeclareExportConfig(Arrays.asList(3100000501L, 3100000503L), 3100000401L, progress);
        conf.initExportFields();
        // The zip's name has no unit part: scene, period and date only.
        String zipName = "正常工资薪金_202405_" + TODAY + ".zip";
        // A TreeMap sorts the entries by name, so the key list compares regardless of their order
        // in the zip.
        Map<String, Sheet> entries = new TreeMap<>();
        String url;
        try {
            url = export(conf, true).get("url", String.class);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file(url)))) {
                // Each entry is read fully into memory and then parsed as its own workbook.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int len = zip.read(buffer); len > 0; len = zip.read(buffer)) {
                        out.write(buffer, 0, len);
                    }
                    entries.put(entry.getName(), sheet(out.toByteArray()));
                }
            }
        } finally {
            // the export builds the zip in the working directory and leaves it there
            new File(zipName).delete();
        }

        assertTrue(url.endsWith("/" + zipName), url);
        assertEquals(Arrays.asList("正常工资薪金_TU01-北京一公司_202405_" + TODAY + ".xlsx",
                "正常工资薪金_TU02-上海二公司_202405_" + TODAY + ".xlsx"), new ArrayList<>(entries.keySet()));
        Sheet first = entries.get("正常工资薪金_TU01-北京一公司_202405_" + TODAY + ".xlsx");
        Sheet second = entries.get("正常工资薪金_TU02-上海二公司_202405_" + TODAY + ".xlsx");
        // Each workbook has one data row under its header, holding only its own unit's
        // declaration.
        assertEquals(1, first.getLastRowNum());
        assertEquals("张三", row(first, 1).get(1));
        assertEquals(1, second.getLastRowNum());
        assertEquals(Arrays.asList("E003", "王五", "居民身份证", "310101199303033456", "正常工资薪金所得", "", 6000.0, 5000.0, "补发"),
                row(second, 1));
        // markComplete was not set, so both exported declarations keep dclstatus "0".
        assertEquals("0", field("hsas_taxwithholddcl", 3100000501L, "dclstatus"));
        assertEquals("0", field("hsas_taxwithholddcl", 3100000503L, "dclstatus"));
    }
}
