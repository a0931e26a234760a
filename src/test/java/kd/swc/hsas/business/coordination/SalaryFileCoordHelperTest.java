/*
 * Tests SalaryFileCoordHelper on hsas_salaryfile. Each test seeds people and a change bill whose
 * hsas_salaryfile entry describes the file. It then calls saveBizObject, matchExistBizObject,
 * revokeSalaryFile or matchFilesForField and reads rows back through rows(). A saved file appears
 * as a current row (iscurrentversion 1) plus one or more version rows (0), so every row count
 * includes both kinds. Handlers added to a CoordBizContext stage run inside the save. Whether
 * their errors undo it depends on the stage.
 */
package kd.swc.hsas.business.coordination;

import static kd.swc.hsas.business.coordination.CoordSeed.bill;
import static kd.swc.hsas.business.coordination.CoordSeed.file;
import static kd.swc.hsas.business.coordination.CoordSeed.loadBill;
import static kd.swc.hsas.business.coordination.CoordSeed.people;
import static kd.swc.hsas.business.coordination.CoordSeed.savedFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.hr.hbp.business.coordination.model.CoordBizContext;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** A change bill applied to, matched with and revoked from the salary files; the field filters. */
class SalaryFileCoordHelperTest extends StandInTest {

    /**
     * Bills that carry this extra parameter save without needing a pay rule. Compare the
     * pay-setting test, which leaves it out and fails.
     */
    private static final String NO_PAY_SETTING = "'hsas_extraparam':[{'updatepayset':'1'}]";

    /**
     * Takes field/value pairs and joins them with "=". An odd last argument is ignored because the
     * length is halved with integer division, and no arguments load every row. Rows are sorted by
     * bsed, so [0] is the earliest.
     */
    private static DynamicObject[] rows(String... filters) {
        QFilter[] qFilters = new QFilter[filters.length / 2];
        for (int i = 0; i < qFilters.length; i++) {
            qFilters[i] = new QFilter(filters[2 * i], "=", filters[2 * i + 1]);
        }
        return Store.get().load("hsas_salaryfile", null, qFilters, "bsed", 0, -1);
    }

    private static String day(DynamicObject row, String field) {
        return SWCDateTimeUtils.format(row.getDate(field), "yyyy-MM-dd");
    }

    @Test
    void aBillMakesANewSalaryFileAndALaterBillANewVersionOfIt() {
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01") + "," + NO_PAY_SETTING)
                + "}}");
        Map<String, Object> result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        // The current row copies the bill's assignment and relation.
        DynamicObject current = rows("iscurrentversion", "1")[0];
        assertEquals(CoordSeed.ASSIGNMENT, current.getLong("assignment.id"));
        assertEquals(CoordSeed.REL, current.getLong("empposorgrel.id"));
        // The org and the payroll region come from payroll group 1061's org 1071 and country 1081.
        assertEquals(3000001071L, current.getLong("org.id"));
        assertEquals(3000001081L, current.getLong("payrollregion.id"));
        assertEquals("1", current.getString("paystatus"));
        assertEquals("C", current.getString("status"));
        assertEquals("0", current.getString("isescrowstaff"));
        // A first save leaves exactly one version row next to the current row.
        assertEquals(1, rows("iscurrentversion", "0").length);

        // Bill 3000002011 for the same relation and group, starting 2024-06-01. Its admin org is
        // 1032, while relation 1021 has 1031.
        seed("{'store':{" + bill(3000002011L, "1", "'hsas_salaryfile':[{'payrollgroup':3000001061,'bsed':'2024-06-01',"
                + "'salarycalcstyle':3000001091,'adminorg':3000001032}]," + NO_PAY_SETTING) + "}}");
        result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002011L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        DynamicObject[] versions = rows("iscurrentversion", "0");
        assertEquals(2, versions.length);
        // The first version is closed on 2024-05-31, the day before the new version starts.
        assertEquals("2024-05-31", day(versions[0], "bsled"));
        current = rows("iscurrentversion", "1")[0];
        assertEquals("2024-06-01", day(current, "bsed"));
        // firstbsed keeps the start of the first version across new versions.
        assertEquals("2024-03-01", day(current, "firstbsed"));
        // After the bill with admin org 1032, isescrowstaff is expected to turn from "0" to "1".
        assertEquals("1", current.getString("isescrowstaff"));
    }

    @Test
    void theVersionCoverTypeDecidesWhetherABillMayOverwriteTheLatestVersion() {
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01") + "," + NO_PAY_SETTING)
                + "}}");
        // SF01 is on relation 1022 in the same group and starts on 2024-03-01, the bill's own
        // date.
        savedFile("SF01", CoordSeed.OTHER_REL, CoordSeed.GROUP, "2024-03-01", "1");

        // With cover type 0 from people(), the same-day clash throws KDBizException instead of
        // returning a failure map, and the message names the date.
        KDBizException sameDay = assertThrows(KDBizException.class,
                () -> SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext()));
        assertTrue(sameDay.getMessage().contains("2024-03-01"), sameDay.getMessage());

        seed("{'store':{'hpdi_coordbizobject':[{'id':3000001051,'versioncovertype':'1'}]}}");
        assertTrue((Boolean) SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext()).get("success"));
        // Cover type 1 lets the bill through. One version row with datastatus 1 is expected.
        assertEquals(1, rows("iscurrentversion", "0", "datastatus", "1").length);

        seed("{'store':{'hpdi_coordbizobject':[{'id':3000001051,'versioncovertype':'9'}]}}");
        // Of the cover types tested (0, 1 and 9), only 1 allows the overwrite.
        assertThrows(KDBizException.class,
                () -> SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext()));
    }

    @Test
    void aBillOfANonPrimaryAssignmentIsNotDealtWithByDefault() {
        // No extra parameter is given, yet the bill below still succeeds, because a non-primary
        // bill is skipped before any pay-rule check could fail it.
        seed("{'store':{" + people() + "," + bill(3000002001L, "0", file(CoordSeed.GROUP, "2024-03-01")) + "}}");

        Map<String, Object> result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"));
        assertEquals(0, rows().length);
    }

    @Test
    void aFailingStageHandlerUndoesTheSaveUnlessItRunsAfterIt() {
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01") + "," + NO_PAY_SETTING)
                + "}}");
        CoordBizContext context = new CoordBizContext();
        // An END_OPERATE handler that returns an error map turns the whole result into that
        // failure and undoes the save.
        context.addHandler(CoordBizContext.CoordBizStage.END_OPERATE,
                (bizObject, params, bill, ctx) -> SalaryFileCoordHelper.error(null, "refused"));

        Map<String, Object> result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), context);

        assertFalse((Boolean) result.get("success"));
        assertEquals("refused", result.get("message"));
        assertEquals(0, rows().length);

        context = new CoordBizContext();
        // An error from an AFTER_OPERATE handler is only reported: success stays true and its
        // message is passed on.
        context.addHandler(CoordBizContext.CoordBizStage.AFTER_OPERATE,
                (bizObject, params, bill, ctx) -> SalaryFileCoordHelper.error(null, "noted"));
        result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), context);

        assertTrue((Boolean) result.get("success"));
        assertEquals("noted", result.get("message"));
        // Two rows are the kept current row and first version.
        assertEquals(2, rows().length);
    }

    @Test
    void theNewFileGetsItsPaySettingFromThePayRuleAndNoRuleFailsTheBill() {
        // Without updatepayset the file needs a pay setting built from a pay rule.
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01")) + "}}");

        Map<String, Object> result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertFalse((Boolean) result.get("success"));
        // The failure message is expected to name the pay rule (发放规则). The save is undone, so no
        // rows remain.
        assertTrue(String.valueOf(result.get("message")).contains("发放规则"), String.valueOf(result.get("message")));
        assertEquals(0, rows().length);

        // Seeds the chain a pay rule needs: currency, pay subject, and salary item 'Net' as a
        // payout item of calc rule 1406, reached through payroll scene 1407 on group 1061. It also
        // seeds pay account config 1408 for country 1081, whose entry names that item. Group 1061
        // is re-seeded with currency, default subject and scene.
        seed("{'store':{'bd_currency':[{'id':3000001401,'amtprecision':2}],'hsbs_paysubject':[{'id':3000001402}],"
                + "'hsbs_salaryitem':[{'id':3000001403,'name':'Net'}],'hsbs_paytype':[{'id':3000001404,'paycategory':3000001405}],"
                + "'hsas_calrule':[{'id':3000001406,'boid':3000001406,'calruleitementry':[{'salaryitem':3000001403,'ispayoutitem':'1'}]}],"
                + "'hsas_payrollscene':[{'id':3000001407,'calrule':3000001406}],"
                + "'hsas_payrollgrp':[{'id':3000001061,'org':3000001071,'country':3000001081,'currency':3000001401,"
                + "'defaultpaysubject':3000001402,'iscurrentversion':'1','payrollsceneentry':[{'payrollscene':3000001407}]}],"
                + "'hsas_payaccountcfg':[{'id':3000001408,'sourcevid':3000001408,'status':'C','enable':'1','iscurrentversion':'1',"
                + "'country':3000001081,'opentryentity':[{'opsalaryitem':'1','opsalaryitemdata':3000001403,'oppaycurrency':'0',"
                + "'oppaymentway':'0','oppayscale':100,'oppaysubject':'0','oppaytype':3000001404,'opbankpurpose':'0',"
                + "'oppayrollacrelation':'0'}]}]}}");
        result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        long fileId = rows("iscurrentversion", "1")[0].getLong("id");
        DynamicObject[] settings = Store.get().load("hsas_paysetting", null,
                new QFilter[] {new QFilter("salaryfile.id", "=", fileId)}, null, 0, -1);
        assertEquals(1, settings.length);
        // One hsas_paysetting row is linked to the new current file and points at pay rule 1408.
        assertEquals(3000001408L, settings[0].getLong("payrule.id"));
    }

    @Test
    void aBillWithAChangeReasonRecordsAPersonChangeOfTheFileAndOneWithoutADateStops() throws InterruptedException {
        // Enabled change reason 5001 and a person-change entry dated 2024-03-01 on the bill.
        seed("{'store':{" + people() + ",'hsbs_changereason':[{'id':3000005001,'enable':'1','status':'C'}],"
                + bill(3000002001L, "1", file(CoordSeed.GROUP, "2024-03-01") + "," + NO_PAY_SETTING
                + ",'hsas_personchange':[{'changereason':3000005001,'changedate':'2024-03-01'}]") + "}}");

        Map<String, Object> result = SalaryFileCoordHelper.saveBizObject(loadBill(3000002001L), new CoordBizContext());
        // Waits for Threads to go idle before person changes are read back.
        Threads.awaitIdle();

        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("message")));
        DynamicObject change = Store.get().all("hsas_personchange").get(0);
        assertEquals(rows("iscurrentversion", "1")[0].getLong("id"), change.getLong("salaryfile.id"));
        assertEquals(3000005001L, change.getLong("changereason.id"));
        // The change's action is expected to be payroll group 1061, the group of the new file.
        assertEquals(3000001061L, change.getLong("action.id"));
        assertEquals("2024-03-01", day(change, "changedate"));

        // Bill 3000002011 for group 1062 with a person change that has no changedate.
        seed("{'store':{" + bill(3000002011L, "1", file(CoordSeed.OTHER_GROUP, "2024-03-01") + "," + NO_PAY_SETTING
                + ",'hsas_personchange':[{'changereason':3000005001}]") + "}}");
        assertThrows(KDBizException.class,
                () -> SalaryFileCoordHelper.saveBizObject(loadBill(3000002011L), new CoordBizContext()));
        // The bill fails with an exception and adds no rows: only the first file's current row and
        // version remain.
        assertEquals(2, rows().length);
    }

    @Test
    void theFilesOfTheBillsRelationAreMatchedElseTheLatestChainOnTheAssignment() {
        // A bill without a file entry. Only its relation 1021 and assignment matter for matching.
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", "'billno':'B1'") + "}}");
        long older = savedFile("SF01", CoordSeed.OTHER_REL, CoordSeed.GROUP, "2024-01-01", "1");
        // SF01 gets a second version from 2024-04-01, so its chain has a newer version than SF02's
        // start.
        CoordSeed.newVersion(older, "2024-04-01", "1");
        long later = savedFile("SF02", CoordSeed.OTHER_REL, CoordSeed.OTHER_GROUP, "2024-02-01", "1");

        List<DynamicObject> files = SalaryFileCoordHelper.matchExistBizObject(loadBill(3000002001L), null, null)
                .get("hsas_salaryfile");
        // No file sits on relation 1021, so a single file on the assignment is chosen: SF02. SF01
        // is left out even though its latest version starts later.
        assertEquals(Collections.singletonList(later), ids(files));

        // SF03 is on the bill's own relation and starts the earliest, 2023-01-01.
        long onRelation = savedFile("SF03", CoordSeed.REL, CoordSeed.GROUP, "2023-01-01", "1");
        files = SalaryFileCoordHelper.matchExistBizObject(loadBill(3000002001L), null, null).get("hsas_salaryfile");
        // A file on the bill's relation wins over the assignment's other chains.
        assertEquals(Collections.singletonList(onRelation), ids(files));

        // The third argument receives the matched objects and the bill, and its returned list
        // becomes the result, here empty.
        files = SalaryFileCoordHelper.matchExistBizObject(loadBill(3000002001L), null,
                (objects, bill) -> Collections.emptyList()).get("hsas_salaryfile");
        assertTrue(files.isEmpty());
    }

    private static List<Long> ids(List<DynamicObject> files) {
        return files.stream().map(file -> file.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void revokingABillDeletesTheEmployeesCurrentSalaryFiles() {
        seed("{'store':{" + people() + "," + bill(3000002001L, "1", "'billno':'B1'") + "}}");
        // Two current files of the employee on different relations and groups.
        long first = savedFile("SF01", CoordSeed.REL, CoordSeed.GROUP, "2024-01-01", "1");
        long second = savedFile("SF02", CoordSeed.OTHER_REL, CoordSeed.OTHER_GROUP, "2024-02-01", "1");

        Map<String, Object> result = SalaryFileCoordHelper.revokeSalaryFile(loadBill(3000002001L), new CoordBizContext());

        assertTrue((Boolean) result.get("success"));
        // successIds lists both files in save order. rows() being empty shows that their version
        // rows went too.
        assertEquals(Arrays.asList(first, second), ((Map<?, ?>) result.get("data")).get("successIds"));
        assertEquals(0, rows().length);
    }

    @Test
    void fieldFiltersLimitTheOffersToTheOrgOrToThePermittedOrgs() {
        seed("{'store':{" + people() + "}}");
        // A disabled style 1092, which the style filter is expected to leave out.
        seed("{'store':{'hsas_salarycalcstyle':[{'id':3000001092,'salarycalstyle':'1','enable':'0','status':'C'}]}}");
        // The second key is in upper case and is still expected to get its filter. The name key is
        // expected to get none.
        List<String> keys = Arrays.asList("hsas_salaryfile.payrollgroup.id", "HSAS_SALARYFILE.SALARYCALCSTYLE.ID",
                "hsas_salaryfile.empgroup.id", "hsas_salaryfile.name");

        Map<String, List<QFilter>> own = SalaryFileCoordHelper.matchFilesForField(keys, 3000001071L, "7", null, "hsas");
        Map<String, List<QFilter>> permitted = SalaryFileCoordHelper.matchFilesForField(keys, 3000001071L, "1", null, "hsas");

        for (Map<String, List<QFilter>> filters : Arrays.asList(own, permitted)) {
            assertEquals(2, Store.get().load("hsas_payrollgrp", "id",
                    filters.get(keys.get(0)).toArray(new QFilter[0]), null, 0, -1).length);
            // Only the shipped style 1030 and the enabled style 1091 pass, in that order.
            assertEquals(Arrays.asList(1030L, 3000001091L), Arrays.stream(Store.get().load("hsas_salarycalcstyle", "id",
                    filters.get(keys.get(1)).toArray(new QFilter[0]), null, 0, -1)).map(s -> s.getLong("id"))
                    .collect(Collectors.toList()));
            // A field without offers maps to an empty list, not null.
            assertTrue(filters.get(keys.get(3)).isEmpty());
        }
        // With strategy "1" the employee-group filter starts with a condition on bussinessfield.
        assertEquals("bussinessfield", permitted.get(keys.get(2)).get(0).getProperty());
        assertEquals(107010L, permitted.get(keys.get(2)).get(0).getValue());
    }
}
