/*
 * Drives bank-offer export end to end and reads the resulting workbooks back cell by cell with
 * POI. Pay details are seeded with currency, bank, employee and salary file rows, locked through
 * PayDetailLockHelper, and checked against a template by BankOfferExportService. The export helper
 * waits for background threads to go idle, then returns the app cache keyed by record id. From
 * that cache the tests read file URLs, the error list as JSON, progress counts and the platform
 * task. Each test seeds its own template to cover one rule: naming, amount and currency limits,
 * split files with headers, custom columns, unsupported file types or cancellation.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.bos.stub.form.FormView;
import kd.sdk.swc.hsas.common.api.IBankOfferExportService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportEventArgs;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.thread.BankOfferExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Bank-offer files of pay details, exported with a template and read back with POI. */
class BankOfferExportServiceTest extends StandInTest {

    /**
     * Id of the single template row. It is passed as both template ids in the selection DTO and is
     * used by the cancellation case to load the template.
     */
    private static final long TPL = 3000003001L;
    private static final long PD1 = 3000001001L;
    private static final long PD2 = 3000001002L;
    private static final long PD3 = 3000001003L;

    /** Columns: row number, account (max 19), name (required), amount (thousands), employee number, fixed currency. */
    private static final String COLUMNS = "'detailent':["
            + "{'fieldname':'序号','fieldsource':'3'},"
            + "{'fieldname':'账号','fieldsource':'2','fieldselect':'bankaccount','fieldquerytable':'hsas_bankofferexport','fieldlength':19,'isnull':false},"
            + "{'fieldname':'户名','fieldsource':'2','fieldselect':'receivername','fieldquerytable':'hsas_bankofferexport','isnull':false},"
            + "{'fieldname':'金额','fieldsource':'2','fieldselect':'payamount','fieldquerytable':'hsas_bankofferexport','isnull':false,'isshowthousandth':true},"
            + "{'fieldname':'工号','fieldsource':'2','fieldselect':'empnumber','fieldquerytable':'hsas_bankofferexport_employee','isnull':true},"
            + "{'fieldname':'币种','fieldsource':'1','fieldvalue':'CNY'}]";

    @BeforeEach
    void seedPayDetails() {
        // Each pay detail links to a salary file, which links to an employee; that chain supplies
        // the employee number column and the E003 in error reports. Currency 3000000002 is seeded
        // so one test can switch a detail away from the template's currency.
        seed("{'store':{'bd_currency':[{'id':3000000001,'name':'人民币','amtprecision':2},{'id':3000000002,'name':'美元','amtprecision':2}],"
                + "'bd_bankcgsetting':[{'id':3000000011,'name':'工商银行'}],"
                + "'bd_bebank':[{'id':3000000021,'name':'工行深圳分行','bank_cate':3000000011}],"
                + "'hsbs_employee':[{'id':3000000031,'empnumber':'E001','name':'张三'},{'id':3000000032,'empnumber':'E002','name':'李四'},"
                + "{'id':3000000033,'empnumber':'E003','name':'王五'}],"
                + "'hsas_salaryfile':[{'id':3000000041,'employee':3000000031},{'id':3000000042,'employee':3000000032},"
                + "{'id':3000000043,'employee':3000000033}],"
                + "'hsas_paydetail':["
                + payDetail(PD1, 3000000041L, "'张三','6222000011112222',1234567.5")
                + "," + payDetail(PD2, 3000000042L, "'李四','6222000033334444',800.00")
                + "," + payDetail(PD3, 3000000043L, "'王五','6222000055556666',900.00")
                + "]}}");
    }

    /**
     * Splits the comma-joined name, account and amount into the detail's JSON, so values must not
     * contain commas. For example, 800.00 becomes PD2's payamount, and calpersonid is the id plus
     * 1000, giving each detail a distinct one. Every detail starts with bankofferstatus 1,
     * currency 3000000001, bank 3000000021 and payroll date 2024-03-01.
     */
    private static String payDetail(long id, long salaryFile, String nameAccountAmount) {
        String[] v = nameAccountAmount.split(",");
        return "{'id':" + id + ",'salaryfilehis':" + salaryFile + ",'receivername':" + v[0] + ",'bankaccount':" + v[1]
                + ",'payamount':" + v[2] + ",'paycurrency':3000000001,'agentpaybank':3000000021,'bankofferstatus':'1',"
                + "'calpersonid':" + (id + 1000) + ",'payrolldate':'2024-03-01'}";
    }

    private static void seedTemplate(String fields) {
        // The template currency 3000000001 matches the seeded details. The caller's fields supply
        // file type, file name pattern, limits and columns.
        seed("{'store':{'hsas_bankoffertpl':[{'id':" + TPL + ",'name':'工行模板','currencyid':3000000001," + fields + "}]}}");
    }

    /** Locks the details as the calling page does, then exports them with the template. */
    private static ISWCAppCache export(String recordId, List<Long> ids) throws Exception {
        // The lock result is handed to the check call, with the same uuid and the bankoffer type
        // used for both calls.
        Map<Long, String> lockFail = PayDetailLockHelper.lockData("uuid-1", "bankoffer", ids);
        BankOfferSelectTplDTO select = new BankOfferSelectTplDTO(0L, "", "", TPL, TPL, "工行模板", "", false, false);
        new BankOfferExportService().checkPayDetailByBankOfferTpl(new ArrayList<>(ids), new ArrayList<>(Collections.singletonList(select)),
                recordId, new FormView(new FormShowParameter(), null), new HashMap<>(), lockFail, "bankoffer", "uuid-1");
        // Export work continues on other threads, so waiting until they are idle lets the cache be
        // read in its final state.
        Threads.awaitIdle();
        // The cache key is SWC_BANKOFFER_ followed by the record id, for example
        // SWC_BANKOFFER_rec1.
        return SWCAppCache.get("SWC_BANKOFFER_" + recordId);
    }

    @SuppressWarnings("unchecked")
    private static List<String> urls(ISWCAppCache cache) {
        // Gives null when no file was written, as the unsupported-type and cancelled cases assert.
        return cache.get(BankOfferExportThread.FILE_URLS_KEY, ArrayList.class);
    }

    /**
     * Reads only the first sheet and turns each cell into the text DataFormatter shows, so amounts
     * compare as displayed strings such as 1,234,567.50. The try block closes both the stream and
     * the workbook.
     */
    private static List<List<String>> read(String url) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            List<List<String>> rows = new ArrayList<>();
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(formatter.formatCellValue(cell));
                }
                rows.add(cells);
            }
            return rows;
        }
    }

    private static List<BankOfferExportErrorDTO> errors(ISWCAppCache cache) {
        // Errors are stored as one JSON string under bankOfferExportError and parsed back into
        // DTOs.
        return JSON.parseArray(cache.get("bankOfferExportError", String.class), BankOfferExportErrorDTO.class);
    }

    private static DynamicObject detail(long id) {
        return Store.get().findById("hsas_paydetail", id);
    }

    @Test
    void payDetailsAreWrittenToAWorkbookAndMarkedExported() throws Exception {
        seedTemplate("'filetype':'1','filename':'工资${payrolldate}'," + COLUMNS);
        // Clearing PD3's paying bank leaves PD1 and PD2 as the only details to write.
        DynamicObject noBank = detail(PD3);
        noBank.set("agentpaybank", null);
        Store.get().save(new DynamicObject[] {noBank});

        ISWCAppCache cache = export("rec1", Arrays.asList(PD1, PD2, PD3));

        List<String> urls = urls(cache);
        assertEquals(1, urls.size());
        // The pattern 工资${payrolldate} resolves with payroll date 2024-03-01 to 工资2024-03, so the
        // date shows year and month only. The URL is decoded before the suffix check.
        assertTrue(URLDecoder.decode(urls.get(0), "UTF-8").endsWith("/工资2024-03.xlsx"), urls.get(0));
        List<List<String>> rows = read(urls.get(0));
        assertEquals(Arrays.asList("序号", "账号", "户名", "金额", "工号", "币种"), rows.get(0));
        // The thousandth flag turns 1234567.5 into 1,234,567.50, with two decimals as the
        // currency's amtprecision. The fixed column writes CNY, and the row number counts from 1.
        assertEquals(Arrays.asList("1", "6222000011112222", "张三", "1,234,567.50", "E001", "CNY"), rows.get(1));
        assertEquals(Arrays.asList("2", "6222000033334444", "李四", "800.00", "E002", "CNY"), rows.get(2));
        // Header plus two data rows: PD3 is not written.
        assertEquals(3, rows.size());
        DynamicObject exported = detail(PD1);
        // A written detail moves to bankofferstatus 3, counts one export and has its lock cleared.
        assertEquals("3", exported.getString("bankofferstatus"));
        assertEquals(1, exported.getInt("bankoffertimes"));
        assertNull(exported.getString("lockuuid"));
        // the detail without a paying bank is taken by no template: not exported, unlocked, reported
        assertEquals("1", detail(PD3).getString("bankofferstatus"));
        assertNull(detail(PD3).getString("lockuuid"));
        List<BankOfferExportErrorDTO> errors = errors(cache);
        assertEquals(1, errors.size());
        assertEquals(PD3, errors.get(0).getPayDetailId());
        assertEquals("E003", errors.get(0).getEmpNumber());
        assertEquals("发放明细没有代发银行或银行类别，不能导出报盘。", errors.get(0).getErrorMsg());
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // The values are read in the order status, finish, success, fail, remain: three details
        // finished, two written, one failed and none left.
        assertEquals(Arrays.asList(2, 3, 2, 1, 0), Arrays.asList(progress.getStatus(), progress.getFinish(), progress.getSuccess(),
                progress.getFail(), progress.getRemain()));
        DynamicObject task = Store.get().findById("hbp_bgtask", cache.get("platformTaskInfo", String.class));
        // The platform task named in the cache reaches a progress of 100.
        assertEquals(100, task.getInt("progress"));
    }
    @Test
    void detailsBreakingTheTemplateRulesAreLeftOutWithTheirReasons() throws Exception {
        // With limitamount 1000, PD1's 1234567.5 is over the limit, as its reason below shows.
        seedTemplate("'filetype':'1','filename':'工资','limitcontent':'3','limitamount':1000," + COLUMNS);
        // A fourth detail of 500.00, on a new salary file for the same employee, is the only one
        // that meets every rule.
        seed("{'store':{'hsas_salaryfile':[{'id':3000000044,'employee':3000000031}],'hsas_paydetail':["
                + payDetail(3000001004L, 3000000044L, "'赵六','6222000077778888',500.00") + "]}}");
        // PD2 is switched to currency 3000000002, which differs from the template's.
        DynamicObject usd = detail(PD2);
        usd.set("paycurrency", 3000000002L);
        DynamicObject badRow = detail(PD3);
        // PD3 breaks two rules at once: an empty required name, and a 20-digit account over the
        // length of 19.
        badRow.set("receivername", "");
        badRow.set("bankaccount", "62220000555566667777");
        Store.get().save(new DynamicObject[] {usd, badRow});

        ISWCAppCache cache = export("rec2", Arrays.asList(PD1, PD2, PD3, 3000001004L));

        List<List<String>> rows = read(urls(cache).get(0));
        assertEquals(2, rows.size());
        assertEquals("赵六", rows.get(1).get(2));
        Map<Long, String> reasons = new HashMap<>();
        errors(cache).forEach(error -> reasons.put(error.getPayDetailId(), error.getErrorMsg()));
        assertEquals("实发金额超过报盘模板的限制金额1000。", reasons.get(PD1));
        assertEquals("发放币别与报盘模板的币别不一致。", reasons.get(PD2));
        // The reasons of one detail are joined, each ended by a full-width semicolon, in column
        // order: account before name.
        assertEquals("账号长度超过19；户名(收款人)不能为空；", reasons.get(PD3));
        assertEquals(3, reasons.size());
        assertEquals("1", detail(PD3).getString("bankofferstatus"));
        // The same reason text is saved on the detail, which stays in status 1 and unlocked.
        assertEquals("账号长度超过19；户名(收款人)不能为空；", detail(PD3).getString("bankofferfailureres"));
        assertNull(detail(PD3).getString("lockuuid"));
        assertEquals("3", detail(3000001004L).getString("bankofferstatus"));
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // One success and three failures out of the four details.
        assertEquals(Arrays.asList(1, 3), Arrays.asList(progress.getSuccess(), progress.getFail()));
    }

    @Test
    void detailsAreSplitIntoFilesOfTheLineLimitEachNamedWithItsHeaderValues() throws Exception {
        // limitline 2 allows two details per file, so three details give two files. The head row
        // shows each file's count and amount, and the same values fill ${totalnum} and
        // ${payamount} in the file name.
        seedTemplate("'filetype':'1','filename':'代发${payrolldate}-${totalnum}笔${payamount}元','limitline':2,"
                + "'isshowhead':true,'exceltitleent':[{'headcontententity':[{'headtype':'2','subheadcontent':'笔数'},"
                + "{'headtype':'1','selectfield':'totalnum'},{'headtype':'2','subheadcontent':'总金额'},"
                + "{'headtype':'1','selectfield':'payamount'}]}]," + COLUMNS);

        ISWCAppCache cache = export("rec3", Arrays.asList(PD1, PD2, PD3));

        List<String> urls = urls(cache);
        assertEquals(2, urls.size());
        // The first file holds PD1 and PD2: two details totalling 1234567.5 + 800.00 = 1235367.50,
        // with suffix _1. The second holds PD3 alone at 900.00, with suffix _2. Totals in names
        // and headers have no thousand separators.
        assertTrue(URLDecoder.decode(urls.get(0), "UTF-8").endsWith("/代发2024-03-2笔1235367.50元_1.xlsx"), urls.get(0));
        assertTrue(URLDecoder.decode(urls.get(1), "UTF-8").endsWith("/代发2024-03-1笔900.00元_2.xlsx"), urls.get(1));
        List<List<String>> first = read(urls.get(0));
        assertEquals(Arrays.asList("笔数", "2", "总金额", "1235367.50"), first.get(0));
        // Row 0 is the header line and row 1 the column titles, so details start at row 2, and the
        // row numbers restart at 1 in each file.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(first.get(2).get(0), first.get(3).get(0)));
        assertEquals(4, first.size());
        List<List<String>> second = read(urls.get(1));
        assertEquals(Arrays.asList("笔数", "1", "总金额", "900.00"), second.get(0));
        assertEquals(Arrays.asList("1", "王五"), Arrays.asList(second.get(2).get(0), second.get(2).get(2)));
        assertEquals(3, second.size());
    }

    /** The custom data service of the custom column below: it knows the first two details only. */
    public static class RemarkService implements IBankOfferExportService {
        @Override
        public Map<Long, Map<String, Object>> fetchDataPayDetail(BankOfferExportEventArgs event) {
            Map<Long, Map<String, Object>> values = new HashMap<>();
            for (Long id : event.getPayDetailIds()) {
                // Comparing the Long to the long constant unboxes it, so this is a value
                // comparison.
                if (id != PD3) {
                    values.put(id, Collections.singletonMap(event.getKeys().get(0), "备注" + id));
                }
            }
            return values;
        }
    }

    @Test
    void aCustomColumnTakesItsValuesFromItsServiceIntoAnXlsFile() throws Exception {
        // The custom data row names RemarkService as its fetch path, and its id 3000004001 is the
        // value the template column's fieldselect refers to.
        seed("{'store':{'hsas_bankoffercustomdata':[{'id':3000004001,'number':'remark','name':'备注',"
                + "'fetchpath':'" + RemarkService.class.getName() + "'}]}}");
        // filetype 3 produces the HSSF workbook checked below, and the column with fieldsource 4
        // takes its values from the custom data row.
        seedTemplate("'filetype':'3','filename':'工资','detailent':[{'fieldname':'户名','fieldsource':'2','fieldselect':'receivername',"
                + "'fieldquerytable':'hsas_bankofferexport','isnull':false},"
                + "{'fieldname':'备注','fieldsource':'4','fieldselect':'3000004001','isnull':false}]");

        ISWCAppCache cache = export("rec4", Arrays.asList(PD1, PD2, PD3));

        String url = urls(cache).get(0);
        try (Workbook workbook = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            assertTrue(workbook instanceof HSSFWorkbook);
        }
        List<List<String>> rows = read(url);
        assertEquals(Arrays.asList("张三", "备注" + PD1), rows.get(1));
        assertEquals(Arrays.asList("李四", "备注" + PD2), rows.get(2));
        assertEquals(3, rows.size());
        // PD3 fails on the empty required custom column and keeps status 1.
        assertEquals("备注不能为空；", errors(cache).get(0).getErrorMsg());
        assertEquals("1", detail(PD3).getString("bankofferstatus"));
    }

    @Test
    void aBatchFailsAsAWholeWhenItsFileTypeIsNotExcelOrTheRunIsCancelled() throws Exception {
        // With filetype 2, every detail of the batch fails with the same message, and no file URL
        // is stored.
        seedTemplate("'filetype':'2','filename':'工资'," + COLUMNS);
        ISWCAppCache cache = export("rec5", Arrays.asList(PD1, PD2));
        assertNull(urls(cache));
        assertEquals(Arrays.asList("暂不支持导出该文件类型的报盘。", "暂不支持导出该文件类型的报盘。"),
                Arrays.asList(errors(cache).get(0).getErrorMsg(), errors(cache).get(1).getErrorMsg()));
        assertEquals("1", detail(PD1).getString("bankofferstatus"));
        assertEquals(0, cache.get("cache_bankreport_key", BankOfferProgressInfo.class).getSuccess());

        // a cancelled run writes nothing and gives its details back
        List<Long> ids = Collections.singletonList(PD3);
        // The details of the cancelled run are locked first, under their own uuid, so that their
        // release can be checked.
        PayDetailLockHelper.lockData("uuid-2", "bankoffer", ids);
        ISWCAppCache cancelled = SWCAppCache.get("SWC_BANKOFFER_rec6");
        // The cancel flag goes into the record's cache under isCancel_ plus the record id before
        // the thread runs.
        cancelled.put("isCancel_rec6", Boolean.TRUE);
        // The thread is run directly on this thread, with the template loaded from the store.
        new BankOfferExportThread(Collections.emptySet(), new BankOfferBatchExportDTO("rec6", "b1", ids, "bankoffer", "uuid-2"),
                Store.get().findById("hsas_bankoffertpl", TPL), RequestContext.get(), null, Collections.emptyList()).run();
        assertEquals("导出报盘已取消。", detail(PD3).getString("bankofferfailureres"));
        assertNull(detail(PD3).getString("lockuuid"));
        assertNull(urls(cancelled));
    }
}
