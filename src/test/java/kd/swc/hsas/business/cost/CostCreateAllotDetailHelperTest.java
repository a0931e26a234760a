/*
 * Checks two calls of CostCreateAllotDetailHelper against a store seeded before each test:
 * deleting the allot tasks and details of a list of calc tasks, and querying the calc persons of
 * one task. The seed gives task 3000001001 two persons (statuses B and C), two allot tasks and one
 * detail, and gives task 3000001002 one of each. Each assertion can therefore tell the targeted
 * task's rows from the other task's rows. The ids and status helpers read the store back after the
 * call.
 */
package kd.swc.hsas.business.cost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.swc.hsas.business.cost.helper.CostCreateAllotDetailHelper;

/** Cost-allotment data of calc tasks: the allotted persons of a task, and deleting a task's allotment. */
class CostCreateAllotDetailHelperTest extends StandInTest {

    @BeforeEach
    void seedAllotment() {
        // Runs before every test. Every id is distinct across entities, so a surviving row can
        // only be the one the assertion names.
        seed("{'store':{'hsas_calpayrolltask':[{'id':3000001001},{'id':3000001002}],"
                + "'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'allotstatus':'B'},"
                + "{'id':3000002002,'caltask':3000001001,'allotstatus':'C'},"
                + "{'id':3000002003,'caltask':3000001002,'allotstatus':'B'}],"
                + "'pcs_allottask':[{'id':3000003001,'caltask':3000001001},{'id':3000003002,'caltask':3000001001},"
                + "{'id':3000003003,'caltask':3000001002}],"
                + "'pcs_allotdetail':[{'id':3000004001,'caltask':3000001001},{'id':3000004002,'caltask':3000001002}]}}");
    }

    @Test
    void deletesTheAllotmentOfTheTasksAndResetsAllTheirPersons() {
        // Only task 3000001001 is passed, so every row of task 3000001002 must come through
        // unchanged.
        int rows = CostCreateAllotDetailHelper.deleteAllotTaskAndDetail(Collections.singletonList(3000001001L));

        assertEquals(2, rows);
        // The one-element list also proves that both allot tasks of the deleted task are gone, not
        // just one of them.
        assertEquals(Collections.singletonList(3000003003L), ids("pcs_allottask"));
        assertEquals(Collections.singletonList(3000004002L), ids("pcs_allotdetail"));
        // Both persons of the deleted task go back to A whatever they held before (B or C), while
        // the other task's person keeps B.
        assertEquals("A", status(3000002001L));
        assertEquals("A", status(3000002002L));
        assertEquals("B", status(3000002003L));
    }

    @Test
    void listsOnlyTheAllottedPersonsOfTheTask() {
        // Only the id and allotstatus fields are selected. The task has a person in B and one in
        // C, and only the B one comes back.
        DynamicObject[] persons = CostCreateAllotDetailHelper.queryCalPersonsByCalTaskList("id,allotstatus", 3000001001L);

        assertArrayEquals(new Object[] {3000002001L}, Arrays.stream(persons).map(p -> p.getLong("id")).toArray());
    }

    /**
     * Collects the ids of every row of an entity in store order, so comparing with a short list
     * also proves that no other row survived.
     */
    private static List<Object> ids(String entity) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.get().all(entity)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Reads a calc person's allotstatus straight from the store, after the helper has written to
     * it.
     */
    private static String status(long calPersonId) {
        return Store.get().findById("hsas_calperson", calPersonId).getString("allotstatus");
    }
}
