/*
 * Tests two lookups in ProrationEventUtils. getProrationEventMap keys the events matched by a
 * filter on file, rule, reason and day. getProrationEventRelMap groups the links to payroll tasks
 * by event id. getCalTaskName then joins the task names of one event's links into a single string.
 */
package kd.swc.hsas.business.prorationevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;

/** The lookups of proration events: by their key, and the payroll tasks in progress that use them. */
class ProrationEventUtilsTest extends StandInTest {

    @Test
    void eventsOfTheSameDayShareOneKeyAndOnlyTasksInProgressCount() {
        // Events 3000000701 and 3000000702 fall on the same day at different hours. 3000000703 is
        // a day later and linked only to a task with taskstatus '6'.
        seed("{'store':{'hsas_prorationevent':[{'id':3000000701,'salaryfile':3000000101,'prorationgenrule':3000000401,"
                + "'changereason':3000000201,'prorationdate':'2024-03-15 08:00:00'},{'id':3000000702,'salaryfile':3000000101,"
                + "'prorationgenrule':3000000401,'changereason':3000000201,'prorationdate':'2024-03-15 17:00:00'},"
                + "{'id':3000000703,'salaryfile':3000000101,'prorationgenrule':3000000401,'changereason':3000000201,"
                + "'prorationdate':'2024-03-16'}],"
                + "'hsas_calpayrolltask':[{'id':3000000801,'name':'三月算薪','taskstatus':'2'},"
                + "{'id':3000000802,'name':'三月补发','taskstatus':'1'},{'id':3000000803,'name':'二月算薪','taskstatus':'6'}],"
                + "'hsas_calprorationrel':[{'id':3000000901,'prorationevent':3000000701,'caltask':3000000801},"
                + "{'id':3000000902,'prorationevent':3000000701,'caltask':3000000802},"
                + "{'id':3000000903,'prorationevent':3000000703,'caltask':3000000803}]}}");

        Map<String, DynamicObject> events = ProrationEventUtils.getProrationEventMap(
                new QFilter("salaryfile.id", "=", 3000000101L));
        Map<Long, List<DynamicObject>> rels = ProrationEventUtils.getProrationEventRelMap(
                new HashSet<>(Arrays.asList(3000000701L, 3000000702L, 3000000703L)));

        // A key is the file, rule and reason ids plus the date as yyyy-MM-dd, joined by "@;@". The
        // two events of 2024-03-15 therefore collapse into one entry, leaving two keys for three
        // events.
        assertEquals(new HashSet<>(Arrays.asList("3000000101@;@3000000401@;@3000000201@;@2024-03-15",
                "3000000101@;@3000000401@;@3000000201@;@2024-03-16")), events.keySet());
        // Only 3000000701 has a group: 3000000702 has no links, and the one task linked to
        // 3000000703 is left out.
        assertEquals(1, rels.size());
        // The names are joined by a full-width comma. Their order is not fixed here, so the test
        // splits the string and compares the result as a set.
        assertEquals(new HashSet<>(Arrays.asList("三月算薪", "三月补发")),
                new HashSet<>(Arrays.asList(ProrationEventUtils.getCalTaskName(rels.get(3000000701L)).split("，"))));
    }
}
