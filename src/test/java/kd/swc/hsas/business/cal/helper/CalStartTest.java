/*
 * Runs CalHelper.startCal on a seeded task, rule and three persons and checks what it leaves
 * behind: which persons stay in the task's list, their calstatus, the hsas_calrecord,
 * hsas_calbatch, hsas_calrequest and detail rows, the task's version and calcount, and the
 * parameters of the last call to the remote ICalService. Check failures are set up by listing
 * persons in the app cache "caltask_notaxfile_" plus the task id before the call. The last test
 * calls PreCalCheckService.handlePreTaxCal directly and checks how it cuts persons into batches
 * cached under "SWC_CAL_" plus its second id.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Remote;
import kd.bos.stub.StandInTest;
import kd.bos.stub.hscs.CalService;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** Starting a calculation batch: record, batches, check failures, the engine's report back; pre-tax batching. */
class CalStartTest extends StandInTest {

    /**
     * These ids repeat the seeded JSON: TASK is the task row, and P1, P2 and P3 are its persons
     * with calstatus 1, 11 and 2.
     */
    private static final long TASK = 3000001001L;
    private static final long P1 = 3000002001L;
    private static final long P2 = 3000002002L;
    private static final long P3 = 3000002003L;

    /** Task T001 (rule version opentaxcal as given) with persons P1 not calculated, P2 calculated, P3 calculating. */
    private static void seedTask(String openTaxCal) {
        // The rule value is spliced into the JSON text between single quotes, so it must hold no
        // quote itself.
        seed("{'store':{'hsas_calrule':[{'id':3000000202,'opentaxcal':'" + openTaxCal + "'}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','name':'May','calrulev':3000000202,"
                + "'taskstatus':'1','calcount':0}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'salaryfile':3000003001,'calstatus':'1'},"
                + "{'id':3000002002,'caltask':3000001001,'salaryfile':3000003002,'calstatus':'11'},"
                + "{'id':3000002003,'caltask':3000001001,'salaryfile':3000003003,'calstatus':'2'}]}}");
    }

    /**
     * The person list is wrapped in an ArrayList because the tests read it back shorter after
     * startCal; calType "cal" in the operation param is echoed in the result and in the engine
     * parameters.
     */
    private static CalPayRollTask task() {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(TASK);
        task.setName("May");
        task.setCalPersons(new ArrayList<>(Arrays.asList(P1, P2, P3)));
        Map<String, String> param = new HashMap<>();
        param.put("calType", "cal");
        param.put("salaryItemCount", "4");
        task.setOperationParam(param);
        return task;
    }

    /**
     * Codes for the four state keys, passed to the call under test as given; the startCal tests
     * differ only in the uncalstate code, and the pre-tax test also changes partialcaledstate.
     */
    private static Map<String, String> modes(String uncal, String partial, String error, String caled) {
        Map<String, String> modes = new HashMap<>();
        modes.put("uncalstate", uncal);
        modes.put("partialcaledstate", partial);
        modes.put("errorstate", error);
        modes.put("caledstate", caled);
        return modes;
    }

    /**
     * The version number is expected to be copied to the task's calversionno.
     */
    private static Map<String, Object> version() {
        Map<String, Object> versionData = new HashMap<>();
        versionData.put("calVersionNo", "20240501120000000");
        return versionData;
    }

    private static DynamicObject row(String entity, Object id) {
        return new SWCDataServiceHelper(entity).queryOne(id);
    }

    private static String status(long person) {
        return row("hsas_calperson", person).getString("calstatus");
    }

    /**
     * The engine service records every call it gets; the last entry is taken, and its element at
     * index 3 is the parameter map sent with it.
     */
    private static Map<?, ?> lastEngineCall() {
        List<List<Object>> calls = ((CalService) Remote.service("hscs", "ICalService")).getCalls();
        return (Map<?, ?>) calls.get(calls.size() - 1).get(3);
    }

    @Test
    void startCalHandsTheTasksPersonsToTheEngineWhichReportsThemCalculated() throws Exception {
        seedTask("0");
        CalPayRollTask task = task();

        // Only P1 and P2 are counted: P3, seeded as calculating, is dropped from the task list,
        // and the record, its single batch and the request all count 2.
        Map<String, Object> result = CalHelper.startCal(task, version(), modes("4", "3", "3", "3"), true, "B1", null, true);

        long recordId = (Long) result.get("calRecordId");
        assertEquals(TASK, result.get("calTaskId"));
        assertEquals("May", result.get("calTaskName"));
        assertEquals("cal", result.get("calType"));
        // the calculating person is left out
        assertEquals(Arrays.asList(P1, P2), task.getCalPersons());
        // P1 starts at 1 and ends at 11, calculated, once the engine reports back; P2 keeps 11 and
        // P3 keeps 2.
        assertEquals("11", status(P1));
        assertEquals("11", status(P2));
        assertEquals("2", status(P3));
        DynamicObject record = row("hsas_calrecord", recordId);
        assertEquals(TASK, record.getLong("caltask.id"));
        assertEquals("1", record.getString("optype"));
        assertEquals(2, record.getInt("totalcount"));
        assertEquals(2, record.getInt("sucesscount"));
        assertEquals("2", record.getString("calstatus"));
        assertTrue(record.getBoolean("isresultcheck"));
        DynamicObject[] batches = new SWCDataServiceHelper("hsas_calbatch").query("totalcount,calstatus",
                new QFilter[] {new QFilter("record", "=", recordId)});
        assertEquals(1, batches.length);
        assertEquals(2, batches[0].getInt("totalcount"));
        assertEquals("2", batches[0].getString("calstatus"));
        DynamicObject request = new SWCDataServiceHelper("hsas_calrequest").queryOne("runstatus,count",
                new QFilter[] {new QFilter("calrecord", "=", recordId)});
        assertEquals(2, request.getInt("count"));
        DynamicObject taskRow = row("hsas_calpayrolltask", TASK);
        assertEquals("20240501120000000", taskRow.getString("calversionno"));
        // calcount goes from the seeded 0 to 1 for this run.
        assertEquals(1, taskRow.getInt("calcount"));
        Map<?, ?> calParam = lastEngineCall();
        assertEquals("cal", calParam.get("calType"));
        // The task's handleProration is not set here and resetProration is sent as true; the next
        // test sets it to "0" and sees false.
        assertEquals(Boolean.TRUE, calParam.get("resetProration"));
        // The run's batch id list is expected to be absent from the record's cache once startCal
        // returns.
        assertEquals(null, SWCAppCache.get("SWC_CAL_" + recordId).get("calBatchIdList", List.class));
    }

    @Test
    void personsFailingTheTaxFileCheckAreReportedAndOnlyPreTaxModeLeavesPersonsPartial() throws Exception {
        seedTask("0");
        // P2 in noTaxFileList fails the tax-file check and gets a detail row with its failure
        // message, while P1 alone goes on to the engine.
        SWCAppCache.get("caltask_notaxfile_" + TASK).put("noTaxFileList", new ArrayList<>(Arrays.asList(P2)));
        CalPayRollTask task = task();
        task.setHandleProration("0");

        Map<String, Object> result = CalHelper.startCal(task, version(), modes("1", "3", "3", "3"), false, null, "u1", true);

        long recordId = (Long) result.get("calRecordId");
        assertEquals(Arrays.asList(P1), task.getCalPersons());
        // With uncalstate code 1, P1 ends at 5 instead of 11; P2 keeps its seeded 11 although it
        // failed the check.
        assertEquals("5", status(P1));
        assertEquals("11", status(P2));
        DynamicObject record = row("hsas_calrecord", recordId);
        // The totals still cover P1 and P2: 1 failed plus 1 succeeded makes 2.
        assertEquals(2, record.getInt("totalcount"));
        assertEquals(1, record.getInt("failcount"));
        assertEquals(1, record.getInt("sucesscount"));
        assertEquals("2", record.getString("calstatus"));
        DynamicObjectCollection details = new SWCDataServiceHelper("hsas_caldetail").queryOriginalCollection(
                "calpersonid,failmsg,batch", new QFilter[] {new QFilter("record", "=", recordId)});
        assertEquals(1, details.size());
        assertEquals(P2, details.get(0).getLong("calpersonid"));
        assertEquals("薪资档案未关联个税档案，请检查数据。", details.get(0).getString("failmsg"));
        // the task's setting turns the proration reset off; the check run counts its persons
        assertEquals(Boolean.FALSE, lastEngineCall().get("resetProration"));
        // The "u1" argument names the finish counter in the check cache, which holds 2 for the two
        // checked persons.
        assertEquals(2, SWCAppCache.get("SWC_CALCHECK_1").get("finish_cal_check_u1", Integer.class));
    }

    @Test
    void aBatchWhosePersonsAllFailTheChecksIsFinishedWithoutTheEngine() throws Exception {
        seedTask("0");
        // Both persons left after P3 is dropped are in noAuditTaxFileList, so no person remains to
        // send to the engine.
        SWCAppCache.get("caltask_notaxfile_" + TASK).put("noAuditTaxFileList", new ArrayList<>(Arrays.asList(P1, P2)));
        // The engine's recorded calls may already hold earlier calls, so the count is taken before
        // startCal and compared after it.
        int engineCalls = ((CalService) Remote.service("hscs", "ICalService")).getCalls().size();
        CalPayRollTask task = task();

        Map<String, Object> result = CalHelper.startCal(task, version(), modes("4", "3", "3", "3"), false, null, null, false);

        DynamicObject record = row("hsas_calrecord", result.get("calRecordId"));
        assertEquals(2, record.getInt("failcount"));
        assertEquals("2", record.getString("calstatus"));
        assertTrue(task.getCalPersons().isEmpty());
        assertEquals(engineCalls, ((CalService) Remote.service("hscs", "ICalService")).getCalls().size());
    }

    @Test
    void preTaxBatchingCutsEachModeIntoBatchesOfTheConfiguredSize() {
        // batchCount 2 in the calbatchparam salary parameter sets the batch size; three persons
        // are seeded at calstatus 1 and one at 5.
        seed("{'store':{'hsbs_salaryparam':[{'id':3000000001,'number':'calbatchparam','threadDealCount':'1','batchCount':'2'}],"
                + "'hsas_calperson':[{'id':3000002001,'calstatus':'1'},{'id':3000002002,'calstatus':'1'},"
                + "{'id':3000002003,'calstatus':'1'},{'id':3000002004,'calstatus':'5'}]}}");
        // Ordering by id puts the status 5 person last, at index 3.
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("id,calstatus,salaryfile.id",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(P1, P2, P3, 3000002004L))}, "id");

        Map<String, Object> result = new PreCalCheckService(TASK, 3000004001L).handlePreTaxCal(persons,
                modes("4", "2", "3", "3"), true, DefaultCalPersonSplit.getInstance(), null);

        List<?> batchIds = (List<?>) result.get("calBatchIdList");
        DynamicObjectCollection batches = (DynamicObjectCollection) result.get("calBatchDataList");
        // Three status 1 persons at two per batch make two batches, of 2 and 1, and the status 5
        // person makes a third; the first batch holds P1 and P2 with calType preTaxCal.
        assertEquals(3, batchIds.size());
        assertEquals(2, batches.get(0).getInt("totalcount"));
        assertEquals(1, batches.get(1).getInt("totalcount"));
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL_3000004001");
        Map<?, ?> first = cache.get("calbatch_" + batchIds.get(0), Map.class);
        assertEquals("preTaxCal", first.get("calType"));
        assertEquals(Arrays.asList(P1, P2), first.get("calPersonIdList"));
        // a partly calculated person resumes at pushing tax
        Map<?, ?> push = cache.get("calbatch_" + batchIds.get(2), Map.class);
        assertEquals("taxCal", push.get("calType"));
        // handlePreTaxCal also changes that person's in-memory status to 3.
        assertEquals("3", persons[3].getString("calstatus"));
    }
}
