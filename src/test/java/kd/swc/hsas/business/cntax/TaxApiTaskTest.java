/*
 * Drives direct-connect tax API tasks end to end. A test creates tasks through the
 * ITaxApiTaskOpService interface, a task type's handler, or TaxApiTaskServiceHelper, then waits
 * for the dispatch threads. It then inspects the stored tasks, person records, the task log, tax
 * results and the calls recorded on the hscs service. Every test starts from the same JSON seed,
 * and some add rows of their own. In these asserts, task status "2" goes with success and "3" with
 * failure.
 */
package kd.swc.hsas.business.cntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.Remote;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Threads;
import kd.bos.stub.hscs.HSCSService;
import kd.bos.stub.Store;
import kd.sdk.swc.hsas.business.internal.spi.ITaxApiTaskOpService;
import kd.sdk.swc.hsas.business.internal.spi.TaxApiTaskHandler;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsas.business.cntax.apitask.TaxApiTaskServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The direct-connect tax API tasks, run through the tax service and bureau stand-ins. */
class TaxApiTaskTest extends StandInTest {

    @BeforeEach
    void seedTaxUnits() throws IOException {
        // Reads the seed file on every run so each test starts from its content; test-specific
        // rows are added afterwards with further seed calls.
        seed(new String(Files.readAllBytes(Paths.get("src/test/resources/cntax/apitask.json")), StandardCharsets.UTF_8));
    }

    /** Waits until the dispatch threads are done, then answers every task in id order. */
    static DynamicObject[] awaitTasks() throws InterruptedException {
        // The store is read only after the dispatch threads go idle; reading earlier could see
        // tasks still being processed.
        Threads.awaitIdle();
        // Null fields and filters load every task; ordering by id puts older tasks first, which
        // later tests index into.
        return Store.get().load("hsas_taxcalapitask", null, null, "id asc", 0, -1);
    }

    /**
     * Loads the row fresh from the store, so values written by task threads are seen.
     */
    static String field(String entity, long id, String field) {
        return Store.get().findById(entity, id).getString(field);
    }

    @Test
    @SuppressWarnings("unchecked")
    void personReportIsSentThroughTheTaxServiceAndEachSendStatusWrittenBack() throws Exception {
        List<DynamicObject> records = Arrays.asList(Store.get().load("hsas_taxpersonrecord", "id,taxunit", null, "id asc", 0, -1));
        Map<String, Object> param = new HashMap<>();
        // The date 2024-05-01 appears in the request as "sdyf":"202405", year and month only.
        param.put("taxStartDate", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        param.put("calTaskId", 3000000701L);
        param.put("total", 2);
        // The progress counters below are cached under a key built from the calc task id and this
        // generation id: taxpersonsend_3000000701_gen1.
        param.put("personDataGenId", "gen1");

        Map<String, Object> answer = ServiceFactory.getService(ITaxApiTaskOpService.class)
                .createTaskApiTask(TaxApiTaskTypeEnum.PERSON_REPORT, records, param);

        assertEquals(Boolean.TRUE, answer.get("success"));
        DynamicObject[] tasks = awaitTasks();
        // Both seeded records are grouped into a single task.
        assertEquals(1, tasks.length);
        assertEquals("2", tasks[0].getString("status"));
        assertEquals("0000", tasks[0].getString("statuscode"));
        assertTrue(tasks[0].getString("createreqparams").contains("\"sdyf\":\"202405\""));
        assertTrue(tasks[0].getString("createreqparams").contains("\"areaid\":\"11\""));
        assertTrue(tasks[0].getString("createreqparams").contains("\"sfcj\":\"是\""));
        assertTrue(tasks[0].getString("createreqparams").contains("\"cjzjlx\":\"残疾人证\""));
        // Each record gets its own send status, 601 "sended" and 602 "sendfail", matching the
        // progress counts of one success and one failure.
        assertEquals("sended", field("hsas_taxpersonrecord", 3000000601L, "sendstatus"));
        assertEquals("sendfail", field("hsas_taxpersonrecord", 3000000602L, "sendstatus"));
        // Two log rows ordered by task type, both with status "1"; the second carries the task's
        // accept id as its receive id.
        DynamicObject[] log = Store.get().load("hsas_taxdirecttaskrecord", null, null, "tasktype asc", 0, -1);
        assertEquals(2, log.length);
        assertEquals("1", log[0].getString("taskstatus"));
        assertEquals("1", log[1].getString("taskstatus"));
        assertEquals(tasks[0].getString("acceptid"), log[1].getString("reciveid"));
        Map<String, Integer> progress = SWCAppCache.get("hsas").get("taxpersonsend_3000000701_gen1", HashMap.class);
        assertEquals(Integer.valueOf(1), progress.get("success"));
        assertEquals(Integer.valueOf(1), progress.get("fail"));
    }

    @Test
    void taxOfficeSyncReplacesTheCompetentOfficeOfAnAuditedUnitAndFailsAnUnauditedOne() throws Exception {
        // Task type 1000000000005 names its handler class in "classname". Creating it directly
        // allows generate to be called without the service.
        DynamicObject taskType = Store.get().findById("hsas_taxapitasktype", 1000000000005L);
        List<DynamicObject> units = Arrays.asList(Store.get().load("hbss_taxunit",
                "id,admindivision,taxpayernum,declarepwd,status,enable", null, "id asc", 0, -1));
        TaxApiTaskHandler handler = TypesContainer.createInstance(taskType.getString("classname"));

        // Both units are passed in, yet only one task is returned. After dispatch two tasks are
        // stored, and the one for unit 402 is the one that fails.
        Map<DynamicObject, List<DynamicObject>> created = handler.generate(taskType, units, new HashMap<>());
        for (DynamicObject task : created.keySet()) {
            TaxApiTaskServiceHelper.triggerDispatch(task.getLong("taxunit_id"));
        }

        assertEquals(1, created.size());
        DynamicObject[] tasks = awaitTasks();
        assertEquals(2, tasks.length);
        // The two tasks are told apart by unit id rather than by their position.
        DynamicObject failed = tasks[0].getLong("taxunit.id") == 3000000402L ? tasks[0] : tasks[1];
        assertEquals("3", failed.getString("status"));
        DynamicObject[] offices = Store.get().load("hbss_taxoffices", null, null, null, 0, -1);
        // Two office rows exist after the sync. The row matched by taxpayer number holds the
        // registration number returned for the audited unit.
        assertEquals(2, offices.length);
        DynamicObject office = Store.get().load("hbss_taxoffices", null,
                new QFilter[] {new QFilter("taxpayernum", "=", "91110105MA00000001")}, null, 0, -1)[0];
        assertEquals("19111010500000001", office.getString("registnumber"));
        // The failed task has exactly one log row, with taskstatus "2", the failure value of the
        // log.
        assertEquals(1, Store.get().count("hsas_taxdirecttaskrecord", new QFilter[] {
            new QFilter("taxcalapitask", "=", failed.getPkValue()), new QFilter("taskstatus", "=", "2")}));
    }

    @Test
    void aTaskTheBureauDoesNotAcceptFailsWithTheMessageAndItsRecordsFail() throws Exception {
        DynamicObject unit = Store.get().findById("hbss_taxunit", 3000000401L);
        // A blank taxpayer number on unit 401 makes the bureau return no accept id, so the task
        // fails with the message asserted below.
        unit.set("taxpayernum", " ");
        Store.get().save(new DynamicObject[] {unit});
        List<DynamicObject> records = Arrays.asList(Store.get().load("hsas_taxpersonrecord", "id,taxunit", null, "id asc", 0, -1));
        Map<String, Object> param = new HashMap<>();
        param.put("taxStartDate", new java.util.Date());
        param.put("calTaskId", 3000000701L);
        param.put("total", 2);
        param.put("personDataGenId", "gen2");

        // Goes through the helper directly instead of the service interface used in the first
        // test.
        TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.PERSON_REPORT, records, param);

        DynamicObject task = awaitTasks()[0];
        assertEquals("3", task.getString("status"));
        assertEquals("个税服务创建任务失败，受理ID为空。", task.getString("message"));
        assertEquals("sendfail", field("hsas_taxpersonrecord", 3000000601L, "sendstatus"));
        // The log row takes "2", the failure value, where the successful report's rows took "1".
        assertEquals("2", Store.get().load("hsas_taxdirecttaskrecord", null, null, null, 0, -1)[0].getString("taskstatus"));
    }

    @Test
    void specialDeductionChainsToPensionAndTaxCalculationWhoseResultsAreSaved() throws Exception {
        // Record 601 is marked sent, and a successful report task with accept id ACC-REPORTED is
        // seeded, so special deduction can reference that earlier report.
        DynamicObject record = Store.get().findById("hsas_taxpersonrecord", 3000000601L);
        record.set("sendstatus", "sended");
        Store.get().save(new DynamicObject[] {record});
        seed("{'store':{'hsas_taxcalapitask':[{'id':3000000990,'tasktype':1000000000001,'taxunit':3000000401,'status':'2',"
                + "'acceptid':'ACC-REPORTED','createtime':'2024-05-02'}]}}");
        List<DynamicObject> persons = Arrays.asList(Store.get().load("hsas_calperson", "id,employee,taxunit", null, null, 0, -1));
        Map<String, Object> param = new HashMap<>();
        param.put("calTaskId", 3000000701L);
        param.put("calBatchId", 3000000711L);
        param.put("calRecordId", 3000000721L);
        param.put("calPersonIdList", "3000000901");

        TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.SPECIAL_DEDUCTION, persons, param);

        DynamicObject[] tasks = awaitTasks();
        // Four tasks in id order: the seeded report, then three created in a chain ending in tax
        // calculation. The first new one carries the report's accept id in its request.
        assertEquals(4, tasks.length);
        assertEquals("taxcalculate", tasks[3].getString("tasktype.number"));
        assertTrue(tasks[1].getString("createreqparams").contains("ACC-REPORTED"));
        assertEquals("1", field("hsas_taxpersonrecord", 3000000601L, "hasdclspec"));
        assertEquals("1", field("hsas_taxpersonrecord", 3000000601L, "hasdclpension"));
        DynamicObject[] results = Store.get().load("hsas_taxresult", null, null, null, 0, -1);
        assertEquals(1, results.length);
        assertEquals("202405", results[0].getString("belongperiod"));
        assertEquals(3000000811L, results[0].getLong("taxcategory.id"));
        // Exactly one result is saved, for period 202405 and category 811, with its first entry
        // valued "210.00".
        assertEquals("210.00", results[0].getDynamicObjectCollection("entryentity").get(0).getString("value"));
        // After the chain, the calc person has taxdirectcalstatus "2" and calstatus "8", and the
        // last hscs call is afterTaxCal.
        assertEquals("2", field("hsas_calperson", 3000000901L, "taxdirectcalstatus"));
        assertEquals("8", field("hsas_calperson", 3000000901L, "calstatus"));
        List<List<Object>> calls = ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls();
        assertEquals("afterTaxCal", calls.get(calls.size() - 1).get(0));
    }

    @Test
    void aRollbackThroughTheBureauCancelsTheSavedResultsOfItsPersons() throws Exception {
        // Seeded result 3000000995 is the newest use for employee 501, unit 401, category 811 and
        // period 202405, and the rollback must delete it.
        seed("{'store':{'hsas_taxcalapitask':[{'id':3000000990,'tasktype':1000000000001,'taxunit':3000000401,'status':'2',"
                + "'acceptid':'ACC-REPORTED'}],"
                + "'hsas_taxresult':[{'id':3000000995,'employee':3000000501,'taxunit':3000000401,'taxcategory':3000000811,"
                + "'belongperiod':'202405','instance':1,'isnewest':'1','usestatus':'0'}]}}");
        DynamicObject person = Store.get().findById("hsas_calperson", 3000000901L);
        // Status "2" marks the person as already calculated through the bureau; after the rollback
        // it is back to "0".
        person.set("taxdirectcalstatus", "2");
        Store.get().save(new DynamicObject[] {person});
        List<DynamicObject> persons = Arrays.asList(Store.get().load("hsas_calperson", "id,employee,taxunit,taxdirectcalstatus",
                null, null, 0, -1));
        Map<String, Object> param = new HashMap<>();
        param.put("calTaskId", 3000000701L);
        param.put("calRecordId", 3000000721L);
        param.put("isRollBack", Boolean.TRUE);
        param.put("cancelType", "1");
        // Only person 3000000901 may be rolled back; together with cancelType "1" it is passed on
        // to cancelCal.
        param.put("canRollBackIdList", Collections.singletonList(3000000901L));

        TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.TAX_CALCULATE, persons, param);

        DynamicObject[] tasks = awaitTasks();
        // Index 1 is the first new task, since the seeded task 3000000990 has the lowest id; its
        // request carries the "sfsc" flag.
        assertTrue(tasks[1].getString("createreqparams").contains("\"sfsc\":\"是\""));
        assertEquals(0, Store.get().count("hsas_taxresult", null));
        assertEquals("0", field("hsas_calperson", 3000000901L, "taxdirectcalstatus"));
        List<List<Object>> calls = ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls();
        // The last hscs call passes the calc task id, the calc record id, the rollback list and
        // the cancel type, in that order.
        assertEquals(Arrays.asList("cancelCal", 3000000701L, 3000000721L, Collections.singletonList(3000000901L), "1"),
                calls.get(calls.size() - 1));
    }
}
