/*
 * Checks CalRollBackService, built from a task id and person ids. calRollBack sets persons with an
 * eligible status to cancelling, saves a calc record and request, and caches their previous
 * statuses under the record id. It then calls the calculation service's cancelCal with the
 * eligible ids, and the task mutex is gone afterwards. With no eligible person, record and request
 * are finished at once and no remote call is made. In tax-direct mode a person with
 * taxdirectcalstatus '2' is left out of cancelCal and tax API task rows appear. syncCalRollBack
 * answers per person.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Remote;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Threads;
import kd.bos.stub.hscs.HSCSService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;

/** Rolling back calculation for selected persons, handed to the calculation service, asynchronously and synchronously. */
class CalRollBackServiceTest extends StandInTest {

    private static final long TASK = 3000001001L;
    private static final long P1 = 3000002001L;
    private static final long P2 = 3000002002L;
    private static final long P3 = 3000002003L;

    /** Task T001 on a rule version of two items; P1 calculated, P2 not calculated, P3 failed in pre-calculation. */
    private static void seedTask() {
        // Calculation statuses: '11' for P1, '1' for P2 and '4' for P3. Rollback moves eligible
        // persons to '12'.
        seed("{'store':{'hsas_calrule':[{'id':3000000202,'iscurrentversion':'0','opentaxcal':'0',"
                + "'calruleitementry':[{'seq':1,'salaryitem':3000000601},{'seq':2,'salaryitem':3000000602}]}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','calrulev':3000000202}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'salaryfile':3000003001,'calstatus':'11'},"
                + "{'id':3000002002,'caltask':3000001001,'salaryfile':3000003002,'calstatus':'1'},"
                + "{'id':3000002003,'caltask':3000001001,'salaryfile':3000003003,'calstatus':'4'}]}}");
    }

    private static String status(long person) {
        return new SWCDataServiceHelper("hsas_calperson").queryOne(person).getString("calstatus");
    }

    /**
     * Each recorded call is a list of the method name followed by its arguments; the last entry is
     * the latest call.
     */
    private static List<Object> lastCall() {
        List<List<Object>> calls = ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Finds the request through its calrecord link to the record id.
     */
    private static DynamicObject request(long recordId) {
        return new SWCDataServiceHelper("hsas_calrequest").queryOne("runstatus,count",
                new QFilter[] {new QFilter("calrecord", "=", recordId)});
    }

    @Test
    void calculatedPersonsAreSetCancellingAndHandedToTheCalculationService() {
        seedTask();
        // The lock is taken with the cancel-cal key first, so the final assertion shows rollback
        // releasing it.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        CalRollBackService service = new CalRollBackService(TASK, Arrays.asList(P1, P2, P3));

        // The first argument, "1", reappears as the last argument of cancelCal.
        long recordId = service.calRollBack("1", "B1");

        // P1 and P3 are eligible; P2 with status '1' is not.
        assertEquals(2, service.getCanRollBackCount());
        assertEquals("12", status(P1));
        assertEquals("1", status(P2));
        assertEquals("12", status(P3));
        DynamicObject record = new SWCDataServiceHelper("hsas_calrecord").queryOne(recordId);
        // The record carries optype '2', totalcount 2 for the eligible persons, salaryitemcount 2
        // from the rule's two entries, and calstatus '1' while the request is still DOING.
        assertEquals("2", record.getString("optype"));
        assertEquals(2, record.getInt("totalcount"));
        assertEquals(2, record.getInt("salaryitemcount"));
        assertEquals("1", record.getString("calstatus"));
        assertEquals(CalRequestStatusEnum.DOING.getCode(), request(recordId).getString("runstatus"));
        // Previous statuses are keyed by person id as a string.
        Map<?, ?> old = SWCAppCache.get("SWC_CAL_" + recordId).get("RECOVER_CALSTATUS_" + recordId, Map.class);
        assertEquals("11", old.get(String.valueOf(P1)));
        assertEquals("4", old.get(String.valueOf(P3)));
        // cancelCal receives the task id, the record id, the eligible ids in order and
        // calRollBack's first argument.
        assertEquals(Arrays.asList("cancelCal", TASK, recordId, Arrays.asList(P1, P3), "1"), lastCall());
        assertNull(PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(TASK), null));
    }

    @Test
    void withNothingToRollBackTheRecordIsFinishedAtOnce() {
        seedTask();
        // The call count is taken first, so the last assertion shows that no call was added.
        int calls = ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls().size();

        long recordId = new CalRollBackService(TASK, Arrays.asList(P2)).calRollBack("1", null);

        // Record calstatus '2' and request FINISHED are already set when calRollBack returns.
        assertEquals("2", new SWCDataServiceHelper("hsas_calrecord").queryOne(recordId).getString("calstatus"));
        assertEquals(CalRequestStatusEnum.FINISHED.getCode(), request(recordId).getString("runstatus"));
        assertEquals(calls, ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls().size());
    }

    @Test
    void inTaxDirectModePersonsSentForTaxAreRolledBackThroughTheTaxBureau() throws IOException, InterruptedException {
        // Reads tax API seed data from a path relative to the working directory.
        seed(new String(Files.readAllBytes(Paths.get("src/test/resources/cntax/apitask.json")), StandardCharsets.UTF_8));
        // The rule has opentaxcal '2', istrdtaxcal true and trdtaxcalmethod '2'. Both persons are
        // calculated; person 901 has taxdirectcalstatus '2' and person 902 has '0'.
        seed("{'store':{'hsas_calrule':[{'id':3000000202,'iscurrentversion':'0','opentaxcal':'2','istrdtaxcal':true,"
                + "'trdtaxcalmethod':'2','calruleitementry':[{'seq':1,'salaryitem':3000000821}]}],"
                + "'hsas_calpayrolltask':[{'id':3000000701,'number':'CT01','calrulev':3000000202,'taxstartdate':'2024-05-01'}],"
                + "'hsas_calperson':[{'id':3000000901,'caltask':3000000701,'employee':3000000501,'taxunit':3000000401,"
                + "'taxdirectcalstatus':'2','calstatus':'11'},{'id':3000000902,'caltask':3000000701,'employee':3000000502,"
                + "'taxunit':3000000401,'taxdirectcalstatus':'0','calstatus':'11'}]}}");

        long recordId = new CalRollBackService(3000000701L, Arrays.asList(3000000901L, 3000000902L)).calRollBack("1", null);
        // Part of the rollback runs on other threads, so the checks wait until they are idle.
        Threads.awaitIdle();

        List<List<Object>> calls = ((HSCSService) Remote.service("hscs", "IHSCSService")).getCalls();
        // Only person 902 reaches cancelCal, and rows now exist in the tax API task table.
        assertTrue(calls.contains(Arrays.asList("cancelCal", 3000000701L, recordId, Arrays.asList(3000000902L), "1")));
        assertTrue(new SWCDataServiceHelper("hsas_taxcalapitask").count(null) > 0);
    }

    @Test
    void theSynchronousRollBackAnswersPerPerson() {
        seedTask();

        List<Map<String, Object>> response = new CalRollBackService(TASK, Arrays.asList(P1, P2)).syncCalRollBack("1", null, null);

        assertEquals(2, response.size());
        Map<String, Object> refused = response.get(0);
        // P2 is refused with success false and a message and is listed first; P1 comes second.
        assertEquals(P2, refused.get("calPersonId"));
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("核算名单正在处理中/未计算/已审核，无法计算回滚。", refused.get("message"));
        assertEquals(P1, response.get(1).get("calPersonId"));
        // The synchronous path calls syncCancelCal.
        assertEquals("syncCancelCal", lastCall().get(0));
    }
}
