/*
 * Checks that saving the cover edits cached for one result-cover page rewrites stored cover data,
 * writes change logs and updates the calculation status of the affected persons. cachePage() loads
 * the page cache with item definitions, the page's persons and the serialized sum edits. The sum
 * tests then call ResultCoverSumService, while the proration test caches its own segment rows and
 * edits and calls ResultCoverProrationService. Each test starts from ResultCoverApiTest.seedTask()
 * and reads the store afterwards. itemInfo() is also reused by the export tests.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Saving the cover edits of the result-cover page, then rolling back the affected persons. */
class ResultCoverSaveTest extends StandInTest {

    static final long TASK = ResultCoverApiTest.TASK;
    static final long P1 = ResultCoverApiTest.P1;
    static final long P2 = ResultCoverApiTest.P2;
    static final String PAGE = "page1";

    /**
     * Builds an item definition in the string-map shape the page cache holds, where numbers are
     * strings as well; a scale and outscale of 2 match the two-decimal log values such as 5.00 and
     * 88.00 expected below.
     */
    static Map<String, String> itemInfo(long itemId, String calblock) {
        Map<String, String> item = new HashMap<>();
        item.put("itemid", String.valueOf(itemId));
        item.put("itemname", "Item" + itemId);
        item.put("datatype", "amount");
        item.put("calblock", calblock);
        item.put("scale", "2");
        item.put("outscale", "2");
        item.put("dataround", "1010");
        return item;
    }

    /**
     * Builds a person entry of the personSimpleData cache with its ids as strings. calStatus is
     * stored as given, and the first test later expects the save to change it in this cached map.
     */
    static Map<String, String> person(long id, long salaryFile, String calStatus) {
        Map<String, String> person = new HashMap<>();
        person.put("id", String.valueOf(id));
        person.put("salaryfile", String.valueOf(salaryFile));
        person.put("calstatus", calStatus);
        return person;
    }

    /** The page's working set: P1 (calculated) covers BONUS with 88, P2 (not calculated) clears its cover. */
    static void cachePage() {
        ISWCAppCache cache = SWCAppCache.get("calResultCover_" + TASK);
        Map<String, Map<String, String>> items = new HashMap<>();
        items.put(String.valueOf(ResultCoverApiTest.BONUS), itemInfo(ResultCoverApiTest.BONUS, "1"));
        cache.put("salaryItemTransfer_" + TASK + "_" + PAGE, items);
        Map<String, Map<String, String>> persons = new HashMap<>();
        persons.put(String.valueOf(P1), person(P1, 3000005001L, "11"));
        persons.put(String.valueOf(P2), person(P2, 3000005002L, "1"));
        cache.put("personSimpleData_" + TASK + "_" + PAGE, persons);
        // Edits are keyed by key_ plus the item id. The empty string for P2 is a cleared value,
        // and the first test expects it to remove P2's stored cover row.
        HashMap<String, Object> p1Items = new HashMap<>();
        p1Items.put("key_" + ResultCoverApiTest.BONUS, "88");
        HashMap<String, Object> p2Items = new HashMap<>();
        p2Items.put("key_" + ResultCoverApiTest.BONUS, "");
        HashMap<String, Map<String, Object>> page0 = new HashMap<>();
        page0.put(String.valueOf(P1), p1Items);
        page0.put(String.valueOf(P2), p2Items);
        // Edits are grouped by page index as a string ("0" here) and then by person id. The whole
        // map is cached Base64-serialized, unlike the proration edits, which are cached as a plain
        // map.
        HashMap<String, Map<String, Map<String, Object>>> change = new HashMap<>();
        change.put("0", page0);
        cache.put("changeData_" + TASK + "_" + PAGE, SerializationUtils.serializeToBase64(change));
    }

    @Test
    void sumEditsReplaceStoredCoverAndCalculatedPersonsAreRolledBack() {
        ResultCoverApiTest.seedTask();
        // Both persons start with stored amounts 5 and 6 and one covertype '2' link each.
        seed("{'store':{'hsas_calresultcoverdata':[{'id':3000006001,'caltask':3000001001,'calperson':3000004001,"
                + "'salaryitem':3000003001,'calamountvalue':5},{'id':3000006002,'caltask':3000001001,"
                + "'calperson':3000004002,'salaryitem':3000003001,'calamountvalue':6}],"
                + "'hsas_coverdata':[{'id':3000006101,'calperson':3000004001,'covertype':'2'},"
                + "{'id':3000006102,'calperson':3000004002,'covertype':'2'}]}}");
        cachePage();

        // calCount 1 matches the single person cached with calstatus "11", the only one whose
        // stored status is later expected to change.
        Map<String, Object> result = new ResultCoverSumService().doOnlySave(true, "1", TASK, PAGE);

        assertEquals(1, result.get("calCount"));
        List<DynamicObject> cover = Store.get().all("hsas_calresultcoverdata");
        assertEquals(1, cover.size());
        assertEquals(P1, cover.get(0).getLong("calperson"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so a
        // stored 88.00 would not equal 88.
        assertEquals(0, cover.get(0).getBigDecimal("calamountvalue").compareTo(new BigDecimal("88")));
        assertEquals("1", cover.get(0).getString("datasource"));
        List<Long> linked = new ArrayList<>();
        for (DynamicObject link : Store.get().all("hsas_coverdata")) {
            linked.add(link.getLong("calperson"));
        }
        assertEquals(1, linked.size());
        assertEquals(P1, (long) linked.get(0));
        // The loop keeps the last log row for P1, so the checks see P1's before and after values
        // even if rows exist for P2; with no P1 row, log stays null and the next line throws.
        DynamicObject log = null;
        for (DynamicObject row : Store.get().all("hsas_resultcoveroplog")) {
            log = row.getLong("calperson") == P1 ? row : log;
        }
        // Before and after texts are formatted to two decimals: the stored 5 becomes 5.00 and the
        // edit 88 becomes 88.00.
        assertEquals("5.00", log.getString("btextvalue"));
        assertEquals("88.00", log.getString("atextvalue"));
        // The stored person moves to "12" while the page's cached entry is reset to "1", so the
        // save updates both the store and the page's copy.
        assertEquals("12", new SWCDataServiceHelper("hsas_calperson").queryOne(P1).getString("calstatus"));
        Map<?, ?> persons = SWCAppCache.get("calResultCover_" + TASK).get("personSimpleData_" + TASK + "_" + PAGE, Map.class);
        assertEquals("1", ((Map<?, ?>) persons.get(String.valueOf(P1))).get("calstatus"));
    }

    @Test
    void withoutRollBackTheEditedPersonsAreRecalculated() {
        ResultCoverApiTest.seedTask();
        cachePage();

        // No cover rows are stored here. With rollback false, both cached persons go to
        // recalculation, including P2 with calstatus "1", so calCount and the record's totalcount
        // are 2 and P2's status becomes "11".
        Map<String, Object> result = new ResultCoverSumService().doSaveAndReCal("", false, TASK, PAGE, "1");

        assertEquals(2, result.get("calCount"));
        assertEquals("preTaxCal", result.get("calType"));
        // calRecordId is the id of the calculation record created for this run, so it is cast from
        // Object to Long for the lookup.
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne((Long) result.get("calRecordId"));
        assertEquals(TASK, record.getLong("caltask"));
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("11", new SWCDataServiceHelper("hsas_calperson").queryOne(P2).getString("calstatus"));
    }

    @Test
    void prorationEditsReplaceTheStoredSegmentAndCalculatedPersonsAreRolledBack() {
        ResultCoverApiTest.seedTask();
        seed("{'store':{'hsas_proratecoverdata':[{'id':3000006001,'caltaskid':3000001001,'calperson':3000004001,"
                + "'salaryitem':3000003001,'startdate':'2026-06-01','enddate':'2026-06-15','covervalue':'30'}],"
                + "'hsas_coverdata':[{'id':3000006101,'calperson':3000004001,'covertype':'1'}]}}");
        // Proration edits are keyed by person#item#start#end, the same string the cached row holds
        // as idstr, which ties each edit to its segment row.
        String key = P1 + "#" + ResultCoverApiTest.BONUS + "#2026-06-01#2026-06-15";
        ISWCAppCache cache = SWCAppCache.get("calResultCover_" + TASK);
        Map<String, String> row = new HashMap<>();
        row.put("idstr", key);
        row.put("personid", String.valueOf(P1));
        row.put("salaryfileid", "3000005001");
        row.put("itemid", String.valueOf(ResultCoverApiTest.BONUS));
        row.put("calblock", "1");
        row.put("calstatus", "11");
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(row);
        // The cached proration rows hold strings only and carry their own calstatus; this test
        // caches no personSimpleData entry.
        cache.put("prorationCoverData_" + TASK + "_" + PAGE, rows);
        Map<String, Object> page0 = new HashMap<>();
        page0.put(key, "35");
        Map<String, Map<String, Object>> change = new HashMap<>();
        change.put("0", page0);
        cache.put("prorationChangeData_" + TASK + "_" + PAGE, change);

        // calCount 1 comes from the single cached row with calstatus "11".
        Map<String, Object> result = new ResultCoverProrationService().doOnlySave(true, "1", TASK, PAGE);

        assertEquals(1, result.get("calCount"));
        List<DynamicObject> cover = Store.get().all("hsas_proratecoverdata");
        assertEquals(1, cover.size());
        // The segment is updated in place: there is still one row, and its covervalue is stored as
        // the plain text 35, while the log formats both values to two decimals.
        assertEquals("35", cover.get(0).getString("covervalue"));
        assertEquals(1, Store.get().all("hsas_coverdata").size());
        DynamicObject log = Store.get().all("hsas_resultcoveroplog").get(0);
        assertEquals("30.00", log.getString("btextvalue"));
        assertEquals("35.00", log.getString("atextvalue"));
        assertEquals("12", new SWCDataServiceHelper("hsas_calperson").queryOne(P1).getString("calstatus"));
    }
}
