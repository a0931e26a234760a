/*
 * Tests the retro-calculation events that BizDataModifyRecHelper and BizDataNewServiceHelper raise
 * when recurring or non-recurring business data, or records of it, change start or end date, are
 * abandoned or are saved, plus the saving of change-log rows. Each test calls one entry point and
 * reads back the union ids of all hsas_retroevent rows, sorted, comparing them with ids built by
 * event. The seed covers salary files of one assignment in several states; only F1 and F2 ever
 * receive events, the status 'E', enable '0' and iscurrentversion '0' files never do. It also
 * covers items that listen to operations or not, so the rules for which data and which files raise
 * events are read off the traces. Events accumulate within a test, so later assertions include
 * earlier events.
 */
package kd.swc.hsas.business.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;

/**
 * Retro-calculation events raised when used business data changes dates, is abandoned or saved, and the change log of
 * business data.
 */
class BizDataRetroTest extends StandInTest {

    /**
     * Ids as strings because they are spliced into the expected union ids of form
     * file_reason_date_item.
     */
    private static final String F1 = "3000006201";
    private static final String F2 = "3000006202";
    private static final String REASON = "3000006101";
    private static final String ITEM = "3000006001";

    @BeforeEach
    void seedItemsFilesAndData() {
        // Item 3000006001 listens to ",1,2,3,4" with reason 3000006101 and consume task type '2';
        // 3000006002 does not listen; 3000006003 listens only to ",1" and has no reason. Data
        // 3000006501 is in payroll group 3000006401 and used once; 3000006502 has no group and was
        // never used.
        seed("{'store':{'hsbs_retroreason':[{'id':3000006101}],'hsbs_assignment':[{'id':3000006301},{'id':3000006302}],"
                + "'hsbs_bizitem':[{'id':3000006001,'ischangelisten':'1','listenoptype':',1,2,3,4','retroreason':3000006101,"
                + "'consumetasktype':'2'},{'id':3000006002,'ischangelisten':'0','listenoptype':',1,2,3,4'},"
                + "{'id':3000006003,'ischangelisten':'1','listenoptype':',1'}],"
                + "'hsas_salaryfile':["
                + "{'id':3000006201,'assignment':3000006301,'payrollgroup':3000006401,'status':'C','enable':'1','iscurrentversion':'1'},"
                + "{'id':3000006202,'assignment':3000006301,'payrollgroup':3000006402,'status':'C','enable':'1','iscurrentversion':'1'},"
                + "{'id':3000006203,'assignment':3000006301,'payrollgroup':3000006403,'status':'E','enable':'1','iscurrentversion':'1'},"
                + "{'id':3000006204,'assignment':3000006301,'payrollgroup':3000006404,'status':'C','enable':'0','iscurrentversion':'1'},"
                + "{'id':3000006205,'assignment':3000006301,'payrollgroup':3000006405,'status':'C','enable':'1','iscurrentversion':'0'}],"
                + "'hsas_recurbizdata':["
                + "{'id':3000006501,'bizitem':3000006001,'assignment':3000006301,'payrollgroup':3000006401,"
                + "'startdate':'2024-03-01','enddate':'2024-12-31','usagecount':1},"
                + "{'id':3000006502,'bizitem':3000006001,'assignment':3000006301,'startdate':'2024-05-01',"
                + "'enddate':'2024-08-31','usagecount':0}]}}");
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Loads rows straight from the store by id in ascending order, wrapped in a mutable list.
     */
    private static List<DynamicObject> load(String entity, Object... ids) {
        return new ArrayList<>(Arrays.asList(
                Store.get().load(entity, null, new QFilter[] {new QFilter("id", "in", ids)}, "id asc", 0, -1)));
    }

    /**
     * Builds the per-id old-date map the date-change helpers read, holding one date under the
     * given key.
     */
    private static Map<Long, Map<String, Date>> old(long id, String key, Date date) {
        Map<String, Date> dates = new HashMap<>();
        dates.put(key, date);
        Map<Long, Map<String, Date>> map = new HashMap<>();
        map.put(id, dates);
        return map;
    }

    /** The union ids (file_reason_date_item) of the raised events, sorted. */
    private static List<String> events() {
        List<String> ids = new ArrayList<>();
        for (DynamicObject event : Store.get().load("hsas_retroevent", null, new QFilter[0], null, 0, -1)) {
            ids.add(event.getString("unionid"));
        }
        // Sorting makes the comparison independent of the order the store returns events in.
        Collections.sort(ids);
        return ids;
    }

    private static String event(String file, String date) {
        // Expected id for the listening item and its reason; an item without reason needs a
        // literal id instead, as in the save test.
        return file + "_" + REASON + "_" + date + "_" + ITEM;
    }

    @Test
    void aChangedStartDateRaisesEventsFromTheEarlierDateForTheSalaryFilesOfTheData() throws Exception {
        // 3000006501 moves from 2024-02-01 to 2024-03-01 and 3000006502 from 2024-06-01 to
        // 2024-05-01; in both the earlier date is the retro date.
        Map<Long, Map<String, Date>> oldBsed = old(3000006501L, "oldbsed", day("2024-02-01"));
        oldBsed.putAll(old(3000006502L, "oldbsed", day("2024-06-01")));

        BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsed(load("hsas_recurbizdata", 3000006501L, 3000006502L),
                oldBsed);

        // data of a payroll group: that group's file; data of none: every usable file of the assignment
        assertEquals(Arrays.asList(event(F1, "2024-02-01"), event(F1, "2024-05-01"), event(F2, "2024-05-01")), events());
        // The event carries its file, the retro date 2024-02-01 and the item's consume task type
        // '2'.
        DynamicObject event = Store.get().load("hsas_retroevent", null,
                new QFilter[] {new QFilter("unionid", "=", event(F1, "2024-02-01"))}, null, 0, -1)[0];
        assertEquals(Long.parseLong(F1), event.getLong("salaryfile.id"));
        assertEquals(day("2024-02-01"), event.getDate("retrodate"));
        assertEquals("2", event.getString("consumetasktype"));
    }

    @Test
    void aChangedEndDateRaisesEventsFromTheDayAfterTheEarlierEnd() throws Exception {
        // 3000006501's end moves from 2024-10-31 to 2024-12-31, and 3000006502 had no end and now
        // ends 2024-08-31.
        Map<Long, Map<String, Date>> oldBsled = old(3000006501L, "oldbsled", day("2024-10-31"));
        oldBsled.putAll(old(3000006502L, "oldbsled", null));

        BizDataModifyRecHelper.checkAndCreateRetroEventByRecurUpdateBsled(load("hsas_recurbizdata", 3000006501L, 3000006502L),
                oldBsled);

        // an end that was open counts from the day after the new end
        assertEquals(Arrays.asList(event(F1, "2024-09-01"), event(F1, "2024-11-01"), event(F2, "2024-09-01")), events());
    }

    @Test
    void aNonRecurringStartDateChangeRaisesEventsOnlyForUsedDataOfListeningItems() {
        // 3000006601 is used and in group 3000006402 (F2); 3000006602 is unused; 3000006603's item
        // does not listen; 3000006604's item lists only ",1".
        seed("{'store':{'hsas_nonrecurbizdata':["
                + "{'id':3000006601,'bizitem':3000006001,'assignment':3000006301,'payrollgroup':3000006402,'startdate':'2024-03-01','usagecount':2},"
                + "{'id':3000006602,'bizitem':3000006001,'assignment':3000006301,'startdate':'2024-03-01','usagecount':0},"
                + "{'id':3000006603,'bizitem':3000006002,'assignment':3000006301,'startdate':'2024-03-01','usagecount':2},"
                + "{'id':3000006604,'bizitem':3000006003,'assignment':3000006301,'startdate':'2024-03-01','usagecount':2}]}}");
        DynamicObject[] data = load("hsas_nonrecurbizdata", 3000006601L, 3000006602L, 3000006603L, 3000006604L)
                .toArray(new DynamicObject[0]);

        BizDataModifyRecHelper.checkAndCreateRetroEventByNonRecurUpdateBsed(data, "2024-04-10");
        // Only 3000006601 qualifies; with a new date of 2024-04-10 and an old one of 2024-03-01,
        // the earlier 2024-03-01 is used, for F2 alone.
        assertEquals(Collections.singletonList(event(F2, "2024-03-01")), events());

        // A new date not in yyyy-MM-dd form makes the helper throw KDBizException.
        assertThrows(KDBizException.class,
                () -> BizDataModifyRecHelper.checkAndCreateRetroEventByNonRecurUpdateBsed(data, "10/04/2024"));
    }

    @Test
    void recordsAreResolvedToTheirDataOfTheSameStartDate() {
        // Record 3000006701 matches data 3000006601 by start date (2024-03-01); for record
        // 3000006702, 3000006602 has another start date and 3000006603 matches but is unused.
        seed("{'store':{'hsas_bizdatarecord':[{'id':3000006701,'startdate':'2024-03-01'},{'id':3000006702,'startdate':'2024-07-01'}],"
                + "'hsas_nonrecurbizdata':["
                + "{'id':3000006601,'bizdatarecord':3000006701,'bizitem':3000006001,'assignment':3000006301,"
                + "'payrollgroup':3000006401,'startdate':'2024-03-01','usagecount':1},"
                + "{'id':3000006602,'bizdatarecord':3000006702,'bizitem':3000006001,'assignment':3000006301,"
                + "'payrollgroup':3000006402,'startdate':'2024-06-01','usagecount':1},"
                + "{'id':3000006603,'bizdatarecord':3000006702,'bizitem':3000006001,'assignment':3000006301,"
                + "'payrollgroup':3000006402,'startdate':'2024-07-01','usagecount':0}]}}");
        DynamicObject[] records = load("hsas_bizdatarecord", 3000006701L, 3000006702L).toArray(new DynamicObject[0]);

        BizDataModifyRecHelper.checkAndCreateRetroEventByRecordUpdateBsed(records, "2024-02-15");
        // Only 3000006601 resolves, so one F1 event at the new, earlier date 2024-02-15.
        assertEquals(Collections.singletonList(event(F1, "2024-02-15")), events());

        // abandoning the records: used data from its own start date
        BizDataModifyRecHelper.bizDataRecordAbandon(records);
        // The abandon adds an F1 event at the data's own start date, 2024-03-01, next to the
        // earlier event.
        assertEquals(Arrays.asList(event(F1, "2024-02-15"), event(F1, "2024-03-01")), events());
    }

    @Test
    void abandonedOrSavedDataRaisesEventsWhenItsItemListensToTheOperation() {
        // Adds used data of item 3000006003, which lists only ",1", for assignment 3000006302,
        // whose single current file 3000006206 is in group 3000006401.
        seed("{'store':{'hsas_recurbizdata':[{'id':3000006503,'bizitem':3000006003,'assignment':3000006302,"
                + "'startdate':'2024-01-01','usagecount':5}],"
                + "'hsas_salaryfile':[{'id':3000006206,'assignment':3000006302,'payrollgroup':3000006401,'status':'C',"
                + "'enable':'1','iscurrentversion':'1'}]}}");
        DynamicObject[] data = load("hsas_recurbizdata", 3000006501L, 3000006502L, 3000006503L).toArray(new DynamicObject[0]);

        // abandon ("3"): used data only
        BizDataNewServiceHelper.checkAndCreateRetroEventForAbandon(data);
        // Only 3000006501 passes: 3000006502 is unused and 3000006503's item does not list
        // operation "3".
        assertEquals(Collections.singletonList(event(F1, "2024-03-01")), events());

        // save ("1"): used or not, of items listening to it
        BizDataNewServiceHelper.checkAndCreateRetroEventForSaveBizData(data, "1");
        // Saving takes 3000006502 although unused (F1 and F2 at 2024-05-01) and 3000006503, whose
        // item has no retro reason, so its id carries 0. The repeat of the F1 2024-03-01 event
        // still appears once in the list.
        assertEquals(Arrays.asList(event(F1, "2024-03-01"), event(F1, "2024-05-01"), event(F2, "2024-05-01"),
                "3000006206_0_2024-01-01_3000006003"), events());
    }

    @Test
    void theServiceReadsTheListeningSettingsOfTheItems() {
        // 3000006601 is unused data of the listening item; 3000006602 is used data of the item
        // that does not listen.
        seed("{'store':{'hsas_nonrecurbizdata':[{'id':3000006601,'bizitem':3000006001,'assignment':3000006301,"
                + "'startdate':'2024-04-01','usagecount':0},{'id':3000006602,'bizitem':3000006002,'assignment':3000006301,"
                + "'startdate':'2024-04-01','usagecount':3}]}}");
        List<DynamicObject> data = load("hsas_nonrecurbizdata", 3000006601L, 3000006602L);

        // other operations than "1" need used data
        new BizDataNewServiceHelper().checkAndCreateRetroEvent(data, "3");
        // With "3" the unused row is skipped and the used row's item does not listen, so nothing
        // is raised.
        assertTrue(events().isEmpty());

        new BizDataNewServiceHelper().checkAndCreateRetroEvent(data, "1");
        // With "1" the unused row counts; having no payroll group, it reaches both current files
        // of its assignment.
        assertEquals(Arrays.asList(event(F1, "2024-04-01"), event(F2, "2024-04-01")), events());
    }

    @Test
    void changeLogRecordsAreSavedWithTheCurrentUser() {
        BizDataModifyRecEntity change = new BizDataModifyRecEntity();
        change.setAssignmentId(3000006301L);
        change.setBizItemId(3000006001L);
        change.setBizDataNum("N001");
        change.setOpBizDataNum("N002");
        change.setUpdateField("startdate");
        change.setBeforeUpdate("2024-03-01");
        change.setAfterUpdate("2024-04-01");
        change.setOperate("2");
        change.setDataId(3000006501L);

        BizDataModifyRecHelper.saveBizDataModifyRec(Collections.singletonList(change));

        // All change-log rows are loaded to check that exactly one was saved.
        DynamicObject[] saved = Store.get().load("hsas_bizdatamodifyrecord", null, new QFilter[0], null, 0, -1);
        assertEquals(1, saved.length);
        assertEquals("N001", saved[0].getString("bizdatanum"));
        assertEquals("N002", saved[0].getString("opbizdatanum"));
        assertEquals(3000006001L, saved[0].getLong("bizitem.id"));
        assertEquals(3000006301L, saved[0].getLong("assignment.id"));
        assertEquals("2024-04-01", saved[0].getString("afterupdate"));
        assertEquals(3000006501L, saved[0].getLong("dataid"));
        // The creator is taken from the current user, 1 in this context, and a create time is
        // filled in on save.
        assertEquals(1L, saved[0].getLong("creator.id"));
        assertTrue(saved[0].getDate("createtime") != null);
    }
}
