/*
 * Runs the calculation-person background task through the task runner and checks its effects on
 * the store, on its background task row and on the app cache. The setup seeds four persons and a
 * batch size of two, and holds the task's delete mutex. Against this, the tests check that the
 * task deletes persons in batches, reports its counts in custom data, frees the mutex, and stops
 * when cancelled.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.BackgroundTasks;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalPersonOPAsyncTaskTest extends StandInTest {

    private static final long TASK = 3000001001L;

    /** Three persons of the task and one of another, in batches of two; the task's delete mutex is held. */
    @BeforeEach
    void seedPersons() {
        seed("{'store':{'hsas_calperson':[{'id':3000002001,'caltask':3000001001},{'id':3000002002,'caltask':3000001001},"
                + "{'id':3000002003,'caltask':3000001001},{'id':3000002004,'caltask':3000001002}],"
                + "'bos_customparam':[{'id':3000009001,'number':'SWC_HSAS_CALPERSONOP_BATCH_SIZE','value':'2'}]}}");
        // The mutex is taken the way the delete operation takes it before starting the task; the
        // first test checks that no mutex row is left afterwards.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(TASK), "delcalperson");
    }

    /**
     * Parameters for deleting the persons of TASK; with no person list, the first test expects
     * every person of the task to be deleted.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("calTaskId", TASK);
        params.put("opEnum", "OP_DELCALPERSON");
        return params;
    }

    /**
     * Counts every calculation person, of any task, up to 100 rows.
     */
    private static int persons() {
        return Store.get().load("hsas_calperson", null, new QFilter[0], null, 0, 100).length;
    }

    private static DynamicObject bgTask(String id) {
        return Store.get().findById("hbp_bgtask", id);
    }

    @Test
    void deletesEveryPersonOfTheTaskInBatchesReportsAndReleasesTheTask() {
        // run returns the background task id, which is used to read back the task's status and
        // custom data.
        String id = BackgroundTasks.run(CalPersonOPAsyncTask.class.getName(), params());

        // Only the person of the other task remains.
        assertEquals(1, persons());
        assertNotNull(Store.get().findById("hsas_calperson", 3000002004L));
        DynamicObject task = bgTask(id);
        assertEquals("success", task.getString("status"));
        assertEquals(100, task.getInt("progress"));
        Map<String, Object> data = JSON.parseObject(task.getString("customdata"));
        // Three persons in batches of two make two batches, and all three are counted as
        // successes.
        assertEquals(3, data.get("total"));
        assertEquals(3, data.get("success"));
        assertEquals(0, data.get("fail"));
        assertEquals(0, Store.get().load("hsbp_caltaskmutex", null, new QFilter[0], null, 0, 10).length);
    }

    @Test
    void personIdsInTheAppCacheComeBeforeThoseOfTheParamsAndTheKeyIsRemoved() {
        // The cache holds one id as eight big-endian bytes, the byte order ByteBuffer uses by
        // default.
        SWCAppCache.get("hsas_calpersonop").put("ids-1", ByteBuffer.allocate(8).putLong(3000002001L).array());
        Map<String, Object> params = params();
        params.put("calPersonIdsCacheKey", "ids-1");
        params.put("calPersonIds", Collections.singletonList(3000002002L));

        BackgroundTasks.run(CalPersonOPAsyncTask.class.getName(), params);

        assertNull(Store.get().findById("hsas_calperson", 3000002001L));
        // Person 3000002002 from the params is not deleted, so when a cache key is given, the
        // cached ids are the ones used.
        assertEquals(3, persons());
        // The cache entry is gone after the run, so the task removes the key once it has read it.
        assertNull(SWCAppCache.get("hsas_calpersonop").get("ids-1", byte[].class));
    }

    @Test
    void aCancelledTaskStopsBeforeTheNextBatchAndEndsAsFailed() {
        Map<String, Object> cancelled = new HashMap<>();
        cancelled.put("cancelled", true);
        // The background task is created before the run, with custom data already marking it
        // cancelled.
        String id = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("op", "op", true, null, cancelled);

        // Running under that id makes the task see the cancel flag before its first batch.
        BackgroundTasks.run(id, CalPersonOPAsyncTask.class.getName(), params());

        // No person is deleted, and the task ends failed with a finish count of 0.
        assertEquals(4, persons());
        assertEquals("fail", bgTask(id).getString("status"));
        assertEquals(0, JSON.parseObject(bgTask(id).getString("customdata")).get("finish"));
    }
}
