/*
 * Checks DataPreDealTask.call on a batch of temporary rows of an import task. Each row that passes
 * gets datastatus "1", success and failure counts go to the verify record and to an app cache
 * keyed by the record id, and each failure adds a verify detail. Write task type "0" is the common
 * import and "1" the history import. The history import fills a default group and can build a
 * missing calculation payroll task from the non-current versions of the group, scene and list
 * view. A cancel flag in the same cache leaves rows and counts unchanged.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Pre-processing one batch of temporary rows of an import task, with progress on the verify record. */
class DataPreDealTaskTest extends StandInTest {

    /**
     * These ids match the JSON in seedRows: TASK is the import task, RECORD the verify record, and
     * ROW1 and ROW2 the two temporary rows.
     */
    private static final long TASK = 3000001001L;
    private static final long RECORD = 3000001101L;
    private static final long ROW1 = 3000001201L;
    private static final long ROW2 = 3000001202L;

    /**
     * total becomes the verify record's totalcount; the record moves to status "2" only once the
     * processed rows reach it, so 2 closes it after one batch and 5 leaves it open. ROW1 has a
     * file number and employee group, ROW2 has neither, and both point to the same payroll task.
     */
    private static void seedRows(int total) {
        seed("{'store':{'hsas_importtask':[{'id':3000001001,'taskstatus':'0','count':2}],"
                + "'hsas_verifyrecord':[{'id':3000001101,'sucesscount':0,'failcount':0,'totalcount':" + total + ",'status':'1'}],"
                + "'hsas_calpayrolltask':[{'id':3000001301,'name':'May task'}],"
                + "'hbss_empgroup':[{'id':3000001401,'name':'Staff'}],"
                + "'hsas_temporarydata':[{'id':3000001201,'importtask':3000001001,'datastatus':'0','caltask':3000001301,"
                + "'filenumber':'F001','empgroup':3000001401},"
                + "{'id':3000001202,'importtask':3000001001,'datastatus':'0','caltask':3000001301}]}}");
    }

    private static DynamicObject row(long id) {
        return Store.get().findById("hsas_temporarydata", id);
    }

    private static DynamicObject record() {
        return Store.get().findById("hsas_verifyrecord", RECORD);
    }

    /**
     * Builds a task over both seeded rows for the given write type, with the same import task and
     * verify record each time and a null last argument.
     */
    private static DataPreDealTask task(String writeTaskType) {
        return new DataPreDealTask(Arrays.asList(ROW1, ROW2), 3000000001L, RequestContext.get(), TASK, RECORD,
                writeTaskType, null);
    }

    @Test
    void commonBatchMarksRowsDoneAndFinishesTheTask() throws Exception {
        seedRows(2);

        task("0").call();

        assertEquals("1", row(ROW1).getString("datastatus"));
        assertEquals("1", row(ROW2).getString("datastatus"));
        assertEquals(2, record().getInt("sucesscount"));
        assertEquals("2", record().getString("status"));
        assertEquals("1", Store.get().findById("hsas_importtask", TASK).getString("taskstatus"));
        // The success count is kept in the app cache under the record's key too, the same cache
        // that holds the cancel flag.
        assertEquals(2, SWCAppCache.get("datapredeal_cache_" + RECORD).get("successCount", Integer.class));
    }

    @Test
    void historyRowsWithTheirTaskSucceedButTheRecordStaysOpenUntilTheTotalIsReached() throws Exception {
        seedRows(5);

        task("1").call();

        assertEquals("1", row(ROW1).getString("datastatus"));
        // A row with neither group nor file number gets the preset default group.
        assertEquals("默认员工分组", row(ROW2).getString("empgroup.name"));
        assertEquals(2, record().getInt("sucesscount"));
        assertEquals("1", record().getString("status"));
    }

    @Test
    void cancelledBatchChangesNothing() throws Exception {
        seedRows(2);
        // The app cache outlives the test, so the flag is put back.
        SWCAppCache.get("datapredeal_cache_" + RECORD).put("isCancel_" + RECORD, Boolean.TRUE);
        try {
            task("0").call();
        } finally {
            SWCAppCache.get("datapredeal_cache_" + RECORD).put("isCancel_" + RECORD, Boolean.FALSE);
        }

        // The row still at "0" and zero successes show that the cancelled batch changed nothing.
        assertEquals("0", row(ROW1).getString("datastatus"));
        assertEquals(0, record().getInt("sucesscount"));
    }

    @Test
    void historyRowWithoutTaskCreatesTheTaskFromTheVersionsOfThePeriod() throws Exception {
        seedRows(2);
        // Seeds one monthly period type with two periods, and a scene and payroll group that each
        // have a current version and an older version with datastatus "1". It also adds a list
        // view version and two rows without a caltask that name the group, scene, type and the
        // later period.
        seed("{'store':{'bos_org':[{'id':3000000101,'name':'Org A'}],"
                + "'hsbs_calperiodtype':[{'id':3000002001,'name':'Monthly','status':'C','enable':'1'}],"
                + "'hsbs_calperiod':[{'id':3000002101,'name':'2024-05','periodtypeid':3000002001,'status':'C','enable':'1',"
                + "'startdate':'2024-05-01','enddate':'2024-05-31','perioddate':'2024-05-01'},"
                + "{'id':3000002102,'name':'2024-04','periodtypeid':3000002001,'status':'C','enable':'1',"
                + "'startdate':'2024-04-01','enddate':'2024-04-30'}],"
                + "'hsas_payrollscene':[{'id':3000002201,'boid':3000002201,'iscurrentversion':'1','name':'Scene',"
                + "'periodtype':3000002001},"
                + "{'id':3000002202,'boid':3000002201,'iscurrentversion':'0','datastatus':'1','periodtype':3000002001,"
                + "'calrule':3000002401,'callistview':3000002501,'isenableatt':true,'matchattperiod':'1'}],"
                + "'hsas_payrollgrp':[{'id':3000002301,'boid':3000002301,'iscurrentversion':'1','name':'Group',"
                + "'status':'C','enable':'1','payrollsceneentry':[{'payrollscene':3000002201}]},"
                + "{'id':3000002302,'boid':3000002301,'iscurrentversion':'0','datastatus':'1','bsed':'2024-01-01',"
                + "'payrollsceneentry':[{'payrollscene':3000002201,'ishandleproration':true}]}],"
                + "'hsas_callistview':[{'id':3000002502,'boid':3000002501,'iscurrentversion':'0','datastatus':'1',"
                + "'bsed':'2024-01-01'}],"
                + "'hsas_temporarydata':[{'id':3000001203,'importtask':3000001001,'datastatus':'0','filenumber':'F003',"
                + "'payrollgroup':3000002301,'payrollscene':3000002201,'periodtype':3000002001,'period':3000002101},"
                + "{'id':3000001205,'importtask':3000001001,'datastatus':'0','filenumber':'F005','payrollgroup':3000002301,"
                + "'payrollscene':3000002201,'periodtype':3000002001,'period':3000002101}]}}");

        // This run passes the current user id in the position where other calls pass a fixed id.
        new DataPreDealTask(Arrays.asList(3000001203L), RequestContext.get().getCurrUserId(), RequestContext.get(), TASK,
                RECORD, "1", null).call();

        DynamicObject row = row(3000001203L);
        assertEquals("1", row.getString("datastatus"));
        DynamicObject calTask = Store.get().findById("hsas_calpayrolltask", row.getLong("caltask.id"));
        // The name joins the group, scene, period type and period names with hyphens and ends in
        // 1.
        assertEquals("Group-Scene-Monthly-2024-05-1", calTask.getString("name"));
        assertEquals("2", calTask.getString("tasktype"));
        // All three version links point to the non-current rows rather than the current ones.
        // Proration comes from the scene entry of the group version.
        assertEquals(3000002302L, calTask.getLong("payrollgroupv.id"));
        assertEquals(3000002202L, calTask.getLong("payrollscenev.id"));
        assertEquals(3000002502L, calTask.getLong("callistviewv.id"));
        assertEquals("1", calTask.getString("ishandleproration"));
        assertEquals(1L, calTask.getDynamicObjectCollection("tracker").get(0).getLong("fbasedataid.id"));
        // With attendance enabled on the scene version, the attendance start date is the start of
        // the earlier seeded period, not of the row's own period.
        assertEquals("2024-04-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(calTask.getDate("attstartdate")));
        // A later run in several-runs mode finds the task made for a blank calcount.
        new DataPreDealTask(Arrays.asList(3000001205L), 3000000001L, RequestContext.get(), TASK, RECORD, "1", null, true)
                .call();
        // The second row is linked to the existing task rather than to a newly made one.
        assertEquals(calTask.getLong("id"), row(3000001205L).getLong("caltask.id"));
    }

    @Test
    void rowWithUnknownPeriodTypeFailsWithAVerifyDetail() throws Exception {
        seedRows(1);
        // This row has only a name and file number, with no period type, scene or group.
        seed("{'store':{'hsas_temporarydata':[{'id':3000001204,'importtask':3000001001,'datastatus':'0',"
                + "'empname':'Ann','filenumber':'F004'}]}}");

        new DataPreDealTask(Arrays.asList(3000001204L), 3000000001L, RequestContext.get(), TASK, RECORD, "1", null)
                .call();

        // The failure leaves the row at "0" and adds one to failcount. The detail records the
        // failing element and the employee name from the row.
        assertEquals("0", row(3000001204L).getString("datastatus"));
        assertEquals(1, record().getInt("failcount"));
        DynamicObject detail = Store.get().all("hsas_verifydetail").get(0);
        assertEquals("1", detail.getString("failmsg"));
        assertEquals("calperiodtype", detail.getString("errorelement"));
        assertEquals("Ann", detail.getString("name"));
    }
}
