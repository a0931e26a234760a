/*
 * Checks the in-memory store rules the jobs rely on. After the base class empties the store,
 * seedTwoTasks adds two jobs, three schedules and two insurance records. Each test then drives one
 * rule through the platform helpers: filter paths and value comparison, flattening of entry rows,
 * partial saves, and rollback scope.
 */
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** The rules of the in-memory store that the jobs rest on. */
class StoreTest extends StandInTest {

    @BeforeEach
    void seedTwoTasks() {
        // J2 is disabled, S3 has no job and record 22 has no entry rows; the tests below rely on
        // these cases.
        seed("{'store':{'sch_job':[{'id':1,'number':'J1','name':'payroll','enable':'1'},{'id':2,'number':'J2','name':'tax','enable':'0'}],"
                + "'sch_schedule':[{'id':11,'number':'S1','job':1,'status':'1'},{'id':12,'number':'S2','job':2,'status':'0'},"
                + "{'id':13,'number':'S3','status':'1'}],"
                + "'hsas_insurancedata':[{'id':21,'datasource':'1','entryentity':[{'insuranceitem':8001},{'insuranceitem':8002}]},"
                + "{'id':22,'datasource':'1','entryentity':[]}]}}");
    }

    /**
     * Returns the numbers of the matching rows sorted ascending, so results compare as ordered
     * lists; passing no filters lists every row.
     */
    private static List<String> numbers(String entity, QFilter... filters) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", filters, "number asc")) {
            list.add(row.getString("number"));
        }
        return list;
    }

    @Test
    void filtersFollowReferencePathsAndCompareByValue() {
        assertEquals(Arrays.asList("S1"), numbers("sch_schedule", new QFilter("job.name", "=", "payroll")));
        // Boolean false matches the stored '0', so filter values compare by value, not by type.
        assertEquals(Arrays.asList("S2"), numbers("sch_schedule", new QFilter("job.enable", "=", false)));
        // S3's missing job reference reads as id 0.
        assertEquals(Arrays.asList("S3"), numbers("sch_schedule", new QFilter("job.id", "=", 0L)));
        // job_id and job address the same id, and a long array or a list both serve as the
        // in-list.
        assertEquals(Arrays.asList("S1", "S2"), numbers("sch_schedule", new QFilter("job_id", "in", new long[] {1, 2})));
        assertEquals(Arrays.asList("S3"), numbers("sch_schedule", new QFilter("job", "not in", Arrays.asList(1L, 2L))));
        assertEquals(Collections.emptyList(), numbers("sch_schedule", new QFilter("id", "in", Collections.emptyList())));
        assertEquals(Arrays.asList("J1", "J2"), numbers("sch_job", new QFilter("number", "like", "J%")));
        // The int 11 and the string "12" both compare numerically, leaving only schedule 12.
        assertEquals(Arrays.asList("S2"), numbers("sch_schedule", new QFilter("id", ">", 11).and(new QFilter("id", "<=", "12"))));
        assertEquals(Arrays.asList("J1", "J2"), numbers("sch_job", new QFilter("1", "=", 1)));
        assertEquals(Collections.emptyList(), numbers("sch_job", new QFilter("1", "!=", 1)));
        // isNull through a missing reference matches the row that has no job.
        assertEquals(Arrays.asList("S3"), numbers("sch_schedule", QFilter.isNull("job.name")));
        QFilter either = new QFilter("number", "=", "S1");
        // The results of or and and are not reassigned, so either itself changes to (S1 or status
        // 0) and job enabled; S2 passes the or but fails the job check.
        either.or(new QFilter("status", "=", "0"));
        either.and(new QFilter("job.enable", "=", "1"));
        assertEquals(Arrays.asList("S1"), numbers("sch_schedule", either));
    }

    @Test
    void flatRowsComeOnePerEntryRowAndLoadedObjectsNavigate() {
        // Record 21's two entries give two flat rows and entry-less record 22 gives one row
        // holding null, three in all.
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_insurancedata").queryOriginalCollection(
                "id, entryentity.insuranceitem", null, "id asc");
        assertEquals(3, rows.size());
        assertEquals(8002L, rows.get(1).getLong("entryentity.insuranceitem"));
        assertNull(rows.get(2).get("entryentity.insuranceitem"));
        // A filter on an entry field keeps only the flat row of the matching entry.
        assertEquals(1, QueryServiceHelper.query("hsas_insurancedata", "id, entryentity.insuranceitem",
                new QFilter[] {new QFilter("entryentity.insuranceitem", "=", 8002)}).size());
        // Loaded with just id and job, the object still navigates job.name and job_id; setting job
        // to 2 re-resolves it to the tax job.
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,job",
                new QFilter[] {new QFilter("number", "=", "S1")});
        assertEquals("payroll", schedule.getString("job.name"));
        assertEquals(1L, schedule.getLong("job_id"));
        schedule.set("job", 2L);
        assertEquals("tax", schedule.getDynamicObject("job").getString("name"));
    }

    @Test
    void anObjectLoadedWithSomeFieldsSavesOnlyThose() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        // Only id and status are loaded, and updateOne writes just status, so the stored number
        // and job survive.
        DynamicObject partial = helper.queryOne("id,status", 11L);
        partial.set("status", "0");
        helper.updateOne(partial);
        DynamicObject stored = helper.loadSingle(11L);
        assertEquals("0", stored.getString("status"));
        assertEquals("S1", stored.getString("number"));
        assertEquals(1L, stored.getLong("job.id"));
    }

    @Test
    void rollbackUndoesTheWritesOfItsTransactionButNotOfAnInnerNewOne() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_job");
        // requiresNew commits its delete of job 2 on its own. The joined required handle shares
        // the outer transaction, so its markRollback undoes both the J3 save and the J1 delete,
        // leaving only J1.
        try (TXHandle outer = TX.required()) {
            DynamicObject job = helper.generateEmptyDynamicObject();
            job.set("number", "J3");
            helper.saveOne(job);
            try (TXHandle inner = TX.requiresNew()) {
                helper.delete(2L);
            }
            try (TXHandle joined = TX.required()) {
                helper.deleteByFilter(new QFilter[] {new QFilter("number", "=", "J1")});
                joined.markRollback();
            }
        }
        assertEquals(Arrays.asList("J1"), numbers("sch_job"));
        assertTrue(helper.isExists(1L));
    }
}
