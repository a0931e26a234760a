/*
 * Runs PayDetailUpdateTask against raw rows of t_hsas_paydetail and its language table
 * t_hsas_paydetail_l. It checks that the listed old abandon reasons are rewritten in each row
 * while other reasons stay. When the job carries a different schedule number, the task throws
 * KDBizException, and both tables and the schedule status stay as seeded. So the rewrites and the
 * schedule switch-off take effect together or not at all.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Sql;

class PayDetailUpdateTaskTest extends StandInTest {

    /**
     * Row 3 holds a reason outside the rewrite set. The _l rows are keyed by fpkid, point to their
     * base row by fid, and carry a locale.
     */
    private static final String DETAILS = "{'tables':{"
            + "'t_hsas_paydetail':[{'fid':1,'fabandonedres':'账号变更废弃'},{'fid':2,'fabandonedres':'账号变更审批不通过废弃'},"
            + "{'fid':3,'fabandonedres':'报盘结束后反审核'}],"
            + "'t_hsas_paydetail_l':[{'fpkid':11,'fid':1,'flocaleid':'zh_TW','fabandonedres':'賬號變更廢棄'},"
            + "{'fpkid':12,'fid':2,'flocaleid':'en','fabandonedres':'Abandoned by account change unaudit'}]}}";

    /**
     * Reads one row's reason with plain SQL, using fpkid for a table ending in _l and fid
     * otherwise. It returns null when no row matches.
     */
    private static String reason(String table, long id) {
        return Sql.query("select fabandonedres from " + table + " where " + (table.endsWith("_l") ? "fpkid" : "fid") + " = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void rewritesOldReasonsInEveryLanguageAndSwitchesItsScheduleOff() {
        seedJob(PayDetailUpdateTask.class, "hsas_PayDetailUpdateTask_SKDP_S");
        seed(DETAILS);

        run(PayDetailUpdateTask.class, new HashMap<>());

        assertEquals("银行账号变更", reason("t_hsas_paydetail", 1));
        assertEquals("银行账号变更单审批不通过", reason("t_hsas_paydetail", 2));
        assertEquals("报盘结束后反审核", reason("t_hsas_paydetail", 3));
        assertEquals("銀行賬號變更", reason("t_hsas_paydetail_l", 11));
        assertEquals("Bank account change bill unaudited", reason("t_hsas_paydetail_l", 12));
        assertEquals("0", scheduleStatus());
    }

    @Test
    void withoutItsScheduleRecordRollsTheUpdatesBackAndThrows() {
        // A schedule number other than the task's own, so the task finds no schedule record of its
        // own.
        seedJob(PayDetailUpdateTask.class, "another_schedule");
        seed(DETAILS);

        assertThrows(KDBizException.class, () -> run(PayDetailUpdateTask.class, new HashMap<>()));

        assertEquals("账号变更废弃", reason("t_hsas_paydetail", 1));
        assertEquals("Abandoned by account change unaudit", reason("t_hsas_paydetail_l", 12));
        assertEquals("1", scheduleStatus());
    }
}
