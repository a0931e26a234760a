/*
 * Checks the per-person answers of the synchronous salary-slip release, repeat-release and
 * recovery calls on SynSalarySlipService. Task seeding, the view carrying a slip caption, and the
 * slip and status readers come from CalSalarySlipServiceTest. The release and repeat-release tests
 * also add the salaryslip_encrypt parameter with seedEncryptLevel. Each answer is a map with
 * success, message and a data list with one entry per person, which results() flattens into one
 * comparable string; the last test shows refused calls carry only a message and leave slips
 * untouched.
 */
package kd.swc.hsas.business.cal.service;

import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.APPROVED;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.TASK;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.seedTask;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.slips;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.status;
import static kd.swc.hsas.business.cal.service.CalSalarySlipServiceTest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

class SynSalarySlipServiceTest extends StandInTest {

    /**
     * Both persons are passed to every call, so the data list reports a result even for the person
     * whose state makes it fail.
     */
    private static final List<Long> PERSONS = Arrays.asList(3000002001L, 3000002002L);

    private static void seedEncryptLevel() {
        seed("{'store':{'hsbs_salaryparam':[{'id':3000007001,'number':'salaryslip_encrypt','encryptlevel':'2'}]}}");
    }

    /** Per person of data: success, then failMessage when it failed. */
    @SuppressWarnings("unchecked")
    private static String results(Map<String, Object> response) {
        // Each entry becomes id=success, and " failed" is appended only when failMessage is
        // present, so the failure text itself never enters the comparison; for example
        // "3000002002=false failed;".
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> entry : (List<Map<String, Object>>) response.get("data")) {
            text.append(entry.get("calPersonId")).append('=').append(entry.get("success"))
                    .append(entry.get("failMessage") == null ? "" : " failed").append(';');
        }
        return text.toString();
    }

    @Test
    void releaseSalarySlipForSyncAnswersPerPerson() throws Exception {
        // The first person is approved and unreleased and the second is still in AUDIT state, so
        // only the first is expected to be released.
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()},
                new Object[] {3000002002L, CalStateEnum.AUDIT.getCode(), ReleaseStateEnum.UNRELEASE.getCode()});
        seedEncryptLevel();

        Map<String, Object> response = new SynSalarySlipService().releaseSalarySlipForSync(TASK, PERSONS, view("June"));

        assertEquals(Boolean.TRUE, response.get("success"));
        assertNotNull(response.get("recordId"));
        assertEquals("3000002001=true;3000002002=false failed;", results(response));
        // slips() lists only the first person, now released with the caption "June" taken from
        // view(), so the failed person gets no slip.
        assertEquals("{3000002001=" + ReleaseStateEnum.RELEASED.getCode() + " June}", slips().toString());
    }

    @Test
    void repeatReleaseSalarySlipForSyncTakesOnlyWithdrawnSlips() throws Exception {
        // The never-released first person fails the repeat release, and the second, in RECOVERED
        // state, is released again.
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()},
                new Object[] {3000002002L, APPROVED, ReleaseStateEnum.RECOVERED.getCode()});
        seedEncryptLevel();

        // An empty caption is accepted for a repeat release, while the first release with the same
        // empty caption is refused in the last test.
        Map<String, Object> response = new SynSalarySlipService().repeatReleaseSalarySlipForSync(TASK, PERSONS, view(""));

        assertEquals("3000002001=false failed;3000002002=true;", results(response));
        assertEquals(ReleaseStateEnum.RELEASED.getCode(), status(3000002002L));
    }

    @Test
    void recoverSalarySlipForSyncAnswersPerPerson() throws Exception {
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.RELEASED.getCode()},
                new Object[] {3000002002L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});

        // Recovery takes no view: the released slip is recovered and the unreleased one fails.
        Map<String, Object> response = new SynSalarySlipService().recoverSalarySlipForSync(TASK, PERSONS);

        assertEquals("3000002001=true;3000002002=false failed;", results(response));
        assertEquals(ReleaseStateEnum.RECOVERED.getCode(), status(3000002001L));
    }

    @Test
    void refusedOperationsAnswerWithoutData() throws Exception {
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.RELEASED.getCode()});
        seedEncryptLevel();
        // Adds two more tasks, one marked as a retro task and one whose payroll scene points at a
        // schemeaftercal row; the service answers the latter as not being a payout task.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001002,'isretrotask':true},{'id':3000001003,'payrollscenev':3000004001}],"
                + "'hsas_payrollscene':[{'id':3000004001,'schemeaftercal':3000005001}],'hsas_schemeaftercal':[{'id':3000005001}]}}");
        SynSalarySlipService service = new SynSalarySlipService();

        Map<String, Object> noCaption = service.releaseSalarySlipForSync(TASK, PERSONS, view(""));
        Map<String, Object> retro = service.recoverSalarySlipForSync(3000001002L, PERSONS);
        Map<String, Object> notPayout = service.repeatReleaseSalarySlipForSync(3000001003L, PERSONS, view("June"));

        assertEquals("请填写工资条标题。", noCaption.get("message"));
        assertEquals("该核算任务为回溯任务，不支持进行发放及工资条相关操作。", retro.get("message"));
        assertEquals("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。", notPayout.get("message"));
        // Every refusal sets success to false and leaves data null, and the first person's
        // released slip keeps its state.
        for (Map<String, Object> response : Arrays.asList(noCaption, retro, notPayout)) {
            assertEquals(Boolean.FALSE, response.get("success"));
            assertEquals(null, response.get("data"));
        }
        assertEquals(ReleaseStateEnum.RELEASED.getCode(), status(3000002001L));
    }
}
