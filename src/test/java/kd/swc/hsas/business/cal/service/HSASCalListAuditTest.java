/*
 * Drives HSASCalListService through audit, unaudit and result deletion against seeded calculation
 * persons, pay details, allocation details, file calc time records, retro events and a raw
 * approval table row, then asserts the states left behind. persons loads hsas_calperson rows with
 * FIELDS in ascending id order and passes them to the service, while person and payDetail reload
 * single rows for the assertions. Each test seeds its own store and builds a new service; the last
 * test calls audit, unaudit and audit again on the same person to follow records and retro events
 * across the sequence.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Sql;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class HSASCalListAuditTest extends StandInTest {

    /**
     * The dotted caltask paths load the task's scene, period, type and start date onto each person
     * object, so the audit and unaudit calls receive full objects rather than bare ids.
     */
    private static final String FIELDS = "id,calstatus,onholdstatus,paystatus,calresultid,taxstatus,salaryfile.id,caltask.id,"
            + "caltask.payrollscene.id,caltask.period.id,caltask.tasktype,caltask.startdate";

    private static DynamicObject[] persons(Long... ids) {
        // Ids are filtered with 'in' and sorted by id ascending, so the returned array follows id
        // order whatever order the varargs are given in.
        return new SWCDataServiceHelper("hsas_calperson").query(FIELDS,
                new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))}, "id asc");
    }

    private static DynamicObject person(long id) {
        // Loads only the three state fields that the assertions read.
        return new SWCDataServiceHelper("hsas_calperson").queryOne("calstatus,paystatus,taxstatus", id);
    }

    private static DynamicObject payDetail(long id) {
        return new SWCDataServiceHelper("hsas_paydetail").queryOne("id,onholdstatus,abandonedstatus,abandonedres", id);
    }

    @Test
    void auditSetsTheRecordsAuditedAndTaxConfirmedWhenTaxCalculationIsOn() {
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000002001,'tasktype':'1'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'calstatus':'11','taxstatus':'1'}]}}");

        // Boolean.TRUE is the flag that the test name ties to tax calculation being on, and the
        // last argument is '0'. calstatus moves from '11' to '14' and taxstatus from '1' to '2'.
        new HSASCalListService().doAudit(persons(3000001001L), Boolean.TRUE, "0");

        assertEquals("14", person(3000001001L).getString("calstatus"));
        assertEquals("2", person(3000001001L).getString("taxstatus"));
    }

    @Test
    void unAuditAbandonsOfferedDetailsDeletesPlainOnesAbandonsReleasedHoldsAndResetsRejectedApprovalEntries() {
        // Persons 3000001001 and 3000001002 have calstatus '14' and a blank hold state, while
        // 3000001003 has '16' and hold '1'. Their pay details have bankofferstatus '4', '1' and
        // '1'. The 'tables' part adds a raw t_hsas_approvebillent row whose fcaltableid is person
        // 3000001003, with fauditstatus '0'.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000002001,'tasktype':'1'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'calstatus':'14','paystatus':'1','onholdstatus':' '},"
                + "{'id':3000001002,'caltask':3000002001,'calstatus':'14','paystatus':'1','onholdstatus':' '},"
                + "{'id':3000001003,'caltask':3000002001,'calstatus':'16','paystatus':'1','onholdstatus':'1'}],"
                + "'hsas_paydetail':[{'id':3000005001,'calpersonid':3000001001,'bankofferstatus':'4','onholdstatus':'1','abandonedstatus':false},"
                + "{'id':3000005002,'calpersonid':3000001002,'bankofferstatus':'1','onholdstatus':'1','abandonedstatus':false},"
                + "{'id':3000005003,'calpersonid':3000001003,'bankofferstatus':'1','onholdstatus':'1','abandonedstatus':false}]},"
                + "'tables':{'t_hsas_approvebillent':[{'fentryid':3000006001,'fid':3000006000,'fcaltableid':3000001003,'fauditstatus':'0'}]}}");

        // A null second argument passes no result ids, unlike the allocation test below, which
        // passes them as strings.
        new HSASCalListService().doUnAudit(persons(3000001001L, 3000001002L, 3000001003L), null, Boolean.FALSE);

        DynamicObject offered = payDetail(3000005001L);
        assertTrue(offered.getBoolean("abandonedstatus"));
        assertEquals("报盘结束后反审核", offered.getString("abandonedres"));
        // The detail with bankofferstatus '1' whose person has a blank hold state is deleted
        // outright rather than abandoned.
        assertFalse(new SWCDataServiceHelper("hsas_paydetail").isExists(3000005002L));
        DynamicObject released = payDetail(3000005003L);
        // The third detail, whose person had hold state '1', is both moved to hold state '5' and
        // abandoned.
        assertEquals("5", released.getString("onholdstatus"));
        assertTrue(released.getBoolean("abandonedstatus"));
        // Whether they started at calstatus '14' or '16', all three persons end at calstatus '11'
        // and paystatus '0'.
        for (long id : new long[]{3000001001L, 3000001002L, 3000001003L}) {
            assertEquals("11", person(id).getString("calstatus"));
            assertEquals("0", person(id).getString("paystatus"));
        }
        // The approval entry is a raw table row, so it is read with SQL; the lambda returns null
        // when no row exists, which would fail the comparison. Its fauditstatus goes from '0' to
        // '1'.
        assertEquals("1", Sql.query("select fauditstatus from t_hsas_approvebillent where fentryid = ?",
                new Object[]{3000006001L}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void unAuditDeletesTheAllocationDetailsOfTheRecordsNotReleased() {
        // Each person's calresultid matches the caltableid of one allocation row; the first person
        // has hold state '1', the second a blank one.
        seed("{'store':{'hsas_calperson':[{'id':3000001001,'calresultid':3000007001,'onholdstatus':'1'},"
                + "{'id':3000001002,'calresultid':3000007002,'onholdstatus':' '}],"
                + "'pcs_allotdetail':[{'id':3000008001,'caltableid':3000007001},{'id':3000008002,'caltableid':3000007002}]}}");

        // The result ids are passed as strings equal to the calresultid values, and only the
        // allocation row of the blank-hold person is deleted.
        new HSASCalListService().doUnAudit(persons(3000001001L, 3000001002L), new String[]{"3000007001", "3000007002"}, Boolean.FALSE);

        assertTrue(new SWCDataServiceHelper("pcs_allotdetail").isExists(3000008001L));
        assertFalse(new SWCDataServiceHelper("pcs_allotdetail").isExists(3000008002L));
    }

    @Test
    void recordsWithPayOrHoldStateAreFlaggedBeforeDeletingResults() {
        // Both persons have paystatus '0' and differ only in onholdstatus: blank versus '2'.
        seed("{'store':{'hsas_calperson':[{'id':3000001001,'paystatus':'0','onholdstatus':' '},"
                + "{'id':3000001002,'paystatus':'0','onholdstatus':'2'}]}}");
        HSASCalListService service = new HSASCalListService();

        // The single blank-hold person gives false. Adding the hold '2' person gives true, so one
        // flagged record in the list is enough.
        assertFalse(service.isExsitCalTableForShowDetail(Collections.singletonList(3000001001L)));
        assertTrue(service.isExsitCalTableForShowDetail(Arrays.asList(3000001001L, 3000001002L)));
    }

    @Test
    void deletedResultsAbandonExportedPayDetailsAndDeleteTheRest() {
        seed("{'store':{'hsas_paydetail':[{'id':3000005001,'calpersonid':3000001001,'bankofferstatus':'4','onholdstatus':'1','abandonedstatus':false},"
                + "{'id':3000005002,'calpersonid':3000001002,'bankofferstatus':'1','onholdstatus':'1','abandonedstatus':false}]}}");

        // Pay details are matched by calpersonid against this id set. No person rows are seeded,
        // so the outcome depends only on the detail rows.
        new HSASCalListService().deleteAndAbandonedPayDetailByCalPersonDeleteDetail(
                new HashSet<>(Arrays.asList(3000001001L, 3000001002L)));

        // bankofferstatus '4' ends abandoned and '1' ends deleted, the same split seen in the
        // unaudit test.
        assertTrue(payDetail(3000005001L).getBoolean("abandonedstatus"));
        assertFalse(new SWCDataServiceHelper("hsas_paydetail").isExists(3000005002L));
    }

    @Test
    void onAPeriodTaskAuditRecordsTheFilesCalcTimeAndUnAuditDropsTheRetroEventsTheAuditRaised() {
        // A task of type '0' with scene, period and start date; one person on salary file
        // 3000003001; and two retro events on that file and task, of which only the first is
        // marked createdbyaudit.
        seed("{'store':{'hsas_payrollscene':[{'id':3000009301}],'hsbs_calperiod':[{'id':3000009401}],"
                + "'hsas_salaryfile':[{'id':3000003001}],"
                + "'hsas_calpayrolltask':[{'id':3000002001,'tasktype':'0','payrollscene':3000009301,'period':3000009401,'startdate':'2026-03-01'}],"
                + "'hsas_calperson':[{'id':3000001001,'caltask':3000002001,'salaryfile':3000003001,'calstatus':'11','paystatus':'0','onholdstatus':' '}],"
                + "'hsas_retroevent':[{'id':3000009501,'salaryfile':3000003001,'createdbyaudit':true,'retrodate':'2026-03-01','caltask':3000002001},"
                + "{'id':3000009502,'salaryfile':3000003001,'createdbyaudit':false,'retrodate':'2026-03-01','caltask':3000002001}]}}");
        HSASCalListService service = new HSASCalListService();
        // File calc time records are looked up by salaryfile, the file of the seeded person.
        SWCDataServiceHelper records = new SWCDataServiceHelper("hsas_filecaltimerecord");

        // After an audit with last argument '0', a record for the file exists with auditflag '1'.
        service.doAudit(persons(3000001001L), Boolean.FALSE, "0");
        assertEquals("1", records.queryOne("auditflag", new QFilter[]{new QFilter("salaryfile", "=", 3000003001L)})
                .getString("auditflag"));

        // Unaudit keeps a single record but changes its auditflag to '2', and deletes only the
        // retro event marked createdbyaudit.
        service.doUnAudit(persons(3000001001L), null, Boolean.FALSE);
        assertEquals(1, records.count(new QFilter[0]));
        assertEquals("2", records.queryOne("auditflag", new QFilter[0]).getString("auditflag"));
        SWCDataServiceHelper events = new SWCDataServiceHelper("hsas_retroevent");
        assertFalse(events.isExists(3000009501L));
        assertTrue(events.isExists(3000009502L));

        // A second audit, this time with last argument '1', brings the retro event count from one
        // back to two; which row was added is not checked.
        service.doAudit(persons(3000001001L), Boolean.FALSE, "1");
        assertEquals(2, events.count(new QFilter[0]));
    }
}
