/*
 * Checks HSASCalApproveBillHelper against seeded hsas_approvebill, task, person and pay detail
 * rows: building a bill's name, tasks and payroll groups and saving it, deciding group permission
 * per bill, reporting and clearing locks, and collecting the persons and pay details behind bills.
 * Results are read back through SWCDataServiceHelper queries.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/** Approval bills of calc tasks: creating and saving them, group permission, locks, and the persons behind them. */
class HSASCalApproveBillHelperTest extends StandInTest {

    /**
     * One reader for hsas_approvebill, used both to make an empty bill and to read stored bills
     * back.
     */
    private static final SWCDataServiceHelper BILLS = new SWCDataServiceHelper("hsas_approvebill");

    /**
     * A TreeSet makes the comparison ignore order and duplicate rows.
     */
    private static Set<Long> ids(Iterable<DynamicObject> rows, String field) {
        Set<Long> ids = new TreeSet<>();
        rows.forEach(row -> ids.add(row.getLong(field)));
        return ids;
    }

    @Test
    void createsAndSavesABillForTasksWithTheirPayrollGroupsOnce() throws Exception {
        seed("{'store':{'hsas_payrollgrp':[{'id':3000002001},{'id':3000002002}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'payrollgroup':3000002001},"
                + "{'id':3000001002,'payrollgroup':3000002001},{'id':3000001003,'payrollgroup':3000002002}]}}");
        // Three tasks share two payroll groups, yet the returned string has three entries, one per
        // task; the saved bill still ends with the two distinct groups.
        String groups = HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(
                new HashSet<>(Arrays.asList(3000001001L, 3000001002L, 3000001003L)));
        DynamicObject bill = BILLS.generateEmptyDynamicObject();
        // The default name is the prefix, a hyphen, and the date written with year, month and day
        // unit characters.
        bill.set("name", new HSASCalApproveBillHelper().createDefaultBillName("Payroll",
                SWCDateTimeUtils.parseDate("2024-03-05")));
        // Tasks are given as one comma-separated id string.
        HSASCalApproveBillHelper.setCalTasks(bill, "3000001001,3000001002,3000001003");
        HSASCalApproveBillHelper.setPayRollGroups(bill, groups);

        OperationResult result = HSASCalApproveBillHelper.saveData(new DynamicObject[]{bill});

        assertEquals(3, groups.split(",").length);
        assertEquals(1, new HSASCalApproveBillHelper().getSuccessSize(result));
        DynamicObject stored = BILLS.queryOne(result.getSuccessPkIds().get(0));
        assertEquals("Payroll-2024年3月5日", stored.getString("name"));
        assertEquals(new TreeSet<>(Arrays.asList(3000001001L, 3000001002L, 3000001003L)),
                new TreeSet<>(HSASCalApproveBillHelper.getCalTask(stored)));
        // Each multi-value entry holds its group id in fbasedataid_id.
        assertEquals(new TreeSet<>(Arrays.asList(3000002001L, 3000002002L)),
                ids(stored.getDynamicObjectCollection("payrollgroups"), "fbasedataid_id"));
    }

    @Test
    void aBillNeedsPermissionOnEveryOneOfItsPayrollGroups() {
        seed("{'store':{'hsas_payrollgrp':[{'id':3000002001},{'id':3000002002}],"
                + "'hsas_approvebill':[{'id':3000003001,'payrollgroups':[{'fbasedataid':3000002001},{'fbasedataid':3000002002}]},"
                + "{'id':3000003002,'payrollgroups':[{'fbasedataid':3000002001},{'fbasedataid':3000002009}]},"
                + "{'id':3000003003}]}}");

        // Only 3000003001, whose two groups are both seeded, passes; 3000003002 also names the
        // unseeded 3000002009, 3000003003 has no groups, and 3000003009 has no bill row.
        Map<Long, Boolean> perm = HSASCalApproveBillHelper.validateGrpPerm("hsas", "perm1",
                Arrays.asList(3000003001L, 3000003002L, 3000003003L, 3000003009L));

        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(3000003001L, true);
        expected.put(3000003002L, false);
        expected.put(3000003003L, false);
        expected.put(3000003009L, false);
        assertEquals(expected, perm);
        // without a permission set every group passes
        assertTrue(HSASCalApproveBillHelper.validateGrpPerm(null, new ArrayList<>(Arrays.asList(3000002009L))));
    }

    @Test
    void findsLockedBillsAndUnlocksThem() {
        seed("{'store':{'hsas_approvebill':[{'id':3000003001,'billno':'AB-1','lockstatus':'1'},"
                + "{'id':3000003002,'billno':'AB-2','lockstatus':'0'},{'id':3000003003,'billno':'AB-3','lockstatus':'1'}]}}");

        // Only the requested ids are checked, and bill numbers, not ids, come back; AB-3 is locked
        // but not asked for, so it stays locked after the update.
        List<String> locked = HSASCalApproveBillHelper.checkBillLockStatus(Arrays.asList(3000003001L, 3000003002L));
        HSASCalApproveBillHelper.updateBillLockStatus(locked);

        assertEquals(Collections.singletonList("AB-1"), locked);
        assertEquals("0", BILLS.queryOne(3000003001L).getString("lockstatus"));
        assertEquals("1", BILLS.queryOne(3000003003L).getString("lockstatus"));
    }

    @Test
    void collectsThePersonsAndPayDetailsBehindBills() {
        seed("{'store':{'hsas_calperson':[{'id':3000004001,'calstatus':'15','calresultid':3000005001},"
                + "{'id':3000004002,'calstatus':'16'},{'id':3000004003,'calstatus':'15'}],"
                + "'hsas_approvebill':[{'id':3000003001,'billstatus':'E','caltasks':[{'fbasedataid':3000001001}],"
                + "'calentryentity':[{'calpersonid':3000004001,'unauditstatus':'1'},{'calpersonid':3000004002,'unauditstatus':'0'}]},"
                + "{'id':3000003002,'billstatus':'C','caltasks':[{'fbasedataid':3000001001}],"
                + "'calentryentity':[{'calpersonid':3000004003,'unauditstatus':'1'}]},"
                + "{'id':3000003003,'billstatus':'E','caltasks':[{'fbasedataid':3000001002}],"
                + "'calentryentity':[{'calpersonid':3000004003,'unauditstatus':'1'}]}],"
                + "'hsas_paydetail':[{'id':3000006001,'calpersonid':3000004001,'abandonedstatus':false},"
                + "{'id':3000006002,'calpersonid':3000004001,'abandonedstatus':false},"
                + "{'id':3000006003,'calpersonid':3000004002,'abandonedstatus':true}]}}");
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();

        // Persons come from the bill's calentryentity whatever their unauditstatus, and each
        // carries its calresultid.
        DynamicObject[] persons = helper.getNeedUpdateCalPersonList(Collections.singletonList(3000003001L),
                new SWCDataServiceHelper("hsas_calperson"));
        Map<Long, Integer> unAudit = new HashMap<>();
        // For task 3000001001 only the bill in status E counts: its persons 3000004001 and
        // 3000004002 are returned, the status C bill's person is not, and 3000003003 belongs to
        // another task. unAudit is filled as a side result with the persons whose unauditstatus is
        // 1.
        Map<Long, Integer> notPass = helper.getNotPassCalPersonIds(Collections.singletonList(3000001001L), unAudit);
        // Abandoned pay details are left out, so 3000004002, whose only detail is abandoned, has
        // no key in the map rather than an empty set.
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(
                new HashSet<>(Arrays.asList(3000004001L, 3000004002L)));

        assertEquals(new TreeSet<>(Arrays.asList(3000004001L, 3000004002L)), ids(Arrays.asList(persons), "id"));
        assertEquals(3000005001L, Arrays.stream(persons).filter(p -> p.getLong("id") == 3000004001L)
                .findFirst().get().getLong("calresultid"));
        assertEquals(new HashSet<>(Arrays.asList(3000004001L, 3000004002L)), notPass.keySet());
        assertEquals(Collections.singleton(3000004001L), unAudit.keySet());
        assertEquals(Collections.singletonMap(3000004001L, new HashSet<>(Arrays.asList(3000006001L, 3000006002L))),
                payDetails);
    }
}
