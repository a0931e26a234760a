/*
 * Exercises the result-cover page's cached working state. CalResultCoverHelper and
 * ResultCoverSumService read and write entries in the app cache named 'calResultCover_' plus the
 * task id, under keys made of a prefix, the task id and a page id. Each test uses its own page id,
 * so the tests' entries stay apart within that one cache. cacheItems stores the salary item
 * settings, and cacheEdits stores edits as a Base64-serialized map from page index to person id to
 * field values. The tests either seed these entries directly or create them through the helper,
 * then read them back through the helper's getters; one test reads the deletion log from the
 * store.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.DataModel;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The result-cover page's cached working set: edits per page, persons added and removed, deletion logs. */
class ResultCoverCacheTest extends StandInTest {

    static final long TASK = 3000001001L;
    static final long P1 = 3000004001L;
    static final long P2 = 3000004002L;
    static final long P3 = 3000004003L;
    static final long BONUS = 3000003001L;

    /** P1 fully calculated with a stored bonus cover of 5, P2 not calculated, P3 with locked tax data. */
    static void seedTask() {
        seed("{'store':{'bd_currency':[{'id':3000009001,'amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'payrollgroupv':3000009101}],"
                + "'hsbs_salaryitem':[{'id':3000003001,'name':'Bonus','datatype':1020}],"
                + "'hsas_calperson':[{'id':3000004001,'caltask':3000001001,'filenumber':'F001','name':'Ann','calstatus':'11',"
                + "'salaryfile':3000005001},"
                + "{'id':3000004002,'caltask':3000001001,'filenumber':'F002','name':'Bob','calstatus':'1'},"
                + "{'id':3000004003,'caltask':3000001001,'filenumber':'F003','name':'Cid','calstatus':'1'}],"
                + "'sitcs_taxdatastatus':[{'id':3000007001,'srcdatakey':3000004003,'datastatus':'25'}],"
                + "'hsas_calresultcoverdata':[{'id':3000006001,'calperson':3000004001,'salaryitem':3000003001,"
                + "'calamountvalue':5}]}}");
    }

    /**
     * Every key the tests write lives in this one cache, named after the task id.
     */
    static ISWCAppCache cache() {
        return SWCAppCache.get("calResultCover_" + TASK);
    }

    static void cacheItems(String page) {
        // The settings for BONUS as the helper reads them: amount type, calblock '1', scale 2,
        // output scale 0 and dataround 1010, held in a map keyed by the item id string.
        HashMap<String, String> item = new HashMap<>();
        item.put("itemid", String.valueOf(BONUS));
        item.put("datatype", "amount");
        item.put("calblock", "1");
        item.put("scale", "2");
        item.put("outscale", "0");
        item.put("dataround", "1010");
        HashMap<String, Map<String, String>> items = new HashMap<>();
        items.put(String.valueOf(BONUS), item);
        // The key has the form salaryItemTransfer_<task>_<page>; the page must match the one later
        // passed to the helper or the service.
        cache().put("salaryItemTransfer_" + TASK + "_" + page, items);
    }

    static HashMap<String, String> person(long id, String calStatus) {
        HashMap<String, String> person = new HashMap<>();
        person.put("id", String.valueOf(id));
        person.put("calstatus", calStatus);
        return person;
    }

    static void cacheEdits(String page, String pageIndex, long... personIds) {
        // Copies the edits already cached for the page, so calling this for page index '1' and
        // then '2' leaves both indexes in the cache.
        HashMap<String, Map<String, Map<String, Object>>> change = new HashMap<>(
                CalResultCoverHelper.getSumChangeDataAllPage(page, TASK));
        HashMap<String, Map<String, Object>> pageEdits = new HashMap<>();
        for (long id : personIds) {
            HashMap<String, Object> edits = new HashMap<>();
            // Each listed person gets BONUS set to 7 under the grid field name key_<item id>.
            edits.put("key_" + BONUS, new BigDecimal("7"));
            pageEdits.put(String.valueOf(id), edits);
        }
        change.put(pageIndex, pageEdits);
        // Edits are stored Base64-serialized under changeData_<task>_<page>, the form that
        // getSumChangeDataAllPage reads back.
        cache().put("changeData_" + TASK + "_" + page, SerializationUtils.serializeToBase64(change));
    }

    @Test
    void gridEditsThatDifferFromStoredCoverAreKeptForTheirPage() {
        seedTask();
        String page = "cacheEdits";
        cacheItems(page);
        // The grid rows carry idstr, personid and key_<item> values, taken from a fresh model's
        // entry collection.
        DynamicObjectCollection rows = new DataModel("hsas_calresultcover").getEntryEntity("entryentity");
        DynamicObject p1 = rows.addNew();
        p1.set("idstr", String.valueOf(P1));
        p1.set("personid", P1);
        p1.set("key_" + BONUS, new BigDecimal("5.004"));
        DynamicObject p2 = rows.addNew();
        p2.set("idstr", String.valueOf(P2));
        p2.set("personid", P2);
        p2.set("key_" + BONUS, new BigDecimal("7"));
        // The memo is kept apart from the value edits and is read back through
        // getMemoChangeDataAllPage.
        p2.set("memo", "bonus agreed");

        // The edits from these rows are filed under page index '2', the key read back below; the
        // leading arguments are 10, '2' and '2'.
        CalResultCoverHelper.updateModelToChangeData(10, "2", "2", rows, TASK, page);

        // P1's 5.004 is its stored 5 at two places, so only P2's edit is a change
        Map<String, Map<String, Map<String, Object>>> change = CalResultCoverHelper.getSumChangeDataAllPage(page, TASK);
        assertEquals(Collections.singleton(String.valueOf(P2)), change.get("2").keySet());
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) change.get("2").get(String.valueOf(P2)).get("key_" + BONUS)));
        assertEquals("bonus agreed", CalResultCoverHelper.getMemoChangeDataAllPage(page, TASK).get("2").get(String.valueOf(P2)));
    }

    @Test
    void addedPersonsJoinTheCachedOnesButNotThoseWithLockedTaxData() {
        seedTask();
        String page = "cacheAdd";
        HashMap<String, Map<String, String>> persons = new HashMap<>();
        // P1 is already cached with calstatus '5', which differs from the '11' stored for it.
        persons.put(String.valueOf(P1), person(P1, "5"));
        cache().put("personSimpleData_" + TASK + "_" + page, persons);

        // P1, P2 and P3 are added. P3 has a tax data status row with datastatus '25' and is left
        // out of the cache.
        new ResultCoverSumService().addNewPersonData(Arrays.asList(P1, P2, P3), TASK, page, "hsas");

        Map<String, Map<String, String>> cached = CalResultCoverHelper.getCachePersonSimpleDataMap(TASK, page, false);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(P1), String.valueOf(P2))), cached.keySet());
        // P1 keeps its cached calstatus '5', so an already cached person is not reloaded, while
        // P2's name and calstatus come from the store.
        assertEquals("5", cached.get(String.valueOf(P1)).get("calstatus"));
        assertEquals("Bob", cached.get(String.valueOf(P2)).get("name"));
        assertEquals("1", cached.get(String.valueOf(P2)).get("calstatus"));
    }

    @Test
    void removedPersonsLeaveThePersonCacheAndTheCurrentPageEditsOnly() {
        // No seedTask here; this test works only on cache entries.
        String page = "cacheRemove";
        HashMap<String, Map<String, String>> persons = new HashMap<>();
        persons.put(String.valueOf(P1), person(P1, "11"));
        persons.put(String.valueOf(P2), person(P2, "1"));
        cache().put("personSimpleData_" + TASK + "_" + page, persons);
        // P1 and P2 are edited on page index '1', and P1 alone on index '2', so the scope of the
        // removal can be seen.
        cacheEdits(page, "1", P1, P2);
        cacheEdits(page, "2", P1);

        // Removing P1 with page index '1' drops it from the person cache and from index '1''s
        // edits, while its edit on index '2' stays.
        new ResultCoverSumService().removeCacheDataByIdList("1", TASK, page, Collections.singletonList(String.valueOf(P1)));

        assertEquals(Collections.singleton(String.valueOf(P2)),
                CalResultCoverHelper.getCachePersonSimpleDataMap(TASK, page, false).keySet());
        Map<String, Map<String, Map<String, Object>>> change = CalResultCoverHelper.getSumChangeDataAllPage(page, TASK);
        assertEquals(Collections.singleton(String.valueOf(P2)), change.get("1").keySet());
        assertTrue(change.get("2").containsKey(String.valueOf(P1)));
    }

    @Test
    void deletingAPersonsCoverLogsEachStoredValueAsCleared() throws Exception {
        seedTask();
        String page = "cacheLog";
        cacheItems(page);

        // Passes a mutable list of P1 and P2. Only P1 has a stored cover row, and exactly one log
        // row results.
        new ResultCoverSumService().saveOpLogData(new ArrayList<>(Arrays.asList(String.valueOf(P1), String.valueOf(P2))),
                TASK, page);
        // the log is saved on the one-thread log pool: a task queued behind it ends after it
        ResultCoverService.saveLogExecutorService.submit(() -> null).get();

        List<DynamicObject> logs = Store.get().all("hsas_resultcoveroplog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(P1, log.getLong("calperson"));
        assertEquals(BONUS, log.getLong("salaryitem"));
        // The before text is the stored 5 written at the cached scale 2, and the after text is
        // empty, with the before and after null flags set accordingly.
        assertEquals("5.00", log.getString("btextvalue"));
        assertEquals("", log.getString("atextvalue"));
        assertFalse(log.getBoolean("bisnull"));
        assertTrue(log.getBoolean("aisnull"));
        // salaryfile is read as a string and parsed, and it equals P1's seeded salary file.
        assertEquals(3000005001L, Long.parseLong(log.getString("salaryfile")));
    }

    @Test
    void personsToRecalculateAreEditedOnesInACalculableStateAndThoseWhoseCoverIsDeleted() {
        String page = "cacheRecal";
        HashMap<String, Map<String, String>> persons = new HashMap<>();
        // Cached calstatus values: P1 '11', P2 '1', P3 '12'.
        persons.put(String.valueOf(P1), person(P1, "11"));
        persons.put(String.valueOf(P2), person(P2, "1"));
        persons.put(String.valueOf(P3), person(P3, "12"));
        cache().put("personSimpleData_" + TASK + "_" + page, persons);
        // P2 and P3 have edits on page index '1', and P1 is queued for deletion through
        // updateWaitDeleteData.
        cacheEdits(page, "1", P2, P3);
        CalResultCoverHelper.updateWaitDeleteData(new ArrayList<>(Collections.singletonList(String.valueOf(P1))), page, TASK);

        // P3 is being cancelled, so its edit does not call for a recalculation
        List<Long> recal = new ResultCoverSumService().getNeedRecalPersonIdList(TASK, page);
        // The list is compared as a set, so order and any duplicates do not matter: P1 is there
        // for its deleted cover and P2 for its edit.
        assertEquals(new HashSet<>(Arrays.asList(P1, P2)), new HashSet<>(recal));
    }
}
