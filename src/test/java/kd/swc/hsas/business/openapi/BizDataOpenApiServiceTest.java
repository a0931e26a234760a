/*
 * Drives BizDataOpenApiService, and in one test BizDataNewServiceHelper directly, against a store
 * seeded from BASE (people, items, currency, frequency, relations and payroll groups) and usually
 * from STORED (existing data of source system ext). Each section covers one operation: pushing
 * rows, handing out codes, moving recurring data to another group, changing its dates, and
 * deleting or abandoning it. Small builders assemble the requests. Responses are flattened into
 * code-sorted maps of outcomes, so one string assertion checks every row, with "ok" or status 1
 * for success and a numeric error code otherwise. Salary files are saved and retro events are read
 * back to check the side effects of listening items.
 */
package kd.swc.hsas.business.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Values;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.business.coordination.CoordSeed;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataEmpPosOrgRelMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataEmpPosOrgRelMapModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdatePayRollGrpDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdatePayRollGrpMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdateStartEndDateDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdateStartEndDateMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataCommonResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataDeleteResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.RecurUpdatePayRollGrpResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.RecurUpdateStartEndDateResponseModel;
import kd.swc.hsas.business.openapi.bizdata.service.BizDataOpenApiService;

/**
 * The business-data open API: pushing recurring and non-recurring data, handing out codes, moving
 * recurring data to another payroll group, changing its dates, and deleting or abandoning data.
 * Items: RI and RJ recurring numbers (RI listens to saves and abandons), NI a non-recurring amount
 * in CNY (listening too). Relation 2021 is on assignment 1011 (CoordSeed's person); groups G1 2061
 * and G2 2062; frequency M.
 */
class BizDataOpenApiServiceTest extends StandInTest {

    /**
     * Every row built by row() uses this relation.
     */
    private static final long REL = 3000002021L;
    /**
     * This relation is on the same assignment as REL, but no test gives it a salary file, so
     * automatic group matching has nothing to pick.
     */
    private static final long REL_NO_FILE = 3000002022L;
    /**
     * G1 and G2 are enabled current-version groups. G3, seeded in BASE without a constant, has
     * enable '0' and is the group the refusal tests name.
     */
    private static final long G1 = 3000002061L;
    private static final long G2 = 3000002062L;
    /**
     * RI and NI carry ischangelisten; RJ, referred to only by its number, does not, so its rows
     * raise no retro event.
     */
    private static final long RI = 3000002001L;
    private static final long NI = 3000002003L;

    /**
     * Fragment that follows CoordSeed.people() inside a store object. Cycle '1' items (RI, RJ)
     * land in hsas_recurbizdata and cycle '0' item NI lands in hsas_nonrecurbizdata, as the first
     * test shows. RI and NI carry listenoptype ',1,3' and retroreason 3000002091, the reason id
     * found inside each retro event's unionid. Both relations point at the same assignment.
     */
    private static final String BASE = CoordSeed.people() + ",'hsbs_bizitem':["
            + "{'id':3000002001,'number':'RI','cycle':'1','status':'C','enable':'1','datatype':1010,'isminvalnull':'1',"
            + "'ismaxvalnull':'1','ischangelisten':'1','listenoptype':',1,3','retroreason':3000002091,'consumetasktype':'1'},"
            + "{'id':3000002002,'number':'RJ','cycle':'1','status':'C','enable':'1','datatype':1010,'isminvalnull':'1','ismaxvalnull':'1'},"
            + "{'id':3000002003,'number':'NI','cycle':'0','status':'C','enable':'1','datatype':1020,"
            + "'currency':[{'fbasedataid':3000002031}],'ischangelisten':'1','listenoptype':',1,3','retroreason':3000002091}],"
            + "'bd_currency':[{'id':3000002031,'number':'CNY','amtprecision':2,'status':'C','enable':'1'}],"
            + "'hsbs_calfrequency':[{'id':3000002041,'number':'M','status':'C','enable':'1'}],"
            + "'hsbs_empposorgrel':[{'id':3000002021,'assignment':3000001011,'isdeleted':'0'},"
            + "{'id':3000002022,'assignment':3000001011,'isdeleted':'0'}],"
            + "'hsas_payrollgrp':[{'id':3000002061,'number':'G1','enable':'1','status':'C','iscurrentversion':'1'},"
            + "{'id':3000002062,'number':'G2','enable':'1','status':'C','iscurrentversion':'1'},"
            + "{'id':3000002063,'number':'G3','enable':'0','status':'C','iscurrentversion':'1'}]";

    /** Stored data of system "ext": R0 recurring (RI, G1), N0 unused non-recurring with record 2701, N9 used. */
    private static final String STORED = ",'hsas_recurbizdata':[{'id':3000002501,'identifynumber':'R0','opsystem':'ext',"
            + "'bizitem':3000002001,'assignment':3000001011,'payrollgroup':3000002061,'status':'C','datavalue':'5',"
            + "'startdate':'2024-01-01','enddate':'2999-12-31','usagecount':0}],"
            + "'hsas_nonrecurbizdata':["
            + "{'id':3000002601,'identifynumber':'N0','opsystem':'ext','bizitem':3000002003,'assignment':3000001011,"
            + "'status':'C','datavalue':'7','startdate':'2024-02-01','usagecount':0,'bizdatarecord':3000002701},"
            + "{'id':3000002609,'identifynumber':'N9','opsystem':'ext','bizitem':3000002003,'assignment':3000001011,"
            + "'payrollgroup':3000002061,'status':'C','datavalue':'9','startdate':'2024-02-01','usagecount':1}],"
            + "'hsas_bizdatarecord':[{'id':3000002701,'identifynumber':'N0','status':'C'}]";

    /**
     * Builds a push row on REL with batch B1 and source ext. Callers null or override single
     * fields to trigger one validation at a time. No end date is set, so a stored recurring row
     * gets the default end date checked in the first test.
     */
    private static BizDataEmpPosOrgRelMapModel row(String code, String item, String value, String start) {
        BizDataEmpPosOrgRelMapModel row = new BizDataEmpPosOrgRelMapModel();
        row.setEmpposorgrelid(REL);
        row.setBizdatacode(code);
        row.setBatchcode("B1");
        row.setSrcsystem("ext");
        row.setBizitemnumber(item);
        row.setValue(value);
        row.setStartdate(Values.toDate(start));
        return row;
    }

    /**
     * Wraps the rows for system ext. Arrays.asList gives a fixed-size view of the array, so an
     * array filled with one shared row object still counts as that many rows.
     */
    private static CustomApiResult<List<BizDataCommonResponseModel>> push(BizDataEmpPosOrgRelMapModel... rows) {
        BizDataEmpPosOrgRelMainModel request = new BizDataEmpPosOrgRelMainModel();
        request.setOpsystem("ext");
        request.setData(Arrays.asList(rows));
        return new BizDataOpenApiService().synBizDataByEmpPosOrgRel(request);
    }

    /** Code to error code ("ok" for a stored row) of the response rows. */
    private static Map<String, String> codes(List<BizDataCommonResponseModel> rows) {
        // The TreeMap sorts by code so toString gives a stable order. A duplicate code would keep
        // only the last row's outcome.
        Map<String, String> codes = new TreeMap<>();
        for (BizDataCommonResponseModel row : rows) {
            // Status "1" marks a stored row; any other status is reported by its error code.
            codes.put(row.getBizdatacode(), "1".equals(row.getStatus()) ? "ok" : row.getErrorcode());
        }
        return codes;
    }

    /**
     * Builds a string-keyed map from alternating key and value arguments. An odd argument count
     * throws ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>(8);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads straight from the Store, ordered by id, starting at 0 with a count of -1, which
     * callers rely on to return every match. The filter "1" = 1 that callers pass matches all
     * rows.
     */
    private static DynamicObject[] rows(String entity, QFilter filter) {
        return Store.get().load(entity, null, new QFilter[] {filter}, "id asc", 0, -1);
    }

    private static DynamicObject byCode(String entity, String code) {
        DynamicObject[] rows = rows(entity, new QFilter("identifynumber", "=", code));
        // Returns null when nothing matches; otherwise returns the lowest-id row, because rows()
        // sorts by id.
        return rows.length == 0 ? null : rows[0];
    }

    /** An enabled salary file of relation in the group, in normal pay from 2024-01-01. */
    private static long salaryFile(String number, long rel, long group) {
        // The file is reloaded, flagged enable '1' and saved back, so later loads see it enabled.
        long id = CoordSeed.savedFile(number, rel, group, "2024-01-01", "1");
        DynamicObject file = Store.get().findById("hsas_salaryfile", id);
        file.set("enable", "1");
        Store.get().save(new DynamicObject[] {file});
        return id;
    }

    private static List<String> retroEvents() {
        List<String> events = new ArrayList<>();
        for (DynamicObject event : rows("hsas_retroevent", new QFilter("1", "=", 1))) {
            // unionid joins salary file id, retro reason id, start date and item id with
            // underscores, as the assertions build it. Sorting keeps comparisons independent of
            // save order.
            events.add(event.getString("unionid"));
        }
        Collections.sort(events);
        return events;
    }

    // ------------------------------------------------------------------ bizdata-1 push

    @Test
    void pushedRecurringAndNonRecurringDataIsStored() {
        seed("{'store':{" + BASE + "}}");
        BizDataEmpPosOrgRelMapModel bonus = row("N1", "NI", "100.50", "2024-03-01");
        bonus.setCurrencynumber("CNY");
        bonus.setCalpayrollnumber("G1");
        bonus.setCalfrequencynumber("M");
        bonus.setDescription("March bonus");

        // Responses keep request order: index 1 is the bonus row, whose response carries the id
        // resolved from group number G1.
        CustomApiResult<List<BizDataCommonResponseModel>> result = push(row("R1", "RI", "12", "2024-01-01"), bonus);

        assertEquals("{N1=ok, R1=ok}", codes(result.getData()).toString());
        DynamicObject recur = byCode("hsas_recurbizdata", "R1");
        assertEquals("12", recur.getString("datavalue"));
        assertEquals("C", recur.getString("status"));
        // The row names only a relation, so the assignment comes from that relation's record.
        assertEquals(CoordSeed.ASSIGNMENT, recur.getLong("assignment.id"));
        assertEquals(Values.toDate("2999-12-31"), recur.getDate("enddate"));
        // bizuniquecode is the data code and the item id joined by an underscore.
        assertEquals("R1_" + RI, recur.getString("bizuniquecode"));
        DynamicObject nonRecur = byCode("hsas_nonrecurbizdata", "N1");
        assertEquals("100.50", nonRecur.getString("datavalue"));
        assertEquals(G1, nonRecur.getLong("payrollgroup.id"));
        assertEquals(3000002041L, nonRecur.getLong("frequency.id"));
        assertEquals(3000002031L, nonRecur.getLong("currency.id"));
        assertEquals(CoordSeed.ASSIGNMENT, nonRecur.getLong("assignment.id"));
        assertEquals("March bonus", nonRecur.getString("description"));
        // With no batch record in the request, bizdatarecord holds the negated id of the data row
        // itself.
        assertEquals(-nonRecur.getLong("id"), nonRecur.getLong("bizdatarecord"));
        assertEquals(G1, result.getData().get(1).getCalpayrollid());
    }

    @Test
    void theOpenApiRefusesBigBatchesAndReportsRecordsWithUnknownNumbers() {
        seed("{'store':{" + BASE + "}}");
        // 501 is one over the limit. Because the whole call is refused (status false, error 1024),
        // one shared row object in every slot is enough.
        BizDataEmpPosOrgRelMapModel[] big = new BizDataEmpPosOrgRelMapModel[501];
        Arrays.fill(big, row("R1", "RI", "1", "2024-01-01"));
        CustomApiResult<List<BizDataCommonResponseModel>> refused = push(big);
        assertFalse(refused.isStatus());
        assertEquals("1024", refused.getErrorCode());
        assertEquals("每批数据不能超过500条。", refused.getMessage());

        // Frequency W is not seeded, and G3 is disabled; together with item XX these produce three
        // row errors.
        BizDataEmpPosOrgRelMapModel weekly = row("R2", "RI", "1", "2024-01-01");
        weekly.setCalfrequencynumber("W");
        BizDataEmpPosOrgRelMapModel closedGroup = row("R3", "RI", "1", "2024-01-01");
        closedGroup.setCalfrequencynumber("M");
        closedGroup.setCalpayrollnumber("G3");
        CustomApiResult<List<BizDataCommonResponseModel>> result =
            push(row("R1", "XX", "1", "2024-01-01"), weekly, closedGroup);

        // Row errors leave the call's status true and are reported per row; none of the three rows
        // is stored.
        assertTrue(result.isStatus());
        assertEquals("{R1=1021, R2=1042, R3=1043}", codes(result.getData()).toString());
        assertEquals(0, rows("hsas_recurbizdata", new QFilter("1", "=", 1)).length);
        // a refused row is answered next to a stored one
        result = push(row("R4", "RI", "1", "2024-01-01"), row("R5", "XX", "1", "2024-01-01"));
        assertEquals("{R4=ok, R5=1021}", codes(result.getData()).toString());
    }

    @Test
    void rowsMissingFieldsOnUnknownRelationsWithTakenCodesReversedDatesOrBadValuesAreNotStored() {
        seed("{'store':{" + BASE + STORED + "}}");
        BizDataEmpPosOrgRelMapModel noBatch = row("R1", "RI", "1", "2024-01-01");
        noBatch.setBatchcode(null);
        BizDataEmpPosOrgRelMapModel noRelation = row("R2", "RI", "1", "2024-01-01");
        noRelation.setEmpposorgrelid(3000002029L);
        BizDataEmpPosOrgRelMapModel reversed = row("R3", "RI", "1", "2024-05-01");
        reversed.setEnddate(Values.toDate("2024-04-30"));

        CustomApiResult<List<BizDataCommonResponseModel>> result = push(noBatch, noRelation, reversed,
            row("R0", "RI", "1", "2024-01-01"), row("N1", "NI", "10", "2024-01-01"), row("R4", "RI", "4", "2024-01-01"));

        // R1 lacks a batch code (1080), R2's relation is unknown (1038), R3 ends before it starts
        // (1060) and R0's code is already taken (1010). N1 is an NI row sent without a currency
        // (1094). Only R4 is stored, which with seeded R0 makes the count of 2.
        assertEquals("{N1=1094, R0=1010, R1=1080, R2=1038, R3=1060, R4=ok}", codes(result.getData()).toString());
        assertEquals(2, rows("hsas_recurbizdata", new QFilter("1", "=", 1)).length);
        // A taken code is refused, not overwritten: R0 keeps its seeded value 5.
        assertEquals("5", byCode("hsas_recurbizdata", "R0").getString("datavalue"));
        assertNull(byCode("hsas_nonrecurbizdata", "N1"));
    }

    @Test
    void aRowAskingForAGroupGetsTheGroupOfItsOnlySalaryFile() {
        seed("{'store':{" + BASE + "}}");
        // Only REL gets a file, in G2. Both rows ask for automatic matching: N1 on REL lands in
        // G2, while N2 on REL_NO_FILE has no file and is refused with 1032.
        salaryFile("SF1", REL, G2);
        BizDataEmpPosOrgRelMapModel matched = row("N1", "NI", "10", "2024-03-01");
        matched.setCurrencynumber("CNY");
        matched.setIsautomatchpayrollgrp(true);
        BizDataEmpPosOrgRelMapModel unmatched = row("N2", "NI", "10", "2024-03-01");
        unmatched.setCurrencynumber("CNY");
        unmatched.setIsautomatchpayrollgrp(true);
        unmatched.setEmpposorgrelid(REL_NO_FILE);

        CustomApiResult<List<BizDataCommonResponseModel>> result = push(matched, unmatched);

        assertEquals("{N1=ok, N2=1032}", codes(result.getData()).toString());
        assertEquals(G2, byCode("hsas_nonrecurbizdata", "N1").getLong("payrollgroup.id"));
        assertNull(byCode("hsas_nonrecurbizdata", "N2"));
    }

    @Test
    void storedDataOfAListeningItemRaisesOneRetroEventPerSalaryFileAndStartDate() {
        seed("{'store':{" + BASE + "}}");
        // SF1 is in G1 and SF2 in G2. Every row names G1, so only SF1 is expected in the events.
        long file = salaryFile("SF1", REL, G1);
        salaryFile("SF2", REL, G2);
        BizDataEmpPosOrgRelMapModel[] rows = {row("R1", "RI", "1", "2024-01-01"), row("R2", "RI", "2", "2024-01-01"),
            row("R3", "RI", "3", "2024-02-01"), row("R4", "RJ", "4", "2024-01-01")};
        for (BizDataEmpPosOrgRelMapModel row : rows) {
            row.setCalpayrollnumber("G1");
        }

        push(rows);

        // R1 and R2 share a start date and yield one event, R3's later start adds the second, and
        // R4 on RJ adds none. The result is one event per file and distinct start date.
        assertEquals(Arrays.asList(file + "_3000002091_2024-01-01_" + RI, file + "_3000002091_2024-02-01_" + RI),
            retroEvents());
        DynamicObject event = rows("hsas_retroevent", new QFilter("retrodate", "=", Values.toDate("2024-02-01")))[0];
        assertEquals(file, event.getLong("salaryfile.id"));
        assertEquals(RI, event.getLong("bizitem.id"));
        // consumetasktype is copied from item RI, which is seeded with '1'.
        assertEquals("1", event.getString("consumetasktype"));
    }

    @Test
    void aModifyReplacesUnusedNonRecurringDataAndSavesItsBatchRecord() {
        seed("{'store':{" + BASE + STORED + "}}");
        // Operate "2" is a modify. N0 is unused and names its batch record 2701, N9 has usagecount
        // 1, NX is unknown and R0 is recurring. data_record carries the new batch code and group
        // for record 2701.
        Map<String, Object> params = map("operate", "2", "opsystem", "ext", "data", Arrays.asList(
            map("bizdatacode", "N0", "batchcode", "B2", "empposorgrelid", REL, "bizitemid", NI, "value", "8",
                "currencyid", 3000002031L, "startdate", Values.toDate("2024-02-01"), "bizdatarecord", 3000002701L),
            map("bizdatacode", "N9", "batchcode", "B2", "empposorgrelid", REL, "bizitemid", NI, "value", "8",
                "currencyid", 3000002031L, "startdate", Values.toDate("2024-02-01")),
            map("bizdatacode", "NX", "batchcode", "B2", "empposorgrelid", REL, "bizitemid", NI, "value", "8",
                "currencyid", 3000002031L, "startdate", Values.toDate("2024-02-01")),
            map("bizdatacode", "R0", "batchcode", "B2", "empposorgrelid", REL, "bizitemid", RI, "value", "8",
                "startdate", Values.toDate("2024-01-01"))),
            "data_record", Collections.singletonList(map("bizdatarecord", 3000002701L, "bizdatacode", "N0",
                "batchcode", "B2", "calpayrollid", G2, "startdate", Values.toDate("2024-02-01"))));

        // Goes straight to the helper with a raw map. Its "result" entry is a list of maps keyed
        // bizdatacode, status and errorcode.
        Map<String, Object> result = new BizDataNewServiceHelper().synBizData(params);

        Map<String, String> codes = new TreeMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) result.get("result")) {
            codes.put((String) row.get("bizdatacode"), "1".equals(row.get("status")) ? "ok" : (String) row.get("errorcode"));
        }
        // Only N0 is replaced. Used N9 gets 1050, unknown NX gets 1020, and recurring R0 in a
        // non-recurring modify gets 1005.
        assertEquals("{N0=ok, N9=1050, NX=1020, R0=1005}", codes.toString());
        DynamicObject[] n0 = rows("hsas_nonrecurbizdata", new QFilter("identifynumber", "=", "N0"));
        assertEquals(1, n0.length);
        assertEquals("8", n0[0].getString("datavalue"));
        // The replacement is a new row: one N0 row remains, with a different id from the seeded
        // 3000002601.
        assertTrue(n0[0].getLong("id") != 3000002601L);
        assertEquals("9", byCode("hsas_nonrecurbizdata", "N9").getString("datavalue"));
        DynamicObject record = Store.get().findById("hsas_bizdatarecord", 3000002701L);
        assertEquals("B2", record.getString("batchnumber"));
        // The batch record takes batch B2 and group G2 from data_record, and the relation from the
        // data row.
        assertEquals(G2, record.getLong("payrollgroup.id"));
        assertEquals(REL, record.getLong("empposorgrel.id"));
    }

    // ------------------------------------------------------------------ bizdata-2 codes

    @Test
    void codesAreHandedOutOnceEach() {
        BizDataOpenApiService service = new BizDataOpenApiService();

        // Codes are the prefix plus an eight-digit running number. A later call continues after
        // the previous one, so no code is handed out twice.
        assertEquals(Arrays.asList("HS00000001", "HS00000002"), service.getBizDataCodes("HS", 2).getData());
        assertEquals(Collections.singletonList("HS00000003"), service.getBizDataCodes("HS", 1).getData());
    }

    @Test
    void aCodeCountOutsideOneToTenThousandIsRefused() {
        // 10001 is one above the allowed maximum; the test at its end shows 0 is refused the same
        // way.
        CustomApiResult<List<String>> refused = new BizDataOpenApiService().getBizDataCodes("HS", 10001);

        assertFalse(refused.isStatus());
        assertEquals("1023", refused.getErrorCode());
        // On refusal the data is an empty list, not null.
        assertEquals(Collections.emptyList(), refused.getData());
        assertEquals("1023", new BizDataOpenApiService().getBizDataCodes("HS", 0).getErrorCode());
    }

    // ------------------------------------------------------------------ bizdata-3 payroll group

    private static CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>> moveToGroup(String group, String... codeItems) {
        // codeItems alternate data code and item number, and each pair becomes one row; an odd
        // count would throw on the last code.
        RecurUpdatePayRollGrpMainModel request = new RecurUpdatePayRollGrpMainModel();
        request.setOpsystem("ext");
        request.setOpreason("transfer");
        request.setPayrollgroupnumber(group);
        List<RecurUpdatePayRollGrpDataModel> data = new ArrayList<>();
        for (int i = 0; i < codeItems.length; i += 2) {
            RecurUpdatePayRollGrpDataModel one = new RecurUpdatePayRollGrpDataModel();
            one.setBizdatacode(codeItems[i]);
            one.setBizitemnumber(codeItems[i + 1]);
            data.add(one);
        }
        request.setData(data);
        return new BizDataOpenApiService().updateRecurBizDataPayRollGrp(request);
    }

    @Test
    void recurringDataMovesToTheGivenPayrollGroup() {
        seed("{'store':{" + BASE + STORED + "}}");

        CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>> result = moveToGroup("G2", "R0", "RI");

        assertEquals("R0", result.getData().get(0).getBizdatacode());
        assertEquals("1", result.getData().get(0).getStatus());
        assertEquals(G2, byCode("hsas_recurbizdata", "R0").getLong("payrollgroup.id"));
    }

    @Test
    void aGroupChangeNeedsAUsableGroupAndStoredRecurringDataOfTheNamedItem() {
        seed("{'store':{" + BASE + STORED + "}}");
        // A disabled target group fails the whole call with 1043.
        assertEquals("1043", moveToGroup("G3", "R0", "RI").getErrorCode());

        // R0 under the wrong item RJ, N0 which is non-recurring, unknown code RX, and R0 under
        // unknown item XX.
        List<RecurUpdatePayRollGrpResponseModel> rows =
            moveToGroup("G2", "R0", "RJ", "N0", "NI", "RX", "RI", "R0", "XX").getData();

        Map<String, String> codes = new TreeMap<>();
        for (RecurUpdatePayRollGrpResponseModel row : rows) {
            // String.valueOf turns a null code into the text "null" for the TreeMap key. The row
            // refused for item XX comes back without its code and without a status.
            codes.put(String.valueOf(row.getBizdatacode()), row.getStatus() + "/" + row.getErrorcode());
        }
        assertEquals("{N0=0/1044, R0=0/1022, RX=0/1020, null=null/1021}", codes.toString());
        // None of the rows was applied, so R0 is still in G1.
        assertEquals(G1, byCode("hsas_recurbizdata", "R0").getLong("payrollgroup.id"));
    }

    // ------------------------------------------------------------------ bizdata-4 dates

    private static CustomApiResult<List<RecurUpdateStartEndDateResponseModel>> changeDates(String start, String end) {
        // A single-row request for R0 of RI; either date may be passed as null and left unset.
        RecurUpdateStartEndDateMainModel request = new RecurUpdateStartEndDateMainModel();
        request.setOpsystem("ext");
        request.setOpreason("correction");
        request.setStartdate(Values.toDate(start));
        request.setEnddate(Values.toDate(end));
        RecurUpdateStartEndDateDataModel one = new RecurUpdateStartEndDateDataModel();
        one.setBizdatacode("R0");
        one.setBizitemnumber("RI");
        request.setData(Collections.singletonList(one));
        return new BizDataOpenApiService().updateRecurStartDateAndEndDate(request);
    }

    @Test
    void recurringDataGetsTheNewEndDate() {
        seed("{'store':{" + BASE + STORED + "}}");

        CustomApiResult<List<RecurUpdateStartEndDateResponseModel>> result = changeDates(null, "2024-06-30");

        assertEquals("1", result.getData().get(0).getStatus());
        DynamicObject stored = byCode("hsas_recurbizdata", "R0");
        assertEquals(Values.toDate("2024-06-30"), stored.getDate("enddate"));
        // With no start in the request, only the end date changes and the stored start stays.
        assertEquals(Values.toDate("2024-01-01"), stored.getDate("startdate"));
    }

    @Test
    void aDateChangeNeedsADateAndAStartNotAfterTheEnd() {
        seed("{'store':{" + BASE + STORED + "}}");

        // No dates gives 1080 and a start after the end gives 1060, the same codes push uses for a
        // missing field and reversed dates. R0 keeps its end date after both refusals.
        assertEquals("1080", changeDates(null, null).getErrorCode());
        assertEquals("1060", changeDates("2024-07-01", "2024-06-30").getErrorCode());
        assertEquals(Values.toDate("2999-12-31"), byCode("hsas_recurbizdata", "R0").getDate("enddate"));
    }

    // ------------------------------------------------------------------ bizdata-5 delete / abandon

    private static CustomApiResult<List<BizDataDeleteResponseModel>> delete(String operate, String... codeItems) {
        // Every row gets reason "wrong", which abandoned rows later show in opreason.
        BizDataDeleteMainModel request = new BizDataDeleteMainModel();
        request.setOpsystem("ext");
        request.setOperate(operate);
        List<BizDataDeleteDataModel> data = new ArrayList<>();
        for (int i = 0; i < codeItems.length; i += 2) {
            BizDataDeleteDataModel one = new BizDataDeleteDataModel();
            one.setBizdatacode(codeItems[i]);
            one.setBizitemnumber(codeItems[i + 1]);
            one.setOpreason("wrong");
            data.add(one);
        }
        request.setData(data);
        return new BizDataOpenApiService().delBizData(request);
    }

    private static Map<String, String> outcomes(List<BizDataDeleteResponseModel> rows) {
        Map<String, String> outcomes = new TreeMap<>();
        for (BizDataDeleteResponseModel row : rows) {
            // Each outcome reads status/operate/errorcode. operate is filled only when the mode
            // lets the service choose between delete and abandon.
            outcomes.put(row.getBizdatacode(), row.getStatus() + "/" + row.getOperate() + "/" + row.getErrorcode());
        }
        return outcomes;
    }

    @Test
    void deleteRemovesUnusedDataWithItsRecord() {
        seed("{'store':{" + BASE + STORED + "}}");

        // LD deletes: N0 is unused, so the row and its batch record 2701 are both removed.
        CustomApiResult<List<BizDataDeleteResponseModel>> result = delete("LD", "N0", "NI");

        assertEquals("{N0=1/null/null}", outcomes(result.getData()).toString());
        assertNull(byCode("hsas_nonrecurbizdata", "N0"));
        assertNull(Store.get().findById("hsas_bizdatarecord", 3000002701L));
    }

    @Test
    void abandonMarksDataAndRecordsAbandonedAndRaisesEventsForUsedData() {
        seed("{'store':{" + BASE + STORED + "}}");
        long file = salaryFile("SF1", REL, G1);

        // E abandons all three rows.
        CustomApiResult<List<BizDataDeleteResponseModel>> result = delete("E", "R0", "RI", "N0", "NI", "N9", "NI");

        assertEquals("{N0=1/null/null, N9=1/null/null, R0=1/null/null}", outcomes(result.getData()).toString());
        for (String code : new String[] {"N0", "N9"}) {
            DynamicObject abandoned = byCode("hsas_nonrecurbizdata", code);
            // Abandoned non-recurring rows get status F and keep the row's reason.
            assertEquals("F", abandoned.getString("status"));
            assertEquals("wrong", abandoned.getString("opreason"));
        }
        assertEquals("F", Store.get().findById("hsas_bizdatarecord", 3000002701L).getString("status"));
        // Recurring R0 is flagged isdeleted instead of getting status F.
        assertTrue(byCode("hsas_recurbizdata", "R0").getBoolean("isdeleted"));
        // Only N9, the used row, raises an event: SF1, the reason, N9's start date and item NI.
        assertEquals(Collections.singletonList(file + "_3000002091_2024-02-01_" + NI), retroEvents());
    }

    @Test
    void deleteElseAbandonDeletesUnusedDataAndAbandonsUsedOrUpdatedData() {
        // The second seed adds N5 next to the first seed's rows, so N0 and N9 from STORED are
        // still present.
        seed("{'store':{" + BASE + STORED + ",'hsas_bizdatarecord':[{'id':3000002705,'identifynumber':'N5',"
                + "'status':'C','updatetimes':1}]}}");
        seed("{'store':{'hsas_nonrecurbizdata':[{'id':3000002605,'identifynumber':'N5','opsystem':'ext',"
                + "'bizitem':3000002003,'status':'C','startdate':'2024-02-01','usagecount':0}]}}");

        CustomApiResult<List<BizDataDeleteResponseModel>> result = delete("LDE", "N0", "NI", "N9", "NI", "N5", "NI");

        // LDE reports the choice it made: unused N0 is deleted (LD), while used N9 and N5 are
        // abandoned (E). N5 corresponds to batch record 2705, which carries code N5 and
        // updatetimes 1.
        assertEquals("{N0=1/LD/null, N5=1/E/null, N9=1/E/null}", outcomes(result.getData()).toString());
        assertNull(byCode("hsas_nonrecurbizdata", "N0"));
        assertEquals("F", byCode("hsas_nonrecurbizdata", "N9").getString("status"));
        assertEquals("F", byCode("hsas_nonrecurbizdata", "N5").getString("status"));
        assertEquals("F", Store.get().findById("hsas_bizdatarecord", 3000002705L).getString("status"));
    }

    @Test
    void deleteRefusesUsedUpdatedRenumberedUnavailableOrUnknownData() {
        seed("{'store':{" + BASE + STORED + ",'hsas_bizdatamodifyrecord':[{'id':3000002801,'bizdatanum':'N6'}]}}");
        seed("{'store':{'hsas_nonrecurbizdata':["
                + "{'id':3000002605,'identifynumber':'N5','opsystem':'ext','bizitem':3000002003,'status':'C','updatetimes':2},"
                + "{'id':3000002606,'identifynumber':'N6','opsystem':'ext','bizitem':3000002003,'status':'C'},"
                + "{'id':3000002607,'identifynumber':'N7','opsystem':'ext','bizitem':3000002003,'status':'F'}]}}");
        // Operate "D" is not one of the modes used elsewhere and refuses the whole call with 1051.
        assertEquals("1051", delete("D", "N0", "NI").getErrorCode());

        CustomApiResult<List<BizDataDeleteResponseModel>> result =
            delete("LD", "N9", "NI", "N5", "NI", "N6", "NI", "N7", "NI", "NX", "NI");

        // N5 has updatetimes 2 (1110), N6 has a modify record (1052), N7 is already abandoned
        // (1077), N9 is used (1050) and NX is unknown (1020).
        assertEquals("{N5=0/null/1110, N6=0/null/1052, N7=0/null/1077, N9=0/null/1050, NX=0/null/1020}",
            outcomes(result.getData()).toString());
        // Nothing was deleted: the five rows are N0 and N9 from STORED plus N5, N6 and N7.
        assertEquals(5, rows("hsas_nonrecurbizdata", new QFilter("1", "=", 1)).length);
    }
}
