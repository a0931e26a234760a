/*
 * Drives updateCalPerson(taskId, add, delete, update) of the CalPersonListService obtained from
 * ServiceFactory. Going by the outcomes, the add and update lists hold file version ids and the
 * delete list holds file ids. Before each test seedTasksAndFiles stores five tasks and three files
 * with versions; seedPersons then puts F1 and F3 on task 3000001001's list with a chosen version
 * and calc status. Results are read from the returned map (success, message and per-kind failures
 * under data) and from the stored hsas_calperson records through list.
 */
package kd.swc.hsas.business.sdkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.sdk.swc.hsas.business.internal.spi.CalPersonListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Updating a task's calculation list through the SDK service: files F1 (listed with version V1a,
 * now V1b), F2 (version V2, not listed) and F3 (listed with V3, moved to another payroll group).
 */
class CalPersonListServiceImplTest extends StandInTest {

    private static final long F1 = 3000000051L;
    private static final long V1A = 3000000052L;
    private static final long V1B = 3000000053L;
    private static final long F2 = 3000000061L;
    private static final long V2 = 3000000062L;
    private static final long F3 = 3000000071L;

    /**
     * The service is looked up by its SPI interface.
     */
    private final CalPersonListService service = ServiceFactory.getService(CalPersonListService.class);

    @BeforeEach
    void seedTasksAndFiles() {
        // Task 3000001001 is the working task in payroll group 3000000401. The other tasks differ
        // only in status or type, or serve the mutex and size-limit refusals. F3's file sits in
        // group 3000000499.
        seed("{'store':{'hsas_calpayrolltask':["
                + "{'id':3000001001,'number':'T001','taskstatus':'1','tasktype':'1','payrollgroup':3000000401,"
                + "'startdate':'2024-05-01','enddate':'2024-05-31'},"
                + "{'id':3000001002,'taskstatus':'8','tasktype':'1'},{'id':3000001003,'taskstatus':'1','tasktype':'2'},"
                + "{'id':3000001004,'taskstatus':'1','tasktype':'1'},{'id':3000001005,'taskstatus':'1','tasktype':'1'}],"
                + "'hsas_salaryfile':["
                + file(F1, 3000000401L, "SF1") + "," + version(V1A, F1, "2024-01-01", "2024-05-14") + ","
                + version(V1B, F1, "2024-05-15", "2999-12-31") + ","
                + file(F2, 3000000401L, "SF2") + "," + version(V2, F2, "2024-01-01", "2999-12-31") + ","
                + file(F3, 3000000499L, "SF3") + "," + version(3000000072L, F3, "2024-01-01", "2999-12-31") + "]}}");
    }

    /**
     * Current file record whose boid is its own id; the employee id is the file id plus 100.
     */
    private static String file(long id, long group, String number) {
        return "{'id':" + id + ",'boid':" + id + ",'iscurrentversion':'1','status':'C','payrollgroup':" + group
                + ",'number':'" + number + "','employee':" + (id + 100) + "}";
    }

    /**
     * Non-current version of a file (boid is the file id) with pay and data status '1' and the
     * effective range bsed to bsled.
     */
    private static String version(long id, long file, String bsed, String bsled) {
        return "{'id':" + id + ",'boid':" + file + ",'iscurrentversion':'0','paystatus':'1','datastatus':'1','bsed':'" + bsed
                + "','bsled':'" + bsled + "','number':'SF" + file + "','employee':" + (file + 100) + "}";
    }

    /**
     * F1 is listed with the given version and calc status; F3 always with its only version and
     * status '1'.
     */
    private static void seedPersons(String f1Version, String f1Status) {
        seed("{'store':{'hsas_calperson':[{'id':3000002001,'caltask':3000001001,'salaryfile':" + F1 + ",'salaryfilev':"
                + f1Version + ",'calstatus':'" + f1Status + "'},"
                + "{'id':3000002003,'caltask':3000001001,'salaryfile':" + F3 + ",'salaryfilev':3000000072,'calstatus':'1'}]}}");
    }

    @Test
    void addsUpdatesAndDeletesTheListedFiles() {
        // F1 is listed with the outdated version V1A.
        seedPersons(String.valueOf(V1A), "1");

        // Adds V2, deletes F3 and updates to V1B; the message counts one success each, three in
        // all.
        Map<String, Object> result = service.updateCalPerson(3000001001L, ids(V2), ids(F3), ids(V1B));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals("更新（备份）人员完成，共3人，添加成功1人，添加失败0人，更新成功1人，更新失败0人，删除成功1人，删除失败0人。",
                result.get("message"));
        // F3, which belongs to another payroll group, is gone, F1 now points to V1B and F2 was
        // added with V2.
        Map<Long, Long> list = list(3000001001L);
        assertEquals(2, list.size());
        assertEquals(Long.valueOf(V1B), list.get(F1));
        assertEquals(Long.valueOf(V2), list.get(F2));
        // Null shows the update did not leave the task held for calculation.
        assertNull(CalPayrollTaskHelper.checkCalTaskIsMutex(3000001001L, CalPersonOperationEnum.OP_CAL));
    }

    @Test
    void idsFailingTheChecksAreReportedAndLeftOut() {
        // F1 is already at V1B but with calc status "11", so it may not be updated.
        seedPersons(String.valueOf(V1B), "11");
        // V2 twice and an unknown version 3000000999: one add succeeds and two fail.
        List<Long> add = ids(V2, V2, 3000000999L);

        // F2 is not on the list, so its delete fails; the update of V1B fails on F1's calc status.
        // The total is 5 = 3 adds + 1 delete + 1 update.
        Map<String, Object> result = service.updateCalPerson(3000001001L, add, ids(F2), ids(V1B));

        assertEquals("更新（备份）人员完成，共5人，添加成功1人，添加失败2人，更新成功0人，更新失败1人，删除成功0人，删除失败1人。",
                result.get("message"));
        // The add list is changed in place: the duplicate and the unknown id are removed, leaving
        // V2.
        assertEquals(ids(V2), add);
        // The duplicate's id is written with grouping separators in the failure message.
        assertEquals(Arrays.asList("档案ID#3,000,000,062#重复,添加失败。", "档案不存在。"), messages(result, "add"));
        assertEquals(Collections.singletonList("更新失败，只可对核算状态为“未计算”的核算人员记录操作更新。"), messages(result, "update"));
        assertEquals(Collections.singletonList("删除失败，该薪资档案不在核算任务中。"), messages(result, "delete"));
        // F1 and F3 stay and F2 was added.
        assertEquals(3, list(3000001001L).size());
    }

    @Test
    void idsTheListRuleDoesNotAllowAreReportedAndLeftOut() {
        // F1 is listed at its current version V1B, uncalculated.
        seedPersons(String.valueOf(V1B), "1");

        // Adding the listed V1B, deleting F1, which still meets the list rule, and updating to the
        // version F1 already has all fail.
        Map<String, Object> result = service.updateCalPerson(3000001001L, ids(V1B), ids(F1), ids(V1B));

        assertEquals(Collections.singletonList("添加失败，不符合核算名单筛选条件。"), messages(result, "add"));
        assertEquals(Collections.singletonList("更新失败，无待更新内容。"), messages(result, "update"));
        assertEquals(Collections.singletonList("删除失败，该档案符合核算名单筛选条件。"), messages(result, "delete"));
        // F1 keeps V1B after the three failures.
        assertEquals(Long.valueOf(V1B), list(3000001001L).get(F1));
    }

    @Test
    void aTaskThatCannotBeUpdatedIsRefused() {
        assertEquals("核算任务不存在。", refusal(3000009999L, ids(V2)));
        assertEquals("薪资核算任务的状态为“审批通过”或“已废弃”，无可更新核算人员。", refusal(3000001002L, ids(V2)));
        assertEquals("薪资核算任务类型为“历史数据导入”，不允许更新核算名单。", refusal(3000001003L, ids(V2)));

        // Running the mutex check for OP_CAL on task 3000001004 marks it as busy, so the next
        // update of that task is refused.
        CalPayRollTask busy = new CalPayRollTask();
        busy.setCalPayRollTaskId(3000001004L);
        CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(busy, CalPersonOperationEnum.OP_CAL);
        assertEquals("当前核算任务正在计算中，无法进行更新核算名单操作。", refusal(3000001004L, ids(V2)));

        // 5001 ids in the add list exceed the limit of 5000 ids summed over add, update and
        // delete.
        assertEquals("入参字段值非法,添加、更新、删除ID总和数量上限为5000。", refusal(3000001005L, new ArrayList<>(Collections.nCopies(5001, V2))));
        // A refusal for size leaves the task not held for calculation.
        assertNull(CalPayrollTaskHelper.checkCalTaskIsMutex(3000001005L, CalPersonOperationEnum.OP_CAL));
    }

    /**
     * Passes null for the delete and update lists and asserts failure with no data, returning the
     * refusal message.
     */
    private String refusal(long taskId, List<Long> add) {
        Map<String, Object> result = service.updateCalPerson(taskId, add, null, null);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertNull(result.get("data"));
        return (String) result.get("message");
    }

    /**
     * Under data each kind ("add", "update", "delete") maps to a list of failure maps; this
     * collects their messages in order.
     */
    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> result, String kind) {
        List<String> messages = new ArrayList<>();
        for (Map<String, Object> failure : ((Map<String, List<Map<String, Object>>>) result.get("data")).get(kind)) {
            messages.add((String) failure.get("message"));
        }
        return messages;
    }

    /** The task's list: file id to file version id. */
    private static Map<Long, Long> list(long taskId) {
        // Scans every stored calc person and keeps those of the task, ordered by file id; a file
        // listed twice keeps its last version.
        Map<Long, Long> list = new TreeMap<>();
        for (DynamicObject person : Store.get().all("hsas_calperson")) {
            if (person.getLong("caltask.id") == taskId) {
                list.put(person.getLong("salaryfile.id"), person.getLong("salaryfilev.id"));
            }
        }
        return list;
    }

    /**
     * Returns a mutable list because the service removes rejected ids from the list it is given.
     */
    private static List<Long> ids(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }
}
