/*
 * Checks how a calculation task plan creates payroll tasks, either run at once from a form or
 * started by the scheduler. A plan version points at a payroll group and a scene. The new task
 * takes the versions of the group, the scene and the scene's rule that are valid in today's period
 * of the scene's period type. It is named from their names plus a count, and each attempt is
 * logged with a result and a message. Other tests show the log when no period holds today, when
 * the rule has no valid version, when the plan is disabled, and when the plan version has ended.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;

class CalTaskNewSheduleTaskTest extends StandInTest {

    /**
     * The plan row's boid points to itself; PLAN_V is its version row, carrying the organization,
     * group and scene.
     */
    private static final long PLAN = 3000006001L;

    private static final long PLAN_V = 3000006002L;

    /**
     * The job parameters name the plan under swcBizObjId.
     */
    private static final Map<String, Object> PARAMS = Collections.<String, Object>singletonMap("swcBizObjId", PLAN);

    /** A plan for group G and scene S (monthly period type), their versions, and today's month P1. */
    @BeforeEach
    void seedPlan() {
        // The period runs from the first to the last day of the current month, so it holds today
        // whenever the tests run.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Fields shared by every version row: not current, data status '1', and an effective range
        // wide enough to include today.
        String v = "'iscurrentversion':'0','datastatus':'1','bsed':'2020-01-01','bsled':'2999-12-31'";
        seed("{'store':{'hsbs_calperiodtype':[{'id':3000002001,'name':'月'}],"
                + "'hsbs_calperiod':[{'id':3000002101,'name':'P1','periodtypeid':3000002001,'startdate':'" + first
                + "','enddate':'" + first.plusMonths(1).minusDays(1) + "','perioddate':'" + first
                + "','status':'C','enable':'1'}],"
                + "'hsas_calrule':[{'id':3000003001,'iscurrentversion':'1'},{'id':3000003002,'boid':3000003001," + v + "}],"
                + "'hsas_payrollscene':[{'id':3000004001,'name':'S','periodtype':3000002001,'iscurrentversion':'1'},"
                + "{'id':3000004002,'boid':3000004001,'calrule':3000003001," + v + "}],"
                + "'hsas_payrollgrp':[{'id':3000005001,'name':'G','iscurrentversion':'1'},"
                + "{'id':3000005002,'boid':3000005001,'country':3000001002," + v + "}],"
                + "'hsas_caltasknewtpl':[{'id':3000006001,'boid':3000006001,'iscurrentversion':'1','enable':'1'},"
                + "{'id':3000006002,'boid':3000006001,'org':3000001001,'payrollgroup':3000005001,"
                + "'payrollscene':3000004001," + v + "}]}}");
    }

    /**
     * Loads up to 100 rows; the tests index the logs in the order they were written.
     */
    private static DynamicObject[] rows(String entity) {
        return Store.get().load(entity, null, new QFilter[0], null, 0, 100);
    }

    /**
     * Changes one field of a stored row and saves it back, so the next run reads the changed
     * value.
     */
    private static void set(String entity, long id, String field, String value) {
        DynamicObject row = Store.get().findById(entity, id);
        row.set(field, value);
        Store.get().save(new DynamicObject[] {row});
    }

    @Test
    void runningAPlanNowCreatesTheTaskOfTodaysPeriodAndLogsIt() {
        // The view collects the notification that the last assertion of this test reads.
        FormView view = new FormView(null, null);

        CalTaskNewTplHelper.manaulExcuteSch(view, PLAN);

        DynamicObject task = rows("hsas_calpayrolltask")[0];
        // The name joins group G, scene S, period type 月 and period P1 with the task count 1.
        assertEquals("G-S-月-P1-1", task.getString("name"));
        assertEquals(1, task.getInt("calcount"));
        // Each reference is the version row valid today: group 3000005002, the country from that
        // group version, scene 3000004002, and rule 3000003002, which is the version of the rule
        // named by the scene version.
        assertEquals(3000005002L, task.getLong("payrollgroupv.id"));
        assertEquals(3000001002L, task.getLong("country.id"));
        assertEquals(3000004002L, task.getLong("payrollscenev.id"));
        assertEquals(3000003002L, task.getLong("calrulev.id"));
        assertEquals(3000002101L, task.getLong("period.id"));
        assertEquals(PLAN_V, task.getLong("tasknewtplhis.id"));
        assertEquals("1", task.getString("taskstatus"));
        assertEquals("1", task.getString("tasktype"));
        DynamicObject log = rows("hsas_caltasknewlog")[0];
        // A run from the form is logged as real time, with result '1' and the created task.
        assertEquals("1", log.getString("result"));
        assertTrue(log.getBoolean("isrealtime"));
        assertEquals(task.getLong("id"), log.getLong("caltask.id"));
        assertEquals("message: 调度作业已执行，请稍后查看核算任务创建日志。", view.getNotifications().get(0));
    }

    @Test
    void aScheduledRunCountsOtherTasksOfThePeriodAndCreatesOnlyOneTaskPerPeriod() {
        // Registers the schedule task under its job number, so run can start it the way the
        // scheduler would.
        seedJob(CalTaskNewSheduleTask.class, "hsas_CalTaskNewSheduleTask_S");
        // An earlier task for the same group, scene and period, not created from the plan, already
        // has a count of 1.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000008001,'payrollgroup':3000005001,'payrollscene':3000004001,"
                + "'period':3000002101,'taskstatus':'3','calcount':1}]}}");

        run(CalTaskNewSheduleTask.class, PARAMS);
        // The second run finds the plan's own task for P1 and creates nothing.
        run(CalTaskNewSheduleTask.class, PARAMS);

        assertEquals(2, rows("hsas_calpayrolltask").length);
        DynamicObject created = Store.get().load("hsas_calpayrolltask", null,
                new QFilter[] {new QFilter("tasknewtpl.id", "=", PLAN)}, null, 0, 1)[0];
        // The count includes the earlier task, so the plan's task is the second one of the period.
        assertEquals(2, created.getInt("calcount"));
        DynamicObject[] logs = rows("hsas_caltasknewlog");
        // Scheduled runs are logged as not real time.
        assertFalse(logs[0].getBoolean("isrealtime"));
        // The second run's log has result '0' and says the plan has already created a task for P1.
        assertEquals("0", logs[1].getString("result"));
        assertEquals("本方案已创建期间“P1”的核算任务。", logs[1].getString("message"));
        // reading the versions' references leaves the stored rows as they were
        assertFalse(Store.get().findById("hsas_payrollscene", 3000004002L).getRawValues().get("calrule") instanceof DynamicObject);
    }

    @Test
    void withoutAPeriodHoldingTodayOrAValidVersionNoTaskIsCreated() {
        set("hsbs_calperiod", 3000002101L, "enable", "0");
        // With today's period disabled, this run finds no period for the type and creates no task.
        new CalTaskNewSheduleTask().executeBiz(RequestContext.get(), PARAMS, PLAN);
        set("hsbs_calperiod", 3000002101L, "enable", "1");
        set("hsas_calrule", 3000003002L, "datastatus", "-2");
        // The period is enabled again, but the rule's only version now has data status -2, so this
        // run finds no valid rule version.
        new CalTaskNewSheduleTask().executeBiz(RequestContext.get(), PARAMS, PLAN);

        assertEquals(0, rows("hsas_calpayrolltask").length);
        DynamicObject[] logs = rows("hsas_caltasknewlog");
        assertEquals("期间类型“月”没有包含今天的期间。", logs[0].getString("message"));
        assertEquals("“hsas_calrule”在期间“P1”内没有有效版本。", logs[1].getString("message"));
        // A failure after the plan version has been found still records that version on the log.
        assertEquals(PLAN_V, logs[1].getLong("tasknewtplhis.id"));
    }

    @Test
    void aDisabledPlanCreatesNothing() {
        set("hsas_caltasknewtpl", PLAN, "enable", "0");

        // A disabled plan is refused with a single log whose message covers a plan that is
        // missing, disabled or not effective today.
        new CalTaskNewSheduleTask().executeBiz(RequestContext.get(), PARAMS, PLAN);

        assertEquals(0, rows("hsas_calpayrolltask").length);
        assertEquals("核算任务调度方案不存在、已禁用或今天未生效。", rows("hsas_caltasknewlog")[0].getString("message"));
    }

    @Test
    void aPlanWhoseVersionEndedBeforeTodayCreatesNothing() {
        set("hsas_caltasknewtpl", PLAN_V, "bsled", LocalDate.now().minusDays(1).toString());

        // The plan version's end date was set to yesterday, so no plan version is valid today.
        new CalTaskNewSheduleTask().executeBiz(RequestContext.get(), PARAMS, PLAN);

        assertEquals(0, rows("hsas_calpayrolltask").length);
    }
}
