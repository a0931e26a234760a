/*
 * Runs SalaryResultCheckHelper lookups against seeded check data. The first test walks a chain:
 * the task's check statistics yield stat ids and scheme ids, the scheme gives its item entries,
 * and stat ids plus one item id then select index values and the persons behind an index code. The
 * second test reads check marks, return mark ids and not-prompt records of one task, including the
 * lookups that return null. Each test seeds its own records.
 */
package kd.swc.hsas.business.salaryresultcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.swc.hsas.business.salaryresultcheck.helper.SalaryResultCheckHelper;

/** Salary result check lookups: a task's check statistics, their scheme items, index values and persons; marks. */
class SalaryResultCheckHelperTest extends StandInTest {

    /**
     * JUnit 5 by default makes a new test instance per method, so each test gets its own helper.
     */
    private final SalaryResultCheckHelper helper = new SalaryResultCheckHelper();

    @Test
    void followsATasksChecksToTheirItemsIndexesAndPersons() {
        // Stat 3000001001 belongs to task 3000000001 and stat 3000001002 to another task. The
        // scheme stores its value entries with seq 2 before seq 1, and only stat 3000001001 has
        // index stats and persons.
        seed("{'store':{'haos_adminorghr':[{'id':3000000101}],"
                + "'hsas_checkretstats':[{'id':3000001001,'caltask':3000000001,'adminorg':3000000101,'checkscheme':3000002001},"
                + "{'id':3000001002,'caltask':3000000002,'adminorg':3000000101,'checkscheme':3000002001}],"
                + "'hsas_resultcheckscheme':[{'id':3000002001,'valueentry':[{'seq':2,'itemid':3000003002,'itemname':'B'},"
                + "{'seq':1,'itemid':3000003001,'itemname':'A'}]}],"
                + "'hsas_checkindexstats':[{'checkstatid':3000001001,'itemid':3000003001,'indexcode':'up','indexvalue':'2'},"
                + "{'checkstatid':3000001001,'itemid':3000003002,'indexcode':'up','indexvalue':'5'}],"
                + "'hsas_checkindexperson':[{'checkstatid':3000001001,'itemid':3000003001,'indexcode':'up','personid':3000004001},"
                + "{'checkstatid':3000001001,'itemid':3000003001,'indexcode':'down','personid':3000004002}]}}");

        // Only the stat of task 3000000001 comes back; the second argument is the app number
        // "hsas".
        DynamicObject[] stats = helper.getSalaryResultCheckInfoByCalTaskId(3000000001L, "hsas");
        assertEquals(1, stats.length);
        Set<Long> statIds = Collections.singleton(stats[0].getLong("id"));
        // "checkscheme.id" reads the id of the referenced scheme record; it is the key for the
        // scheme lookup below.
        Set<Long> schemeIds = Collections.singleton(stats[0].getLong("checkscheme.id"));
        assertEquals(3000001001L, (long) statIds.iterator().next());

        List<Long> itemIds = new ArrayList<>();
        // Entries come back as A then B, in seq order rather than stored order.
        for (DynamicObject entry : helper.getItemSeqByCheckSchemeId(schemeIds)[0].getDynamicObjectCollection("valueentry")) {
            itemIds.add(entry.getLong("itemid"));
        }
        assertEquals(Arrays.asList(3000003001L, 3000003002L), itemIds);

        // Filtering by stat id and item 3000003001 leaves only the 'up' row with value 2; item
        // 3000003002's value 5 is excluded.
        DynamicObject index = helper.getCheckIndexStatsByItemIdAndCheckStatsId(statIds, 3000003001L).get(0);
        assertEquals("up=2", index.getString("indexcode") + "=" + index.getString("indexvalue"));
        // The index code set keeps only 'up', so the 'down' person 3000004002 is left out.
        List<DynamicObject> persons = helper.getCheckIndexPersonByItemIdAndCheckStatsId(statIds, 3000003001L,
                new HashSet<>(Collections.singletonList("up")));
        assertEquals(1, persons.size());
        assertEquals(3000004001L, persons.get(0).getLong("personid"));
    }

    @Test
    void findsMarksOfATaskOrNothing() {
        // Both marks belong to one task with different mark ids and check types, and only the
        // first has return mark ids. The not-prompt rows differ by user and item.
        seed("{'store':{'hsas_salarycheckmark':[{'id':3000005001,'caltaskid':3000000001,'markid':3000003001,'checktype':'1',"
                + "'salaryretmarkids':'3000006001'},{'id':3000005002,'caltaskid':3000000001,'markid':3000003002,'checktype':'2'}],"
                + "'hsas_salarychecknotprompt':[{'caltaskid':3000000001,'userid':3000000011,'itemid':3000003001},"
                + "{'caltaskid':3000000001,'userid':3000000012,'itemid':3000003002}]}}");

        // A null mark id returns every mark of the task.
        assertEquals(2, helper.getSalaryCheckMarkInfoByCalTaskId(3000000001L, null).length);
        assertEquals("2", helper.getSalaryCheckMarkInfoByCalTaskId(3000000001L, 3000003002L)[0].getString("checktype"));
        // A single record is found by check type; type "3" has none, so the result is null.
        assertEquals("3000006001", helper.getSalaryRetMarkIdsByCalTaskId(3000000001L, "1").getString("salaryretmarkids"));
        assertNull(helper.getSalaryRetMarkIdsByCalTaskId(3000000001L, "3"));
        // An empty id array yields null rather than an empty array.
        assertNull(helper.getSalaryRetMarkInfoByIds(new Long[0]));
        // Only user 3000000011's not-prompt row, for item 3000003001, is returned.
        assertEquals(3000003001L, helper.getCheckNotPromptInfo(3000000001L, 3000000011L).get(0).getLong("itemid"));
    }
}
