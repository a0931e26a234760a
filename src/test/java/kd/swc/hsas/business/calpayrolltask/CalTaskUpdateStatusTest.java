/*
 * Checks that CalPayrollTaskHelper.UpdateCalPayRollTaskStatusEventUal recomputes each task's
 * status from its persons through a hsas.CalTaskUpdateStatusService run recorded in kdtx_record.
 * The seeded tasks and persons cover mixed, uniform and unchanged cases; status() reads each
 * task's row back after the call.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

/** Task statuses refreshed from their persons by the eventual-consistency service, after the distributed transaction commits. */
class CalTaskUpdateStatusTest extends StandInTest {

    @BeforeEach
    void seedTasks() {
        // Task 3000001001 has persons in '11' and '1', task 3000001002 only in '11', and task
        // 3000001003 only in '1' while its own status is '6'.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'taskstatus':'1'},{'id':3000001002,'taskstatus':'2'},"
                + "{'id':3000001003,'taskstatus':'6'}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'calstatus':'11'},"
                + "{'id':3000002002,'caltask':3000001001,'calstatus':'1'},"
                + "{'id':3000002003,'caltask':3000001002,'calstatus':'11'},"
                + "{'id':3000002004,'caltask':3000001003,'calstatus':'1'}]}}");
    }

    @Test
    void statusesFollowThePersonsOfEachTask() {
        // An empty id list starts no run, so no kdtx_record row is written.
        CalPayrollTaskHelper.UpdateCalPayRollTaskStatusEventUal(new ArrayList<>());
        assertTrue(Store.get().all("kdtx_record").isEmpty());

        CalPayrollTaskHelper.UpdateCalPayRollTaskStatusEventUal(Arrays.asList(3000001001L, 3000001002L, 3000001003L));

        // Mixed persons give '2', all persons in '11' give '3', and the task in '6' keeps that
        // status even though its person is in '1'.
        assertEquals("2", status(3000001001L));
        assertEquals("3", status(3000001002L));
        assertEquals("6", status(3000001003L));
        DynamicObject run = Store.get().all("kdtx_record").get(0);
        assertEquals("hsas.CalTaskUpdateStatusService", run.getString("service"));
        assertEquals("success", run.getString("status"));
    }

    @Test
    void aFailingTaskUndoesTheWholeUpdateAndIsNotRetried() {
        // The second id has no task row. Its failure also undoes the first task's update, which
        // keeps '1', and the run is recorded as fail after a single attempt.
        List<Long> ids = Arrays.asList(3000001001L, 3000009999L);

        CalPayrollTaskHelper.UpdateCalPayRollTaskStatusEventUal(ids);

        assertEquals("1", status(3000001001L));
        DynamicObject run = Store.get().all("kdtx_record").get(0);
        assertEquals("fail", run.getString("status"));
        assertEquals(1, run.getInt("times"));
    }

    private static String status(long taskId) {
        return Store.get().findById("hsas_calpayrolltask", taskId).getString("taskstatus");
    }
}
