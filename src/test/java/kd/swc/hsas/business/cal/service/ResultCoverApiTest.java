/*
 * Calls savePersonCoverDataForApi on the sum and proration cover services with requests built from
 * per-person item maps. It then checks the result map's success flag and failData, along with the
 * rows written to the cover, cover data, op log, person and calc record entities. seedTask sets up
 * one task whose rule marks BONUS as coverable and FIXED as not, with P1 at calstatus '11' and P2
 * at '1'. item and items build the map shape the request takes. The two tests that expect success
 * call Threads.awaitIdle before reading rows; the failing case reads them straight away.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Saving result cover values through the API: checks per person and item, stored rows, roll-back. */
class ResultCoverApiTest extends StandInTest {

    static final long TASK = 3000001001L;
    static final long P1 = 3000004001L;
    static final long P2 = 3000004002L;
    /**
     * Both items have identical amount settings and differ only in the rule entry's
     * allowresultcover: '1' for BONUS and '0' for FIXED.
     */
    static final long BONUS = 3000003001L;
    static final long FIXED = 3000003002L;

    /** Task on a rule of two amount items (only BONUS coverable), P1 calculated, P2 not calculated. */
    static void seedTask() {
        // The currency, with amtprecision 2, is reached from the task through its payroll group.
        // P1 has a name and numbers filled in, while P2 has only its task, salary file and
        // calstatus.
        seed("{'store':{'bd_currency':[{'id':3000009001,'name':'CNY','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000009101,'currency':3000009001}],"
                + "'hsbs_salaryitem':[{'id':3000003001,'name':'Bonus','number':'B01','datatype':1020,'dataprecision':1030,"
                + "'datalength':13,'dataround':1010,'outputcurrency':3000009001,'calblock':'1'},"
                + "{'id':3000003002,'name':'Fixed','number':'F01','datatype':1020,'dataprecision':1030,"
                + "'datalength':13,'dataround':1010,'outputcurrency':3000009001,'calblock':'1'}],"
                + "'hsas_calrule':[{'id':3000002001,'calruleitementry':[{'seq':1,'salaryitem':3000003001,'allowresultcover':'1'},"
                + "{'seq':2,'salaryitem':3000003002,'allowresultcover':'0'}]}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','name':'Task 1','calrulev':3000002001,"
                + "'payrollgroupv':3000009101,'payrolldate':'2026-06-01'}],"
                + "'hsas_calperson':[{'id':3000004001,'caltask':3000001001,'name':'Ann','filenumber':'F001','empnumber':'E001','salaryfile':3000005001,'calstatus':'11'},"
                + "{'id':3000004002,'caltask':3000001001,'salaryfile':3000005002,'calstatus':'1'}]}}");
    }

    static Map<String, String> item(long itemId, String value) {
        // Keys are the ones the request is read by: itemId as the decimal id text, itemValue as
        // given, and memo fixed to 'by api'.
        Map<String, String> item = new HashMap<>();
        item.put("itemId", String.valueOf(itemId));
        item.put("itemValue", value);
        item.put("memo", "by api");
        return item;
    }

    static List<Map<String, String>> items(Map<String, String> item) {
        // Returns a mutable ArrayList so that the proration test can add a second segment to it.
        List<Map<String, String>> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    static List<DynamicObject> rows(String entity) {
        // Returns every stored row of the entity, with no filter.
        return Store.get().all(entity);
    }

    @Test
    void sumCoverIsSavedForValidPersonsAndCalculatedOnesAreRolledBack() throws Exception {
        seedTask();
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(TASK);
        // Sum data is sent with opType '2' and calType 'unCal'; the proration test uses '1' and
        // 'cal' instead.
        request.setOpType("2");
        request.setCalType("unCal");
        Map<Long, List<Map<String, String>>> sumData = new HashMap<>();
        sumData.put(P1, items(item(BONUS, "100.50")));
        // P2 is given FIXED, which the rule marks as not coverable, while P1 gets a two-decimal
        // BONUS value.
        sumData.put(P2, items(item(FIXED, "7")));
        request.setSumData(sumData);

        Map<String, Object> result = new ResultCoverSumService().savePersonCoverDataForApi(request);
        Threads.awaitIdle();

        // success is true even though P2 failed, so one passing person is enough. failData maps a
        // person id to a map keyed by item id.
        assertTrue((Boolean) result.get("success"));
        Map<?, ?> failData = (Map<?, ?>) result.get("failData");
        assertEquals(1, failData.size());
        assertTrue(((Map<?, ?>) failData.get(P2)).containsKey(FIXED));
        // Only P1's BONUS is stored. The value is compared with compareTo, so a difference in
        // scale such as 100.50 against 100.5 does not matter.
        List<DynamicObject> cover = rows("hsas_calresultcoverdata");
        assertEquals(1, cover.size());
        assertEquals(P1, cover.get(0).getLong("calperson"));
        assertEquals(BONUS, cover.get(0).getLong("salaryitem.id"));
        assertEquals(0, cover.get(0).getBigDecimal("calamountvalue").compareTo(new java.math.BigDecimal("100.50")));
        assertEquals(1, rows("hsas_coverdata").size());
        List<DynamicObject> logs = rows("hsas_resultcoveroplog");
        assertEquals(1, logs.size());
        // The op log records cover type '3', and P1's calstatus moves from '11' to '12'.
        assertEquals("3", logs.get(0).getString("resultcovertype"));
        assertEquals("12", new SWCDataServiceHelper("hsas_calperson").queryOne(P1).getString("calstatus"));
    }

    @Test
    void nothingIsWrittenWhenNoPersonPasses() {
        seedTask();
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(TASK);
        request.setOpType("2");
        request.setCalType("unCal");
        Map<Long, List<Map<String, String>>> sumData = new HashMap<>();
        // P1's value has three decimals while the currency's amtprecision is 2, and 3000004999
        // matches no seeded person. failData lists both as rejected.
        sumData.put(P1, items(item(BONUS, "1.234")));
        sumData.put(3000004999L, items(item(BONUS, "1")));
        request.setSumData(sumData);

        Map<String, Object> result = new ResultCoverSumService().savePersonCoverDataForApi(request);

        // With no person passing, success is false, no cover row is written and P1's calstatus
        // stays '11'.
        assertFalse((Boolean) result.get("success"));
        Map<?, ?> failData = (Map<?, ?>) result.get("failData");
        assertEquals(2, failData.size());
        assertEquals(0, rows("hsas_calresultcoverdata").size());
        assertEquals("11", new SWCDataServiceHelper("hsas_calperson").queryOne(P1).getString("calstatus"));
    }

    @Test
    void prorationCoverIsSavedPerSegmentAndCalculatedPersonsAreRecalculated() throws Exception {
        seedTask();
        // One proration record for P1's BONUS, whose start and end match the first segment built
        // below.
        seed("{'store':{'hsas_slprorationrecord':[{'id':3000007001,'calpersonid':3000004001,'salaryitem':3000003001,"
                + "'startdate':'2026-06-01','enddate':'2026-06-15'}]}}");
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(TASK);
        request.setOpType("1");
        request.setCalType("cal");
        // The first segment lines up with the proration record; the second lies after it and has a
        // different unionId.
        Map<String, String> segment = item(BONUS, "30");
        segment.put("startDate", "2026-06-01");
        segment.put("endDate", "2026-06-15");
        segment.put("unionId", "U1");
        Map<String, String> outside = item(BONUS, "40");
        outside.put("startDate", "2026-06-16");
        outside.put("endDate", "2026-06-30");
        outside.put("unionId", "U2");
        List<Map<String, String>> rows = items(segment);
        rows.add(outside);
        Map<Long, List<Map<String, String>>> prorationData = new HashMap<>();
        prorationData.put(P1, rows);
        request.setProrationData(prorationData);

        Map<String, Object> result = new ResultCoverProrationService().savePersonCoverDataForApi(request);
        Threads.awaitIdle();

        assertTrue((Boolean) result.get("success"));
        // P1 appears in failData under BONUS because of the segment outside the record, yet
        // success is true because the matching segment was saved.
        assertTrue(((Map<?, ?>) ((Map<?, ?>) result.get("failData")).get(P1)).containsKey(BONUS));
        List<DynamicObject> cover = rows("hsas_proratecoverdata");
        assertEquals(1, cover.size());
        // Only the matching segment's value 30 is stored. The cover data type is '1', and a calc
        // record with totalcount 1 is written for the one calculated person.
        assertEquals("30", cover.get(0).getString("covervalue"));
        assertEquals(P1, cover.get(0).getLong("calperson"));
        assertEquals("1", rows("hsas_coverdata").get(0).getString("covertype"));
        assertEquals("3", rows("hsas_resultcoveroplog").get(0).getString("resultcovertype"));
        assertEquals(1, rows("hsas_calrecord").get(0).getInt("totalcount"));
    }
}
