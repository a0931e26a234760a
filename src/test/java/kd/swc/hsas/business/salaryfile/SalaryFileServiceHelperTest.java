/*
 * Tests three salary-file services: matching request maps to a file, syncing the extension-field
 * list with submitted fields, and creating person changes for versions that carry a change reason.
 * The matching test builds files through the shared coordination seed helpers, which save a file
 * and then add later versions of it. Requests are plain maps built from key/value pairs, and
 * results come back as one map per request, in request order.
 */
package kd.swc.hsas.business.salaryfile;

import static kd.swc.hsas.business.coordination.CoordSeed.ASSIGNMENT;
import static kd.swc.hsas.business.coordination.CoordSeed.GROUP;
import static kd.swc.hsas.business.coordination.CoordSeed.OTHER_GROUP;
import static kd.swc.hsas.business.coordination.CoordSeed.OTHER_REL;
import static kd.swc.hsas.business.coordination.CoordSeed.REL;
import static kd.swc.hsas.business.coordination.CoordSeed.newVersion;
import static kd.swc.hsas.business.coordination.CoordSeed.people;
import static kd.swc.hsas.business.coordination.CoordSeed.savedFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.bos.stub.Values;

/** Matching salary files to request maps, syncing the extension-field set, person changes of versions. */
class SalaryFileServiceHelperTest extends StandInTest {

    /**
     * Keys sit at even positions with their values right after them. A later duplicate key
     * overwrites the earlier one.
     */
    private static Map<String, Object> request(Object... pairs) {
        Map<String, Object> map = new HashMap<>(8);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Matches a single request and returns its only result map.
     */
    private static Map<String, Object> match(Map<String, Object> request) {
        return new SalaryFileServiceHelper().matchSalaryFile(Collections.singletonList(request)).get(0);
    }

    @Test
    void aRequestGetsTheFileInNormalPayAtItsEndDateOrElseTheOneThatEndedLast() {
        seed("{'store':{" + people() + "}}");
        // SF01 keeps pay status '1' through a later version from 2024-04-01. SF02 changes to '0'
        // from 2024-03-01 and belongs to other relation and group keys.
        long runs = savedFile("SF01", REL, GROUP, "2024-01-01", "1");
        newVersion(runs, "2024-04-01", "1");
        long stops = savedFile("SF02", OTHER_REL, OTHER_GROUP, "2024-01-01", "1");
        newVersion(stops, "2024-03-01", "0");
        Map<Long, DynamicObject> collected = new HashMap<>();

        // Dates may be given as strings or as Date values. The first request also asks for the
        // file objects through return_matchSalaryFileDyObj '1'. The second names a salaryFileId,
        // and the third has no relation or assignment.
        List<Map<String, Object>> results = new SalaryFileServiceHelper().matchSalaryFile(Arrays.asList(
                request("empPosOrgRelId", REL, "endDate", "2024-05-01", "return_matchSalaryFileDyObj", "1"),
                request("empPosOrgRelId", REL, "salaryFileId", "SF01"),
                request("endDate", "2024-05-01")), collected);

        assertEquals(runs, results.get(0).get("matchSalaryFileId"));
        assertEquals(runs, ((List<DynamicObject>) results.get(0).get("matchSalaryFileBos")).get(0).getLong("id"));
        // The second request is refused with a message that names salaryFileId, and the third is
        // refused too.
        assertEquals(Boolean.FALSE, results.get(1).get("success"));
        assertTrue(String.valueOf(results.get(1).get("message")).contains("salaryFileId"));
        assertEquals(Boolean.FALSE, results.get(2).get("success"));
        // The map passed in is filled with the matched files, keyed by their ids.
        assertEquals(runs, collected.get(runs).getLong("id"));

        assertEquals(stops, match(request("assignmentId", ASSIGNMENT, "endDate", Values.toDate("2024-02-15")))
                .get("matchSalaryFileId"));
        // By 2024-04-15 SF02 has stopped, so the assignment resolves to SF01, which is in normal
        // pay on that date.
        assertEquals(runs, match(request("assignmentId", ASSIGNMENT, "endDate", Values.toDate("2024-04-15")))
                .get("matchSalaryFileId"));
        // With payroll group OTHER_GROUP only SF02 qualifies. Although it is stopped on that date,
        // it is still returned as the file that ended last.
        Map<String, Object> ended = new SalaryFileServiceHelper().matchSalaryFileAndValidate(Collections.singletonList(
                request("assignmentId", ASSIGNMENT, "payrollGrpId", OTHER_GROUP, "endDate", Values.toDate("2024-04-15")))).get(0);
        assertEquals(stops, ended.get("matchSalaryFileId"));
        // An unknown assignment yields a queryRowCount of 0.
        assertEquals(0, match(request("assignmentId", 3000001019L)).get("queryRowCount"));
        // Requests keyed by relation and by assignment can be mixed in one call, and each result
        // stays at its request's position.
        List<Map<String, Object>> mixed = new SalaryFileServiceHelper().matchSalaryFile(Arrays.asList(
                request("empPosOrgRelId", OTHER_REL, "endDate", Values.toDate("2024-02-15")),
                request("assignmentId", ASSIGNMENT, "endDate", Values.toDate("2024-04-15"))));
        assertEquals(stops, mixed.get(0).get("matchSalaryFileId"));
        assertEquals(runs, mixed.get(1).get("matchSalaryFileId"));
    }

    @Test
    void theExtensionFieldSetFollowsTheSubmittedFields() {
        // The existing fields are 'name' with source 10, and f1 and f2 with source 30, at indexes
        // 1000 to 1002.
        seed("{'store':{'hsas_salaryfileextfield':[{'id':3000004001,'fieldkey':'name','source':'10','enable':'1','index':1000},"
                + "{'id':3000004002,'fieldkey':'f1','fieldname':'F','source':'30','enable':'1','index':1001},"
                + "{'id':3000004003,'fieldkey':'f2','fieldname':'G','source':'30','enable':'1','index':1002}]}}");
        Map<String, Object> param = new HashMap<>();
        // After the sync, f1 takes its new name and f2, which is not submitted, is disabled. f3,
        // of type BasedataField, is added with key 'f3.number', while f4 and paystatus add no
        // rows.
        param.put("data", Arrays.asList(
                request("number", "f1", "type", "TextField", "name", "F one", "delete", Boolean.FALSE),
                request("number", "f3", "type", "BasedataField", "name", "F three"),
                request("number", "f4", "type", "DateTimeField", "name", "F four"),
                request("number", "paystatus", "type", "ComboField", "name", "Pay")));

        Map<String, Object> result = SalaryFileServiceHelper.syncSalaryFileExtField(param);

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        // The rows are loaded ordered by index, so positions 0 to 3 are name, f1, f2 and the new
        // f3.
        DynamicObject[] rows = Store.get().load("hsas_salaryfileextfield", null, null, "index", 0, -1);
        assertEquals(4, rows.length);
        assertEquals("F one", rows[1].getString("fieldname"));
        assertEquals("0", rows[2].getString("enable"));
        assertEquals("f3.number", rows[3].getString("fieldkey"));
        // The new row takes index 1003, right after f2's 1002, and source 30.
        assertEquals(1003, rows[3].getInt("index"));
        assertEquals("30", rows[3].getString("source"));
        List<?> ids = (List<?>) ((Map<?, ?>) ((Map<?, ?>) result.get("data")).get("presetDataMap")).get("hsas_salaryfileextfield");
        // presetDataMap lists the source-30 rows: the new one first, then f1 and f2. 'name', of
        // source 10, is left out.
        assertEquals(Arrays.asList(rows[3].getLong("id"), 3000004002L, 3000004003L), ids);
    }

    @Test
    void versionsWithAChangeReasonGetAPersonChangeOfTheirFile() throws InterruptedException {
        seed("{'store':{" + people() + ",'hsbs_changereason':[{'id':3000005001,'enable':'1','status':'C'}]}}");
        long fileId = savedFile("SF01", REL, GROUP, "2024-01-01", "1");
        // A version needs only a boid. The one with a change reason also gets an effective date.
        DynamicObject withReason = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        withReason.set("boid", fileId);
        withReason.set("bsed", Values.toDate("2024-03-01"));
        withReason.set("changereason", 3000005001L);
        DynamicObject without = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        without.set("boid", fileId);

        // When no version carries a change reason, the result is null.
        assertNull(SalaryFileServiceHelper.genPersonChangeForSalaryFile(Collections.singletonList(without)));
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(withReason, without));
        // The change is written on another thread, so the test waits until threads are idle before
        // reading it.
        Threads.awaitIdle();

        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("message")));
        DynamicObject[] changes = Store.get().load("hsas_personchange", null,
                new QFilter[] {new QFilter("salaryfile.id", "=", fileId)}, null, 0, -1);
        // There is one change, for the one version with a reason, with status '1' and a generated,
        // non-empty number.
        assertEquals(1, changes.length);
        assertEquals(3000005001L, changes[0].getLong("changereason.id"));
        assertEquals("1", changes[0].getString("status"));
        assertTrue(changes[0].getString("number").length() > 0);
    }
}
