/*
 * Runs DeleteCalPersonTask.execute over three payroll persons seeded into the in-memory store and
 * checks its whole effect. It checks the returned error texts, which records are removed or kept,
 * the task's person count and the delete progress held in the app cache. P1 and P2 reach the same
 * tax unit for the same kind of tax record, so they differ only in that record's send status. The
 * test shows that a sent record blocks deletion while an unsent one is removed along with its
 * person. Store and cache are read only after execute returns, so the checks rely on the task
 * finishing its work within that call.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class DeleteCalPersonTaskTest extends StandInTest {

    /**
     * Id of the payroll task that the seeded persons, tax records and salary marks point to; it
     * also yields the key of the progress entry read below.
     */
    private static final long TASK = 3000001001L;

    /**
     * P1 is uncalculated with an unsent tax record and cover data; P2 is uncalculated but its tax
     * record (same employee and tax unit) is sent; P3 is already calculated.
     */
    @Test
    void deletesUncalculatedPersonsWithTheirDataAndReportsTheOthers() {
        // P1 and P2 both refer to the same hsbs_employeetaxcnsndet row, whose tax unit equals the
        // one on both tax records. Only P1 owns the cover data and the salary mark.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001,'taxstartdate':'2026-05-01'}],"
                + "'hsbs_employeetaxcnsndet':[{'id':3000004001,'taxunit':3000005001}],"
                + "'hsas_calperson':["
                + "{'id':3000002001,'caltask':3000001001,'calstatus':'1','filenumber':'F1','employee':3000003001,'employeetaxcnsndet':3000004001},"
                + "{'id':3000002002,'caltask':3000001001,'calstatus':'1','filenumber':'F2','employee':3000003002,'employeetaxcnsndet':3000004001},"
                + "{'id':3000002003,'caltask':3000001001,'calstatus':'5','filenumber':'F3','employee':3000003003}],"
                + "'hsas_taxpersonrecord':["
                + "{'id':3000006001,'caltask':3000001001,'employee':3000003001,'taxunit':3000005001,'belongperiod':'2026-05','sendstatus':'unsend'},"
                + "{'id':3000006002,'caltask':3000001001,'employee':3000003002,'taxunit':3000005001,'belongperiod':'2026-05','sendstatus':'sended'}],"
                + "'hsas_calresultcoverdata':[{'id':3000007001,'calperson':3000002001}],"
                + "'hsas_coverdata':[{'id':3000007002,'calperson':3000002001}],"
                + "'hsas_salarydtmark':[{'id':3000008001,'caltaskid':3000001001,'calpersonid':3000002001}]}}");
        // Copied into an ArrayList so the task gets a resizable list rather than the fixed-size
        // view that Arrays.asList returns.
        List<Long> ids = new ArrayList<>(Arrays.asList(3000002001L, 3000002002L, 3000002003L));

        // The third argument is passed through as is. The result holds one message per person that
        // was not deleted.
        List<String> errors = new DeleteCalPersonTask().execute(ids, TASK, "/UHMBBGZQ65X");

        assertEquals(2, errors.size());
        // Errors are ordered by failure kind, not by input order: F3's status failure comes before
        // F2's send-status failure, although F2 precedes F3 in ids. Each message starts with the
        // person's file number and a full-width colon.
        assertEquals("F3：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", errors.get(0));
        assertEquals("F2：删除失败，个税人员信息已报送。", errors.get(1));
        Store store = Store.get();
        // Only P1 is removed, and its unsent tax record, both cover-data rows and the salary mark
        // go with it.
        assertNull(store.findById("hsas_calperson", 3000002001L));
        assertNotNull(store.findById("hsas_calperson", 3000002002L));
        assertNotNull(store.findById("hsas_calperson", 3000002003L));
        assertNull(store.findById("hsas_taxpersonrecord", 3000006001L));
        assertNotNull(store.findById("hsas_taxpersonrecord", 3000006002L));
        assertNull(store.findById("hsas_calresultcoverdata", 3000007001L));
        assertNull(store.findById("hsas_coverdata", 3000007002L));
        assertNull(store.findById("hsas_salarydtmark", 3000008001L));
        // calpersoncount was not seeded and ends at 2, that is 3 seeded persons minus the 1
        // deleted.
        assertEquals(2, store.findById("hsas_calpayrolltask", TASK).getInt("calpersoncount"));
        CalPersonOPProgressInfo progress = SWCAppCache.get("hsas")
                .get(CalPersonHelper.getDelPersonProgresKey(TASK), CalPersonOPProgressInfo.class);
        // Progress counts all three ids: 1 success plus 2 failures equals the total of 3.
        assertEquals(3, progress.getTotal());
        assertEquals(1, progress.getSuccess());
        assertEquals(2, progress.getFail());
    }
}
