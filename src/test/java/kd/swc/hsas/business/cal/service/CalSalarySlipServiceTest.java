/*
 * Runs CalSalarySlipService's slip release and slip recovery against seeded task and person rows,
 * then reads back records, batches, slips, person release states and task mutex rows to check the
 * result. seedTask builds the shared setup: one task with tasktype '2', two mutex rows tied to
 * that task for the create and recover operations, and the given persons. The static helpers
 * status, slips, mutexes and view read or build that same data. Each test seeds its own data
 * before calling the service, and several tests assert that only one of the two seeded mutex rows
 * is left afterwards.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

public class CalSalarySlipServiceTest extends StandInTest {

    /**
     * Task id used by seedTask, by the mutex rows' dataid and by the DTOs built in the tests; the
     * two-task test seeds its second task under a different id.
     */
    public static final long TASK = 3000001001L;
    /**
     * Calculation state code that the tests give to persons expected to be released; persons
     * seeded with the audit code instead are left unreleased in the first test.
     */
    public static final String APPROVED = CalStateEnum.APPROVALED.getCode();

    /** A task of type "2" (slips released once approved) and its persons: id, calstatus, salarystatus, calmainid. */
    public static void seedTask(Object[]... persons) {
        // The rows are joined into a JSON array by hand: a comma goes before every row except the
        // first, so one person gives a single object and no persons give an empty array.
        StringBuilder rows = new StringBuilder();
        for (Object[] p : persons) {
            // Each person array is read as id, calstatus, salarystatus and an optional calmainid,
            // and a three-element array gets calmainid 0. For example, {3000002001L, APPROVED,
            // code} becomes {'id':3000002001,'caltask':3000001001,'calstatus':'<approved
            // code>','salarystatus':'<code>','calmainid':0}.
            rows.append(rows.length() == 0 ? "" : ",").append("{'id':").append(p[0]).append(",'caltask':").append(TASK)
                    .append(",'calstatus':'").append(p[1]).append("','salarystatus':'").append(p[2])
                    .append("','calmainid':").append(p.length > 3 ? p[3] : 0).append('}');
        }
        // Both mutex rows refer to the task through dataid, given as a string. A test that ends
        // with mutexes() equal to 1 started from exactly these two rows, so the call under test
        // removed one of them.
        seed("{'store':{'hsas_calpayrolltask':[{'id':" + TASK + ",'tasktype':'2'}],"
                + "'hsbp_caltaskmutex':[{'id':3000009001,'entity':'hsas_calpayrolltask','dataid':'" + TASK
                + "','operationkey':'createsalaryslip'},{'id':3000009002,'entity':'hsas_calpayrolltask','dataid':'"
                + TASK + "','operationkey':'recoversalaryslip'}],"
                + "'hsas_calperson':[" + rows + "]}}");
    }

    public static String status(long personId) {
        return Store.get().findById("hsas_calperson", personId).getString("salarystatus");
    }

    public static Map<Long, String> slips() {
        // A TreeMap keeps the slips in ascending person-id order, which makes the toString
        // compared in the first test predictable. Each value is the status and the caption joined
        // by a space, such as '<released code> May'.
        Map<Long, String> slips = new TreeMap<>();
        for (DynamicObject slip : new SWCDataServiceHelper("hscs_salaryslip").query("calperson,caption,status", new QFilter[0])) {
            slips.put(slip.getLong("calperson"), slip.getString("status") + " " + slip.getString("caption"));
        }
        return slips;
    }

    public static int mutexes() {
        // Counts every mutex row with no filter, so the number only means something relative to
        // the two rows seedTask created.
        return new SWCDataServiceHelper("hsbp_caltaskmutex").query("id", new QFilter[0]).length;
    }

    public static CalSalarySlipViewDTO view(String caption) {
        // Builds a slip view with fixed ids, the given caption, an empty string, the current time
        // and no entries. Only the caption is checked later, as the suffix of each slip value.
        return new CalSalarySlipViewDTO(3000008001L, 3000008002L, caption, "", new Date(), Collections.emptyList());
    }

    @Test
    void sendSalarySlipPublishesEligiblePersonsFirstAndRepeat() throws Exception {
        String released = ReleaseStateEnum.RELEASED.getCode();
        // Three cases: approved and unreleased, approved and previously recovered, and audit
        // state. Only the first two are expected to end up released.
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()},
                new Object[] {3000002002L, APPROVED, ReleaseStateEnum.RECOVERED.getCode()},
                new Object[] {3000002003L, CalStateEnum.AUDIT.getCode(), ReleaseStateEnum.UNRELEASE.getCode()});
        // The ineligible audit-state person is deliberately included in the requested list, and
        // both Boolean flags are false.
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(view("May"), Collections.singletonList(TASK),
                Arrays.asList(3000002001L, 3000002002L, 3000002003L), Boolean.FALSE, Boolean.FALSE);

        new CalSalarySlipService().sendSalarySlip(dto, "/UHMBBGZQ65X");

        // The service writes the new record's id back into the DTO, so a non-null id shows that a
        // record was created.
        assertNotNull(dto.getRecordId());
        // The record counts 2 persons, the released ones, not the 3 that were requested.
        assertEquals(2, Store.get().findById("hsas_calsalarysliprecord", dto.getRecordId()).getInt("totalcount"));
        // Batches are keyed by operation type. '{1=1, 3=1}' means two batches of one person each,
        // with types 1 and 3, rather than a single batch of two.
        Map<String, Integer> batches = new TreeMap<>();
        for (DynamicObject batch : new SWCDataServiceHelper("hsas_calsalaryslipbatch").query("operationtype,totalcount", new QFilter[0])) {
            batches.put(batch.getString("operationtype"), batch.getInt("totalcount"));
        }
        assertEquals("{1=1, 3=1}", batches.toString());
        assertEquals(released, status(3000002001L));
        assertEquals(released, status(3000002002L));
        // The audit-state person keeps its unreleased code and gets no slip, as the slip map below
        // shows.
        assertEquals(ReleaseStateEnum.UNRELEASE.getCode(), status(3000002003L));
        assertEquals("{3000002001=" + released + " May, 3000002002=" + released + " May}", slips().toString());
        assertEquals(1, mutexes());
    }

    @Test
    void sendSalarySlipOverTwoTasksWithChosenPersonsKeepsEachUnderItsTask() throws Exception {
        // The second task and its person are seeded directly, without mutex rows, so each chosen
        // person belongs to a different task.
        seedTask(new Object[] {3000002001L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001002,'tasktype':'2'}],'hsas_calperson':[{'id':3000002002,"
                + "'caltask':3000001002,'calstatus':'" + APPROVED + "','salarystatus':'" + ReleaseStateEnum.UNRELEASE.getCode() + "'}]}}");
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(view("May"), Arrays.asList(TASK, 3000001002L),
                Arrays.asList(3000002001L, 3000002002L), Boolean.FALSE, Boolean.FALSE);

        new CalSalarySlipService().sendSalarySlip(dto, "/UHMBBGZQ65X");

        // Two batches, one per task, rather than one batch holding both persons.
        assertEquals(2, new SWCDataServiceHelper("hsas_calsalaryslipbatch").query("id", new QFilter[0]).length);
        assertEquals(2, slips().size());
    }

    @Test
    void sendSalarySlipForATaskWithoutReleaseSettingPublishesNothing() throws Exception {
        // Task type '1' instead of the '2' that seedTask uses, while the person is approved and
        // unreleased; no record id comes back.
        seed("{'store':{'hsas_calpayrolltask':[{'id':" + TASK + ",'tasktype':'1'}],'hsas_calperson':[{'id':3000002001,"
                + "'caltask':" + TASK + ",'calstatus':'" + APPROVED + "','salarystatus':'" + ReleaseStateEnum.UNRELEASE.getCode() + "'}]}}");
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(view("May"), Collections.singletonList(TASK),
                Collections.singletonList(3000002001L), Boolean.FALSE, Boolean.FALSE);

        new CalSalarySlipService().sendSalarySlip(dto, "/UHMBBGZQ65X");

        assertNull(dto.getRecordId());
    }

    @Test
    void sendSalarySlipWithNothingEligibleOnlyReleasesTheTaskLock() throws Exception {
        seedTask(new Object[] {3000002003L, CalStateEnum.AUDIT.getCode(), ReleaseStateEnum.UNRELEASE.getCode()});
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(view("May"), Collections.singletonList(TASK),
                Collections.singletonList(3000002003L), Boolean.FALSE, Boolean.FALSE);

        new CalSalarySlipService().sendSalarySlip(dto, "/UHMBBGZQ65X");

        // Neither a record id nor a record row is produced; the only effect checked is the mutex
        // count going from two to one.
        assertNull(dto.getRecordId());
        assertEquals(0, new SWCDataServiceHelper("hsas_calsalarysliprecord").query("id", new QFilter[0]).length);
        assertEquals(1, mutexes());
    }

    @Test
    void recoverSalarySlipWithNothingReleasedReturnsNull() throws Exception {
        // The person is approved but was never released, so recoverSalarySlip has nothing to
        // recover and returns null, yet one mutex row is still removed.
        seedTask(new Object[] {3000002003L, APPROVED, ReleaseStateEnum.UNRELEASE.getCode()});

        assertNull(new CalSalarySlipService().recoverSalarySlip(Collections.singletonList(TASK),
                Collections.singletonList(3000002003L), "/UHMBBGZQ65X", Boolean.FALSE));
        assertEquals(1, mutexes());
    }
}
