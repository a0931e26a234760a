/*
 * Runs CalHelper.handExceptionData on a seeded running calc record and checks what a failed batch
 * leaves behind. seedRun stores the task, a record with a given total and zero counts, one running
 * calc request, and two persons in calstatus 2. Each test passes the persons, the record id, their
 * earlier statuses, a failure message and the task id. It also passes the app cache named SWC_CAL_
 * plus the record id. Whether the record and request close depends on whether the failures reach
 * the record's total.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;

/** Undoing a failed calculation batch: statuses back, failure details, the record counted and closed. */
class CalExceptionUndoTest extends StandInTest {

    private static final long TASK = 3000001001L;
    private static final long RECORD = 3000004001L;
    private static final long P1 = 3000002001L;
    private static final long P2 = 3000002002L;

    /** A running record of the given total with two calculating persons (before: not calculated, calculated). */
    private static void seedRun(int total) {
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'number':'T001'}],"
                + "'hsas_calrecord':[{'id':3000004001,'caltask':3000001001,'totalcount':" + total + ","
                + "'sucesscount':0,'failcount':0,'calstatus':'1','optype':'1'}],"
                + "'hsas_calrequest':[{'id':3000004101,'calrecord':3000004001,'runstatus':'1','count':" + total + "}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'salaryfile':3000003001,'calstatus':'2'},"
                + "{'id':3000002002,'caltask':3000001001,'salaryfile':3000003002,'calstatus':'2'}]}}");
    }

    /**
     * Keys are person ids as strings, the form in which the earlier statuses are handed to
     * handExceptionData.
     */
    private static Map<String, String> oldStatus() {
        Map<String, String> old = new HashMap<>();
        old.put(String.valueOf(P1), "1");
        old.put(String.valueOf(P2), "11");
        return old;
    }

    private static DynamicObject row(String entity, long id) {
        return new SWCDataServiceHelper(entity).queryOne(id);
    }

    @Test
    void aFailedBatchPutsItsPersonsBackAndClosesTheRecord() {
        seedRun(2);
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL_" + RECORD);
        // The batch id list and old status map put in the cache are entries the undo removes once
        // the record closes.
        appCache.put("calBatchIdList", new ArrayList<>(Arrays.asList("1")));
        appCache.put("oldCalStatusMap", oldStatus());
        StringBuilder longMsg = new StringBuilder();
        // 95 copies of the 11-character text make 1045 characters, more than a detail row keeps.
        for (int i = 0; i < 95; i++) {
            longMsg.append("engine down");
        }

        // The two person ids are the failed batch, and oldStatus() supplies the statuses to put
        // back.
        CalHelper.handExceptionData(appCache, Arrays.asList(P1, P2), RECORD, oldStatus(), longMsg.toString(), TASK);

        // Each person returns to its earlier status, replacing the 2 seeded as current.
        assertEquals("1", row("hsas_calperson", P1).getString("calstatus"));
        assertEquals("11", row("hsas_calperson", P2).getString("calstatus"));
        DynamicObject record = row("hsas_calrecord", RECORD);
        // Both failures are counted, and with failcount equal to totalcount 2 the record moves to
        // calstatus 2.
        assertEquals(2, record.getInt("failcount"));
        assertEquals("2", record.getString("calstatus"));
        DynamicObjectCollection details = new SWCDataServiceHelper("hsas_caldetail").queryOriginalCollection(
                "calpersonid,salaryfile.id,failmsg,batch", new QFilter[] {new QFilter("record", "=", RECORD)});
        // There is one detail row per person; the message is cut to 900 characters, the salary
        // file comes from the calc person and batch is left at 0.
        assertEquals(2, details.size());
        assertEquals(900, details.get(0).getString("failmsg").length());
        assertEquals(3000003001L, details.get(0).getLong("salaryfile.id"));
        assertEquals(0L, details.get(0).getLong("batch"));
        // Closing the record also finishes its request and removes both cache entries.
        assertEquals(CalRequestStatusEnum.FINISHED.getCode(), row("hsas_calrequest", 3000004101L).getString("runstatus"));
        assertNull(appCache.get("calBatchIdList", List.class));
        assertNull(appCache.get("oldCalStatusMap", Map.class));
    }

    @Test
    void theRecordStaysRunningWhileOtherPersonsAreStillBeingCalculated() {
        // A total of 3 leaves one person uncounted after two failures, so the record keeps
        // calstatus 1 and its request stays running.
        seedRun(3);

        CalHelper.handExceptionData(SWCAppCache.get("SWC_CAL_" + RECORD), Arrays.asList(P1, P2), RECORD, oldStatus(),
                "engine down", TASK);

        DynamicObject record = row("hsas_calrecord", RECORD);
        assertEquals(2, record.getInt("failcount"));
        assertEquals("1", record.getString("calstatus"));
        assertEquals("1", row("hsas_calrequest", 3000004101L).getString("runstatus"));
    }
}
