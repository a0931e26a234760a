/*
 * Covers static helpers of CalPayrollTaskHelper: opening and filling the calculation person list
 * of a task, task and status lookups, per-prefix serial numbers, operation mutexes and the
 * retro-task check. seedTask() stores one task with its org, currency and payroll group version,
 * so lookups can follow paths such as payrollgroupv.currency.name. The mutex tests rely on state
 * held by the helper: a passing check registers its operation, and later checks on the same task
 * see it. task() builds the minimal CalPayRollTask those checks take.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.form.FormView;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** Calculation task helpers: task info for the person list, serial numbers, operation mutexes, retro check. */
class CalPayrollTaskHelperTest extends StandInTest {

    private static final long TASK = 3000001001L;

    /**
     * The task points at payroll group version 3000000402, whose currency row supplies the name
     * CNY read later; the other referenced ids have no rows and are only expected back as strings.
     */
    private static void seedTask() {
        seed("{'store':{'bos_org':[{'id':3000000101,'name':'Org A'}],"
                + "'bd_currency':[{'id':3000000801,'name':'CNY','amtprecision':2}],"
                + "'hsas_payrollgrp':[{'id':3000000402,'currency':3000000801}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'number':'T001','name':'May','org':3000000101,"
                + "'startdate':'2024-05-01','enddate':'2024-05-31','calcount':2,'calrule':3000000201,'calrulev':3000000202,"
                + "'taskstatus':'1','country':3000000301,'payrollgroup':3000000401,'payrollgroupv':3000000402,"
                + "'tasktype':'1','payrollscenev':3000000501,'period':3000000601,'callistviewv':3000000701,"
                + "'calpersoncount':3}]}}");
    }

    @Test
    void taskInfoOpensTheTasksPersonList() {
        seedTask();
        // The view id p1 becomes the prefix of the list's page id, which is p1, then bill, then
        // the task id.
        FormView view = new FormView("p1", new FormShowParameter(), null);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);

        // openCalPersonListView shows the list on the view; the test takes that shown
        // ListShowParameter and fills it from getTaskInfo through addCalPersonCustomParam.
        CalPayrollTaskHelper.openCalPersonListView(plugin, TASK);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        Map<String, String> info = CalPayrollTaskHelper.getTaskInfo(TASK);
        CalPayrollTaskHelper.addCalPersonCustomParam(TASK, info, list);

        assertEquals("p1bill3000001001", list.getPageId());
        assertEquals("hsas_calperson", list.getBillFormId());
        assertEquals("hsas_calpersonlist", list.getFormId());
        assertEquals(TASK, list.getCustomParam("payrolltaskdataid"));
        assertEquals("T001", info.get("payrolltaskdatanumber"));
        // Ids come back as strings (org, period, scene, country), and the calculation count 2
        // comes back as "2", while isEdit is the Boolean false.
        assertEquals("3000000101", list.getCustomParam("org"));
        assertEquals("Org A", list.getCustomParam("orgName"));
        assertEquals("2", list.getCustomParam("calTimes"));
        assertEquals("3000000601", list.getCustomParam("calPeriodId"));
        assertEquals("3000000501", list.getCustomParam("payRollSceneVId"));
        assertEquals("3000000301", list.getCustomParam("countryId"));
        assertEquals(Boolean.FALSE, list.getCustomParam("isEdit"));
        // An unknown task id gives null, not an empty map.
        assertNull(CalPayrollTaskHelper.getTaskInfo(3000009999L));

        Map<String, Object> status = CalPayrollTaskHelper.getStatusMap(TASK);
        assertEquals("1", status.get("taskstatus"));
        // getStatusMap keeps the stored types, with taskstatus as a string and calpersoncount as
        // the integer 3, and reports the task type under taskType.
        assertEquals(3, status.get("calpersoncount"));
        assertEquals("1", status.get("taskType"));
        assertEquals("CNY", CalPayrollTaskHelper.queryTaskInfoById(TASK).getString("payrollgroupv.currency.name"));
    }

    @Test
    void serialNumbersCountOnPerPrefix() {
        // A prefix with no saved serial starts at 1. After 1 and then 7 are saved, the next index
        // is 8, one past the saved 7, while a different prefix still starts at 1.
        assertEquals(1, CalPayrollTaskHelper.getSerialIndex("T2024"));
        CalPayrollTaskHelper.saveSerialNumber(1, "T2024", "hsas_calpayrolltask");
        CalPayrollTaskHelper.saveSerialNumber(7, "T2024", "hsas_calpayrolltask");

        assertEquals(8, CalPayrollTaskHelper.getSerialIndex("T2024"));
        assertEquals(1, CalPayrollTaskHelper.getSerialIndex("T2025"));
    }

    @Test
    void anOperationHoldingTheTaskRefusesOthers() {
        CalPayRollTask calculation = task();
        CalPayRollTask deletion = task();

        // Nothing holds the task yet, so deleting persons is allowed; the OP_CAL check that
        // follows passes and leaves the task held by the calculation.
        assertNull(CalPayrollTaskHelper.checkCalTaskIsMutex(TASK, CalPersonOperationEnum.OP_DELCALPERSON));
        assertNull(CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calculation, CalPersonOperationEnum.OP_CAL));
        // The delete check now fails in two ways: it returns the general message and also sets a
        // message quoting task number T001 on the CalPayRollTask passed in, while the
        // calculation's own object gets no message.
        String refused = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(deletion, CalPersonOperationEnum.OP_DELCALPERSON);

        assertEquals("当前核算任务正在计算中，无法进行删除核算人员操作。", refused);
        assertEquals("编码为T001的核算任务：正在计算中，无法删除核算人员。", deletion.getCalPayRollTaskValidatorErrorMsg());
        assertNull(calculation.getCalPayRollTaskValidatorErrorMsg());
        // Checking by task id sees the same hold, so both entry points share the registered
        // operation.
        assertEquals(refused, CalPayrollTaskHelper.checkCalTaskIsMutex(TASK, CalPersonOperationEnum.OP_DELCALPERSON));
    }

    @Test
    void inUserTaskModeTheCheckLooksAtTheUsersOwnMutex() {
        // With the mutex type parameter set to userTask, the OP_CAL hold taken here does not block
        // the delete check by task id, which returns null.
        seed("{'store':{'bos_customparam':[{'id':3000000901,'number':'SWC_HSAS_CALTASK_MUTEX_TYPE','value':'userTask'}]}}");
        CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(task(), CalPersonOperationEnum.OP_CAL);

        assertNull(CalPayrollTaskHelper.checkCalTaskIsMutex(TASK, CalPersonOperationEnum.OP_DELCALPERSON));
    }

    @Test
    void aTaskHasRetroWhenARetroTaskNamesItAsSource() {
        // Only the source side counts: the task named as retrotask is not reported as having a
        // retro task.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001},{'id':3000001002}],"
                + "'hsas_retrotaskref':[{'id':3000002001,'srctask':3000001001,'retrotask':3000001002}]}}");

        assertTrue(CalPayrollTaskHelper.checkHasRetro(TASK));
        assertFalse(CalPayrollTaskHelper.checkHasRetro(3000001002L));
    }

    /**
     * Sets only the id and number; the number is what the refusal message stored on the object
     * quotes.
     */
    private static CalPayRollTask task() {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(TASK);
        task.setNumber("T001");
        return task;
    }
}
