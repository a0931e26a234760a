/*
 * Checks how CalHelper moves payroll tasks to the calculation-rule version whose dates cover their
 * period. matchCalRuleVersionIdMap reads each task's period and current version from its operation
 * params. It returns only the tasks whose version should change and fills an optional map of item
 * counts. updateCalRuleVersion then writes that map to the stored tasks, so it runs after
 * matching. The last test covers the system parameter that switches the check on.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/** Calculation-rule versions changing under tasks: the check switch, matching and moving tasks. */
class CalHelperRuleVersionTest extends StandInTest {

    private static final long V1 = 3000000202L;
    private static final long V2 = 3000000203L;
    private static final long T1 = 3000001001L;
    private static final long T2 = 3000001002L;

    /** Rule 3000000201 with version V1 (to 2024-05-31, two items) and V2 (from 2024-06-01, three); T1 and T2 on V1. */
    private static void seedRule() {
        seed("{'store':{'hsas_calrule':[{'id':3000000201,'boid':3000000201,'iscurrentversion':'1','datastatus':'1'},"
                + "{'id':3000000202,'boid':3000000201,'iscurrentversion':'0','datastatus':'1','bsed':'2024-01-01',"
                + "'bsled':'2024-05-31','calruleitementry':[{'seq':1},{'seq':2}]},"
                + "{'id':3000000203,'boid':3000000201,'iscurrentversion':'0','datastatus':'1','bsed':'2024-06-01',"
                + "'bsled':'2999-12-31','calruleitementry':[{'seq':1},{'seq':2},{'seq':3}]}],"
                + "'hsas_calpayrolltask':[{'id':3000001001,'calrule':3000000201,'calrulev':3000000202},"
                + "{'id':3000001002,'calrule':3000000201,'calrulev':3000000202}]}}");
    }

    /**
     * Start, end and current version id all travel as strings in the operation params, so a
     * malformed date or an empty id reaches the helper unparsed.
     */
    private static CalPayRollTask task(long id, String start, String end, String calRuleHisId) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(id);
        Map<String, String> param = new HashMap<>();
        param.put("startdate", start);
        param.put("enddate", end);
        param.put("calRuleHisId", calRuleHisId);
        task.setOperationParam(param);
        return task;
    }

    /**
     * Reads the stored version back, so the tests see what updateCalRuleVersion persisted rather
     * than what was only returned.
     */
    private static long ruleVersionOf(long task) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(task).getLong("calrulev.id");
    }

    @Test
    void aTaskWhosePeriodFallsInANewRuleVersionIsMovedToIt() {
        seedRule();
        Map<Long, Integer> itemCounts = new HashMap<>();

        // T1's June period lies in V2 (from 2024-06-01) while T1 sits on V1, so T1 is reported.
        // T2's May period ends on V1's last day, 2024-05-31, so T2 is left out of the map.
        Map<Long, Long> changed = CalHelper.matchCalRuleVersionIdMap(Arrays.asList(
                task(T1, "2024-06-01", "2024-06-30", String.valueOf(V1)),
                task(T2, "2024-05-01", "2024-05-31", String.valueOf(V1))), itemCounts);
        CalHelper.updateCalRuleVersion(changed);

        assertEquals(Collections.singletonMap(T1, V2), changed);
        // V2 has three calruleitementry rows, hence 3; only versions that some task moves to are
        // counted.
        assertEquals(Collections.singletonMap(V2, 3), itemCounts);
        assertEquals(V2, ruleVersionOf(T1));
        // Only the changed task is rewritten, so T2 keeps V1 in the store.
        assertEquals(V1, ruleVersionOf(T2));
    }

    @Test
    void aPeriodOverlappingTwoVersionsTakesTheNewest() {
        seedRule();

        // 2024-05-15 to 2024-06-15 overlaps both versions and the later one wins; a null count map
        // is accepted when counts are not wanted.
        Map<Long, Long> changed = CalHelper.matchCalRuleVersionIdMap(
                Collections.singletonList(task(T1, "2024-05-15", "2024-06-15", String.valueOf(V1))), null);

        assertEquals(Collections.singletonMap(T1, V2), changed);
    }

    @Test
    void tasksWithNothingToCompareAreLeftOut() {
        seedRule();
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001003,'calrule':3000000299,'calrulev':3000000202}]}}");
        Map<Long, Integer> itemCounts = new HashMap<>();

        // Three cases with nothing to compare: T1 has an empty version id, T2's start is not a
        // date, and task 3000001003's rule 3000000299 has no versions. None is reported or
        // counted.
        Map<Long, Long> changed = CalHelper.matchCalRuleVersionIdMap(Arrays.asList(
                task(T1, "2024-06-01", "2024-06-30", ""),
                task(T2, "June", "2024-06-30", String.valueOf(V1)),
                task(3000001003L, "2024-06-01", "2024-06-30", String.valueOf(V1))), itemCounts);

        assertTrue(changed.isEmpty());
        assertTrue(itemCounts.isEmpty());
    }

    @Test
    void theCheckIsOnOnlyWhenTheSystemParameterIsExactlyTrue() {
        assertFalse(CalHelper.isCheckCalRuleVersionChange());
        seed("{'store':{'bos_customparam':[{'id':3000000901,'number':'"
                + CalHelper.KEY_SYSPARAM_IS_CHECK_CALRULE_CHANGE + "','value':'TRUE'}]}}");
        // The match is case-sensitive: 'TRUE' leaves the check off and only 'true' turns it on,
        // and the value is read again on each call.
        assertFalse(CalHelper.isCheckCalRuleVersionChange());
        SWCDataServiceHelper params = new SWCDataServiceHelper("bos_customparam");
        DynamicObject param = params.queryOne(3000000901L);
        param.set("value", "true");
        params.updateOne(param);
        assertTrue(CalHelper.isCheckCalRuleVersionChange());
    }
}
