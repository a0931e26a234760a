/*
 * Drives CalResultCoverHelper through its grid work for cover data: createEntryAp and registerProp
 * build the columns and properties for a cover type and mode, loadGridData fills one page of rows
 * into a DataModel, and getRowCount counts rows. The loading tests seed stored rows, put salary
 * items, persons, edits and memos into the app cache named "calResultCover_" plus the task id, and
 * set taskId, personPageId and coverType in a PageCache. Entries in that cache are keyed by
 * prefix, task id and page id, and each test uses its own page id, so tests sharing TASK read only
 * their own entries.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.ClientViewProxy;
import kd.bos.stub.form.DataModel;
import kd.bos.stub.form.PageCache;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The result-cover grid: its columns, and loading and paging its rows. */
class CalResultCoverGridTest extends StandInTest {

    /**
     * These ids repeat the ids written in the seeded JSON: TASK is the hsas_calpayrolltask row, P1
     * and P2 the hsas_calperson rows, BONUS the hsbs_salaryitem row, so keys such as "key_" +
     * BONUS meet the stored data.
     */
    static final long TASK = 3000001001L;
    static final long P1 = 3000004001L;
    static final long P2 = 3000004002L;
    static final long BONUS = 3000003001L;

    /**
     * Salary items in the cached shape: the item id as a string mapped to its attributes, all held
     * as strings. The LinkedHashMap keeps items in insertion order, which is the order their
     * columns take.
     */
    static Map<String, Map<String, String>> amountItem() {
        Map<String, String> item = new HashMap<>();
        item.put("itemname", "Bonus");
        item.put("datatype", "amount");
        item.put("calblock", "1");
        item.put("datalength", "13");
        item.put("scale", "2");
        item.put("outscale", "0");
        item.put("dataround", "1010");
        Map<String, Map<String, String>> items = new LinkedHashMap<>();
        items.put(String.valueOf(BONUS), item);
        return items;
    }

    /**
     * Column keys in layout order, so one assertion checks both which columns exist and where they
     * sit.
     */
    static List<String> keys(EntryAp entryAp) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> column : entryAp.getItems()) {
            keys.add((String) column.get("key"));
        }
        return keys;
    }

    @Test
    void columnsFollowCoverTypeAndMode() {
        // Cover type "2" in edit mode lays out five person columns, then for each item a "_c"
        // currency column before its value column, then memo. Index 6 is therefore the bonus value
        // column: idstr 0, personid 1, filenumber 2, name 3, empnumber 4, currency 5.
        EntryAp edit = CalResultCoverHelper.createEntryAp(2, null, amountItem(), "2", false);
        assertEquals(Arrays.asList("idstr", "personid", "filenumber", "name", "empnumber", "key_" + BONUS + "_c",
                "key_" + BONUS, "memo"), keys(edit));
        Map<String, Object> amount = edit.getItems().get(6);
        assertEquals(15, amount.get("precision"));
        // An empty lock locks the value cell in no state; the view layout below locks it for new,
        // edit, view, submit and audit and drops memo.
        assertEquals("", amount.get("lock"));

        EntryAp view = CalResultCoverHelper.createEntryAp(2, null, amountItem(), "2", true);
        assertFalse(keys(view).contains("memo"));
        assertEquals("new,edit,view,submit,audit", view.getItems().get(6).get("lock"));

        // Cover type "1" takes no items: its columns are fixed and describe one item and one date
        // range per row instead of one column per item.
        EntryAp proration = CalResultCoverHelper.createEntryAp(2, null, null, "1", false);
        assertEquals(Arrays.asList("idstr", "personid", "filenumber", "name", "empnumber", "itemid", "itemname",
                "currencyname", "startdate", "enddate", "value", "memo"), keys(proration));

        // registerProp is given only the task id, so the seed links TASK through payrollgroupv to
        // a payroll group and its currency with amtprecision 2.
        seed("{'store':{'bd_currency':[{'id':3000009001,'amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'payrollgroupv':3000009101}]}}");
        EntryType entryType = new EntryType("entryentity");
        CalResultCoverHelper.registerProp(entryType, amountItem(), "2", TASK, false);
        assertTrue(entryType.getProperty("key_" + BONUS) instanceof AmountProp);
        assertTrue(entryType.getProperty("memo") != null);
    }

    @Test
    void editPageShowsCachedEditsOverStoredCoverAndStepsBackFromAPagePastTheEnd() {
        // The list view named by callistviewv sorts on filenumber; Bob has a stored bonus cover of
        // 5, and Ann has a stored proration cover of the same item, which is what locks her cell
        // below.
        seed("{'store':{'bd_currency':[{'id':3000009001,'name':'CNY','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_callistview':[{'id':3000009301,'columnentryentity':[{'field':'filenumber','sort':2,'sortpriority':1}]}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'payrollgroupv':3000009101,'callistviewv':3000009301}],"
                + "'hsbs_salaryitem':[{'id':3000003001,'name':'Bonus','datatype':1020}],"
                + "'hsas_calperson':[{'id':3000004001,'caltask':3000001001,'filenumber':'F001','name':'Ann','empnumber':'E1'},"
                + "{'id':3000004002,'caltask':3000001001,'filenumber':'F002','name':'Bob','empnumber':'E2'}],"
                + "'hsas_calresultcoverdata':[{'id':3000006001,'calperson':3000004002,'salaryitem':3000003001,'calamountvalue':5}],"
                + "'hsas_proratecoverdata':[{'id':3000006101,'calperson':3000004001,'salaryitem':3000003001}]}}");
        String page = "gridEdit";
        ISWCAppCache cache = SWCAppCache.get("calResultCover_" + TASK);
        // Loading reads salary items, persons, edits and memos from this task cache under keys
        // ending in TASK and the page id.
        cache.put("salaryItemTransfer_" + TASK + "_" + page, amountItem());
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        for (long id : new long[] {P1, P2}) {
            Map<String, String> person = new HashMap<>();
            person.put("filenumber", id == P1 ? "F001" : "F002");
            person.put("name", id == P1 ? "Ann" : "Bob");
            persons.put(String.valueOf(id), person);
        }
        cache.put("personSimpleData_" + TASK + "_" + page, persons);
        // Edits nest as outer key, person id, field key, value, and are cached Base64-serialized;
        // the outer key "1" matches Ann's global row index, the same key rowsIdMap maps to P1 at
        // the end. The raw "12.345" comes back as "12.35", two decimal places.
        HashMap<String, Object> edits = new HashMap<>();
        edits.put("key_" + BONUS, "12.345");
        HashMap<String, Map<String, Object>> pageEdits = new HashMap<>();
        pageEdits.put(String.valueOf(P1), edits);
        HashMap<String, Map<String, Map<String, Object>>> change = new HashMap<>();
        change.put("1", pageEdits);
        cache.put("changeData_" + TASK + "_" + page, SerializationUtils.serializeToBase64(change));
        // Memo edits use the same outer key but are cached as a plain map, not serialized.
        HashMap<String, Map<String, String>> memos = new HashMap<>();
        memos.put("1", new HashMap<>());
        memos.get("1").put(String.valueOf(P1), "fixed by hand");
        cache.put("memoChangeData_" + TASK + "_" + page, memos);
        PageCache pageCache = new PageCache(page);
        pageCache.put("taskId", String.valueOf(TASK));
        pageCache.put("personPageId", page);
        pageCache.put("coverType", "2");
        DataModel model = new DataModel("hsas_calresultcover");
        ClientViewProxy proxy = new ClientViewProxy();

        // sorted by file number descending: Bob, Ann; page 3 of one row each does not exist
        CalResultCoverHelper.loadGridData(model, 3, 1, pageCache, "entryentity", proxy, false, "hsas");

        // Two rows at one per page make two pages, so the requested page 3 falls back to 2; its
        // start row is (2 - 1) * 1 = 1, the row count stays the full 2, and the entry holds only
        // that page's one row.
        assertEquals("2", pageCache.get("currentPageIndex"));
        DataEntityState state = model.getDataEntity().getDataEntityState();
        assertEquals(2, state.getEntryRowCount("entryentity"));
        assertEquals(1, state.getEntryStartRowIndex("entryentity"));
        assertEquals(1, state.getEntryPageSize("entryentity"));
        List<DynamicObject> rows = model.getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(String.valueOf(P1), row.getString("idstr"));
        assertEquals("12.35", row.getString("key_" + BONUS));
        // The currency column holds a reference to the payroll group's currency row rather than
        // text.
        assertEquals(3000009001L, row.getDynamicObject("key_" + BONUS + "_c").getLong("id"));
        assertEquals("fixed by hand", row.getString("memo"));
        // the stored proration cover locks Ann's bonus cell (global row 1)
        Object[] lock = proxy.getCalls().get(0);
        assertEquals("lockCell", lock[1]);
        Map<?, ?> cell = (Map<?, ?>) ((List<?>) ((List<?>) lock[2]).get(0)).get(0);
        assertEquals("key_" + BONUS, cell.get("fieldKey"));
        assertEquals(1, ((int[]) cell.get("rows"))[0]);
        // rowsIdMap, written by the load, maps global row indexes as strings to person ids.
        Map<?, ?> rowsId = cache.get("rowsIdMap_" + TASK + "_" + page, Map.class);
        assertEquals(String.valueOf(P1), rowsId.get("1"));
    }

    @Test
    void viewPageShowsStoredCoverOfCoveredPersonsWithValues() {
        seed("{'store':{'bd_currency':[{'id':3000009001,'name':'CNY','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'payrollgroupv':3000009101}],"
                + "'hsbs_salaryitem':[{'id':3000003001,'name':'Bonus','datatype':1020}],"
                + "'hsas_calperson':[{'id':3000004001,'caltask':3000001001,'filenumber':'F001','name':'Ann'},"
                + "{'id':3000004002,'caltask':3000001001,'filenumber':'F002','name':'Bob'}],"
                + "'hsas_coverdata':[{'id':3000006201,'calperson':3000004001,'covertype':'2'},"
                + "{'id':3000006202,'calperson':3000004002,'covertype':'2'}],"
                + "'hsas_calresultcoverdata':[{'id':3000006001,'calperson':3000004002,'salaryitem':3000003001,'calamountvalue':5}]}}");
        // No persons are cached for this page; both persons have hsas_coverdata rows of covertype
        // "2", but only Bob has a stored value.
        String page = "gridView";
        SWCAppCache.get("calResultCover_" + TASK).put("salaryItemTransfer_" + TASK + "_" + page, amountItem());
        PageCache pageCache = new PageCache(page);
        pageCache.put("taskId", String.valueOf(TASK));
        pageCache.put("personPageId", page);
        pageCache.put("coverType", "2");
        DataModel model = new DataModel("hsas_calresultcover");
        ClientViewProxy proxy = new ClientViewProxy();

        CalResultCoverHelper.loadGridData(model, 1, 2, pageCache, "entryentity", proxy, true, "hsas");

        // Ann is covered but holds no value, so only Bob's row is shown; nothing is locked
        List<DynamicObject> rows = model.getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(P2), rows.get(0).getString("idstr"));
        assertEquals("5.00", rows.get(0).getString("key_" + BONUS));
        // The entry's row count is 2 here, although only one row is loaded and getRowCount below
        // returns 1 for the same two persons.
        assertEquals(2, model.getDataEntity().getDataEntityState().getEntryRowCount("entryentity"));
        assertTrue(proxy.getCalls().isEmpty());

        // the cached persons count the same way
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        // The person maps carry no attributes; the expected count of 1 matches the single row
        // loaded above.
        persons.put(String.valueOf(P1), new HashMap<>());
        persons.put(String.valueOf(P2), new HashMap<>());
        SWCAppCache.get("calResultCover_" + TASK).put("personSimpleData_" + TASK + "_" + page, persons);
        assertEquals(1, CalResultCoverHelper.getRowCount(pageCache, TASK, page, "2", true));

        // a cached proration row counts while the task also covers an item that is not cached
        seed("{'store':{'hsbs_salaryitem':[{'id':3000003002,'name':'Fixed','datatype':1020}],"
                + "'hsas_proratecoverdata':[{'id':3000006301,'caltaskid':3000001001,'calperson':3000004001,'salaryitem':3000003001,"
                + "'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'30'},{'id':3000006302,'caltaskid':3000001001,"
                + "'calperson':3000004001,'salaryitem':3000003002,'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'40'}]}}");
        Map<String, String> row = new HashMap<>();
        // A cached proration row id joins person id, item id, start date and end date with "#";
        // only the bonus item is cached, while the second stored row is for the uncached item
        // 3000003002.
        row.put("idstr", P1 + "#" + BONUS + "#2026-06-01#2026-06-15");
        SWCAppCache.get("calResultCover_" + TASK).put("prorationCoverData_" + TASK + "_" + page,
                new ArrayList<>(Arrays.asList(row)));
        assertEquals(1, CalResultCoverHelper.getRowCount(pageCache, TASK, page, "1", true));
    }

    @Test
    void rowCountIsNarrowedByTheSearchText() {
        String page = "gridCount";
        ISWCAppCache cache = SWCAppCache.get("calResultCover_" + TASK);
        Map<String, Map<String, String>> persons = new LinkedHashMap<>();
        for (long id : new long[] {P1, P2}) {
            Map<String, String> person = new HashMap<>();
            person.put("name", id == P1 ? "Ann" : "Bob");
            persons.put(String.valueOf(id), person);
        }
        cache.put("personSimpleData_" + TASK + "_" + page, persons);
        // Stores the search text for TASK and this page; of Ann and Bob only Bob's cached name
        // matches it, giving a count of 1.
        CalResultCoverHelper.cacheSearchText("Bo", TASK, page);
        PageCache pageCache = new PageCache(page);

        assertEquals(1, CalResultCoverHelper.getRowCount(pageCache, TASK, page, "2", false));
        // The count is also written to the page cache, as the string "1".
        assertEquals("1", pageCache.get("rowCount"));
    }
}
