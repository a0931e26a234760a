/*
 * Exercises the two result-cover export paths and checks the workbooks they leave for download.
 * Each test starts from ResultCoverApiTest.seedTask, adds stored cover rows or page cache entries,
 * builds a FormView with view(), runs one export, then reopens the first download with
 * downloaded() and compares rows through texts(). The cache entries live in the calResultCover_
 * region of TASK, and their keys end in TASK and PAGE, the same two values view() passes as taskId
 * and pageId.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The result-cover import template and the export of stored cover data, as downloaded workbooks. */
class ResultCoverExportTest extends StandInTest {

    static final long TASK = ResultCoverApiTest.TASK;
    static final String PAGE = "page1";

    /**
     * Builds the view the export services are handed. taskId and pageId match the cache keys,
     * exportDescInfo carries the task name that every sheet is expected to show in row 0, cell 1,
     * and the sort-column map is left empty.
     */
    static FormView view() {
        FormShowParameter show = new FormShowParameter();
        show.setCustomParam("taskId", TASK);
        show.setCustomParam("pageId", PAGE);
        show.setCustomParam("exportDescInfo", "{\"taskName\":\"Task 1\"}");
        show.setCustomParam("personSortColumnMap", new HashMap<String, String>());
        return new FormView(show, null);
    }

    static XSSFWorkbook downloaded(FormView view) throws Exception {
        // Checking for no notifications first means a failed export shows up as its message list
        // rather than as an index error on an empty download list.
        assertEquals(new ArrayList<String>(), view.getNotifications());
        // Only the first download is read, and try-with-resources closes the stream once POI has
        // loaded the whole workbook into memory.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(view.getDownloads().get(0))) {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * Reads cells up to getLastCellNum, which is one past the last created cell, so trailing
     * uncreated cells are not listed and a gap inside the range comes out as null. For example, a
     * row with cells 0 to 2 gives three entries, and an empty row (-1) gives an empty list.
     */
    static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            texts.add(row.getCell(i) == null ? null : row.getCell(i).toString());
        }
        return texts;
    }

    @Test
    void sumTemplateHasTheCoverableItemColumnsThePageRowsAndTheDescriptionSheet() throws Exception {
        ResultCoverApiTest.seedTask();
        // The import key holds the page's person ids; with P1 alone listed, row 3 is expected to
        // carry that person's three identifying values.
        SWCAppCache.get("calResultCover_" + TASK).put("resultCoverImportKey_" + TASK + "_" + PAGE,
                new ArrayList<>(Arrays.asList(ResultCoverApiTest.P1)));
        FormView view = view();

        new ResultCoverSumService().exportExcelTemplate("1", view, false);

        try (XSSFWorkbook wb = downloaded(view)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("覆盖数据填写", sheet.getSheetName());
            assertEquals("Task 1", sheet.getRow(0).getCell(1).toString());
            // Row 2 is the header: three fixed person columns, the seeded Bonus item column and a
            // closing remarks column.
            assertEquals(Arrays.asList("工号", "姓名", "档案编号", "Bonus", "备注"), texts(sheet.getRow(2)));
            // Only three texts are expected because the item and remark cells of a person row are
            // not created, so they lie beyond getLastCellNum.
            assertEquals(Arrays.asList("E001", "Ann", "F001"), texts(sheet.getRow(3)));
            assertEquals("导入说明", wb.getSheetAt(1).getSheetName());
        }
    }

    @Test
    void storedSumCoverOfTheChosenPersonsIsExported() throws Exception {
        ResultCoverApiTest.seedTask();
        // Stores one amount of 12.5 for the person on the Bonus item, plus a hsas_coverdata link
        // whose covertype '2' equals the "2" passed to the export below.
        seed("{'store':{'hsas_calresultcoverdata':[{'id':3000006001,'caltask':3000001001,'calperson':3000004001,"
                + "'salaryitem':3000003001,'calamountvalue':12.5}],"
                + "'hsas_coverdata':[{'id':3000006101,'caltask':3000001001,'calperson':3000004001,'covertype':'2'}]}}");
        Map<String, Map<String, String>> items = new HashMap<>();
        items.put(String.valueOf(ResultCoverApiTest.BONUS), ResultCoverSaveTest.itemInfo(ResultCoverApiTest.BONUS, "1"));
        // itemInfo names the item "Item" plus its id and gives it a scale of 2; the assertions
        // expect exactly that header and the amount 12.5 written as 12.50.
        SWCAppCache.get("calResultCover_" + TASK).put("salaryItemTransfer_" + TASK + "_" + PAGE, items);
        FormView view = view();

        new CalResultCoverImportService().exportResultCoverData(TASK, PAGE, view,
                Arrays.asList(String.valueOf(ResultCoverApiTest.P1)), "2", false, "/UHMBBGZQ65X");

        try (XSSFWorkbook wb = downloaded(view)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("导出查看覆盖数据", sheet.getSheetName());
            assertEquals("Task 1", sheet.getRow(0).getCell(1).toString());
            assertEquals("Item" + ResultCoverApiTest.BONUS, sheet.getRow(1).getCell(3).toString());
            assertEquals(Arrays.asList("E001", "Ann", "F001", "12.50"), texts(sheet.getRow(2)));
            // getLastRowNum is zero-based, so 2 means exactly three rows: title, item header and
            // the single person row.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    void prorationCoverOfTheReportPersonsIsExportedPerSegment() throws Exception {
        ResultCoverApiTest.seedTask();
        // sorted by employee number descending, which P2 lacks
        seed("{'store':{'hsas_callistview':[{'id':3000009301,'columnentryentity':[{'field':'empnumber','sort':2,'sortpriority':1}]}],"
                + "'hsas_slprorationrecord':[{'id':3000007001,'calpersonid':3000004001,'salaryitem':3000003001,"
                + "'startdate':'2026-06-01','enddate':'2026-06-15'},{'id':3000007002,'calpersonid':3000004002,"
                + "'salaryitem':3000003001,'startdate':'2026-06-01','enddate':'2026-06-15'}],"
                + "'hsas_proratecoverdata':[{'id':3000006001,'caltaskid':3000001001,'calperson':3000004001,"
                + "'salaryitem':3000003001,'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'30'},"
                + "{'id':3000006002,'caltaskid':3000001001,'calperson':3000004002,"
                + "'salaryitem':3000003001,'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'40'}],"
                + "'hsas_coverdata':[{'id':3000006101,'caltask':3000001001,'calperson':3000004001,'covertype':'1'},"
                + "{'id':3000006102,'caltask':3000001001,'calperson':3000004002,'covertype':'1'}]}}");
        // Links the seeded list view to the task through callistviewv by loading the task, setting
        // the id and saving it back before the view is built.
        DynamicObject task = Store.get().findById("hsas_calpayrolltask", TASK);
        task.set("callistviewv", 3000009301L);
        Store.get().save(new DynamicObject[] {task});
        FormView view = view();

        // The persons are passed P2 first, yet row 2 is expected to hold P1's segment, so the row
        // order follows the list view's sort and not the argument order.
        new CalResultCoverImportService().exportItemProrationDataForCalReport(TASK, PAGE, view,
                Arrays.asList(ResultCoverApiTest.P2, ResultCoverApiTest.P1), "/UHMBBGZQ65X");

        try (XSSFWorkbook wb = downloaded(view)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(Arrays.asList("工号", "姓名", "档案编号", "薪酬项目", "分段开始日期", "分段结束日期", "覆盖值"),
                    texts(sheet.getRow(1)));
            assertEquals(Arrays.asList("E001", "Ann", "F001", "Bonus", "2026-06-01", "2026-06-15", "30.00"), texts(sheet.getRow(2)));
            // Last row index 3 means the title, the header and two segment rows, one for each
            // person with a proration record.
            assertEquals(3, sheet.getLastRowNum());
        }
    }
}
