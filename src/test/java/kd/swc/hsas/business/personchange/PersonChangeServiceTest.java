/*
 * Tests how person-change records are created for salary files, how proration events are generated
 * from them, and how they are abandoned, through PersonChangeService and
 * PersonChangeServiceHelper. Each test starts from the same seeded store: an approved file and an
 * unapproved one, and three change reasons, of which only one is covered by a proration rule.
 * Input goes in as a list of maps, one per item. The service writes results back into those same
 * maps (personChange, number, success, message), so the assertions read the parameter list after
 * the call. Where generation runs in the background, Threads.awaitIdle() is called before anything
 * is checked.
 */
package kd.swc.hsas.business.personchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.bos.stub.Threads;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;

/** Person-change records of salary files and the proration events made for them. */
class PersonChangeServiceTest extends StandInTest {

    /**
     * These ids match the seed below: the approved salary file, the reason covered by the rule,
     * the rule itself, and the salary item the rule lists.
     */
    private static final long FILE = 3000000101L;
    private static final long REASON = 3000000201L;
    private static final long RULE = 3000000401L;
    private static final long ITEM = 3000000301L;

    @BeforeEach
    void seedFilesReasonsAndRule() {
        // SF02 has status 'A' and reason 3000000202 has enable '0', which gives the refusal cases
        // their inputs. Reason 3000000203 is enabled but no rule lists it.
        seed("{'store':{'hsas_salaryfile':[{'id':3000000101,'number':'SF01','status':'C'},"
                + "{'id':3000000102,'number':'SF02','status':'A'}],"
                + "'hsbs_changereason':[{'id':3000000201,'name':'调岗','enable':'1'},"
                + "{'id':3000000202,'name':'停用原因','enable':'0'},{'id':3000000203,'name':'调薪','enable':'1'}],"
                + "'hsbs_salaryitem':[{'id':3000000301,'name':'基本工资'}],"
                + "'hsas_prorationgenrule':[{'id':3000000401,'status':'C','enable':'1',"
                + "'changereason':[{'fbasedataid':3000000201}],'salaryitem':[{'fbasedataid':3000000301}]}]}}");
    }

    /**
     * A new SimpleDateFormat is made on each call, and the result is midnight in the default time
     * zone, the same value the service is expected to store and echo back.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * The keys are the ones the service reads from each item. Null or text values can be passed in
     * to exercise its checks.
     */
    private static Map<String, Object> item(Object file, Object reason, Object date) {
        Map<String, Object> item = new HashMap<>();
        item.put("salaryFileId", file);
        item.put("changeReasonId", reason);
        item.put("changeDate", date);
        return item;
    }

    /**
     * Loads matching rows ordered by id, so index 0 is the lowest id.
     */
    private static DynamicObject[] rows(String entity, String field, Object value) {
        return Store.get().load(entity, null, new QFilter[] {new QFilter(field, "=", value)}, "id asc", 0, -1);
    }

    @Test
    void aSalaryFileChangeIsRecordedAndItsProrationEventGeneratedInTheBackground() throws Exception {
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(item(FILE, REASON, day("2024-03-15")));

        Map<String, Object> result = new PersonChangeService().genPersonChangeForSalaryFile(params);
        // The proration event is generated off the calling thread, so the test waits here before
        // reading the store.
        Threads.awaitIdle();

        assertEquals(Boolean.TRUE, result.get("success"));
        long id = (Long) params.get(0).get("personChange");
        DynamicObject change = Store.get().findById("hsas_personchange", id);
        assertEquals("1", change.getString("status"));
        assertEquals(PersonChangeSourceEnum.MANUAL.getCode(), change.getString("source"));
        // The generated number is written back into the caller's map and must equal the one stored
        // on the record.
        assertEquals(params.get(0).get("number"), change.getString("number"));
        assertEquals("1", change.getString("generatedstatus"));
        DynamicObject event = rows("hsas_prorationevent", "personchange.id", id)[0];
        assertEquals(FILE, event.getLong("salaryfile.id"));
        assertEquals(RULE, event.getLong("prorationgenrule.id"));
        assertEquals(day("2024-03-15"), event.getDate("prorationdate"));
        // The event's salary item comes from the rule's salaryitem collection, here the only
        // seeded item.
        assertEquals(ITEM, event.getDynamicObjectCollection("salaryitem").get(0).getLong("fbasedataid_id"));
        assertEquals("1", event.getString("referencestatus"));
    }

    @Test
    void aValidRecordOfTheSameFileReasonAndDayIsReused() throws Exception {
        PersonChangeServiceHelper helper = PersonChangeServiceHelper.getInstance();
        List<Map<String, Object>> first = new ArrayList<>(Arrays.asList(item(FILE, REASON, day("2024-03-15")),
                item(FILE, REASON, day("2024-03-15"))));
        DynamicObject[] made = helper.createPersonChange(PersonChangeSourceEnum.COLLA.getCode(), first);
        List<Map<String, Object>> again = new ArrayList<>();
        again.add(item(FILE, REASON, day("2024-03-15")));
        DynamicObject[] reused = helper.createPersonChange(PersonChangeSourceEnum.COLLA.getCode(), again);

        // Both identical items map to one created record. A later call with the same file, reason
        // and day returns that record's key instead of inserting another row.
        assertEquals(1, made.length);
        assertEquals(first.get(0).get("personChange"), first.get(1).get("personChange"));
        assertEquals(made[0].getPkValue(), reused[0].getPkValue());
        assertEquals(Boolean.TRUE, again.get(0).get("success"));
        assertEquals(1, rows("hsas_personchange", "salaryfile.id", FILE).length);
    }

    @Test
    void missingOrUnusableInputIsRefusedPerItem() throws Exception {
        PersonChangeServiceHelper helper = PersonChangeServiceHelper.getInstance();
        List<Map<String, Object>> manual = new ArrayList<>();
        // Manual path with both reason and date missing: one message lists both fields.
        manual.add(item(FILE, null, null));
        helper.genPersonChangeForSalaryFile(manual);

        // Change dates are passed as text here, where the other paths pass Date values.
        List<Map<String, Object>> itf = new ArrayList<>(Arrays.asList(item(3000000999L, REASON, "2024-03-15"),
                item(3000000102L, REASON, "2024-03-15"), item(FILE, 3000000998L, "2024-03-15"),
                item(FILE, 3000000202L, "2024-03-15"), item(FILE, REASON, "2024-03-15")));
        // Only the first four items get a source. Each of them fails on its own file or reason
        // check, and the fifth, otherwise valid, fails only because it has no source.
        for (int i = 0; i < 4; i++) {
            itf.get(i).put("source", "5");
        }
        Map<String, Object> result = helper.genPersonChangeIF(itf);
        Threads.awaitIdle();

        assertEquals("必录项未录入：变动原因、变动日期", manual.get(0).get("message"));
        // The interface call returns the same item list under "result", with a message on each
        // entry.
        assertEquals(itf, result.get("result"));
        assertEquals("薪资档案不存在。", itf.get(0).get("message"));
        assertEquals("薪资档案不是已审核状态，不允许生成变动记录。", itf.get(1).get("message"));
        assertEquals("变动原因不存在。", itf.get(2).get("message"));
        assertEquals("变动原因不可用，不允许生成变动记录。", itf.get(3).get("message"));
        assertEquals("必录项未录入：来源", itf.get(4).get("message"));
        // No item in either batch passes, so nothing is stored for the file.
        assertEquals(0, rows("hsas_personchange", "salaryfile.id", FILE).length);
    }

    @Test
    void aFullCodeRuleFailsTheBatchAndIsFlaggedForBizData() throws Exception {
        // A code rule for hsas_personchange whose serial has already reached its maxserial of 1
        // leaves no number to hand out.
        seed("{'store':{'bos_coderule':[{'id':3000000501,'number':'hsas_personchange','maxserial':1,'serial':1}]}}");
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(item(FILE, REASON, day("2024-03-15")));

        Map<String, Object> result = PersonChangeServiceHelper.getInstance()
                .genPersonChange(PersonChangeSourceEnum.BIZDATA.getCode(), params);

        assertEquals(Boolean.FALSE, result.get("success"));
        // The whole batch fails, and the result carries the STEP_SIZE_IS_FULL key as a flag for
        // the biz-data caller alongside the per-item message.
        assertTrue(result.containsKey(PersonChangeServiceHelper.STEP_SIZE_IS_FULL));
        assertEquals("编码规则流水号已用完，生成人员变动记录失败，请调整编码规则配置。", params.get(0).get("message"));
        assertEquals(0, rows("hsas_personchange", "salaryfile.id", FILE).length);
    }

    @Test
    void eventsAreGeneratedOncePerRuleAndNotForAReasonWithoutRule() {
        // Change 3000000601 uses the reason the rule covers; 3000000602 uses reason 3000000203,
        // which no rule lists.
        seed("{'store':{'hsas_personchange':[{'id':3000000601,'status':'1','salaryfile':3000000101,"
                + "'changereason':3000000201,'changedate':'2024-03-15'},{'id':3000000602,'status':'1',"
                + "'salaryfile':3000000101,'changereason':3000000203,'changedate':'2024-03-15'}]}}");
        DynamicObject[] changes = Store.get().load("hsas_personchange", null, null, "id asc", 0, -1);

        List<Map<String, Object>> result = PersonChangeServiceHelper.generateProrationEvent(changes);
        // Running generation again on the first change must not add a second event, which the
        // final count of 1 confirms.
        PersonChangeServiceHelper.generateProrationEvent(new DynamicObject[] {changes[0]});

        assertEquals(200, result.get(0).get("code"));
        // Results come back in input order, with code 200 for the covered change and 400 for the
        // one without a rule.
        assertEquals(400, result.get(1).get("code"));
        assertEquals("1", Store.get().findById("hsas_personchange", 3000000601L).getString("generatedstatus"));
        DynamicObject without = Store.get().findById("hsas_personchange", 3000000602L);
        // A change without a rule keeps generatedstatus '0' and records the reason in errormsg
        // instead of failing the batch.
        assertEquals("0", without.getString("generatedstatus"));
        assertEquals("变动原因未配置折算事件生成规则，不生成折算事件。", without.getString("errormsg"));
        assertEquals(1, Store.get().load("hsas_prorationevent", null, null, null, 0, -1).length);
    }

    @Test
    void abandoningThroughTheInterfaceAbandonsFreeEventsAndKeepsThoseInUse() {
        // PC1 has a free event, PC2 already has status '0', and PC3's event 3000000702 is linked
        // through hsas_calprorationrel to a payroll task. That link is what keeps it from being
        // abandoned.
        seed("{'store':{'hsas_personchange':[{'id':3000000601,'number':'PC1','status':'1','generatedstatus':'1',"
                + "'salaryfile':3000000101},{'id':3000000602,'number':'PC2','status':'0','salaryfile':3000000101},"
                + "{'id':3000000603,'number':'PC3','status':'1','generatedstatus':'1','salaryfile':3000000101}],"
                + "'hsas_prorationevent':[{'id':3000000701,'personchange':3000000601,'status':'C'},"
                + "{'id':3000000702,'personchange':3000000603,'status':'C'}],"
                + "'hsas_calpayrolltask':[{'id':3000000801,'name':'三月算薪','taskstatus':'2'}],"
                + "'hsas_calprorationrel':[{'id':3000000901,'prorationevent':3000000702,'caltask':3000000801}]}}");
        List<Map<String, Object>> params = new ArrayList<>();
        // The ids cover a live change, an already abandoned one, an unknown id, a null and a
        // change whose event is in use, in that order.
        for (Long id : Arrays.asList(3000000601L, 3000000602L, 3000000699L, null, 3000000603L)) {
            Map<String, Object> item = new HashMap<>();
            item.put("personChange", id);
            params.add(item);
        }

        PersonChangeServiceHelper.getInstance().abandonPersonChangeIF(params);

        assertEquals("0", Store.get().findById("hsas_personchange", 3000000601L).getString("status"));
        assertEquals("E", Store.get().findById("hsas_prorationevent", 3000000701L).getString("status"));
        // The already-abandoned case prefixes the message with the record's number.
        assertEquals("PC2：该数据已废弃。", params.get(1).get("message"));
        assertEquals("该人员变动记录不存在。", params.get(2).get("message"));
        assertEquals("必录项未录入：人员变动记录ID", params.get(3).get("message"));
        DynamicObject inUse = Store.get().findById("hsas_personchange", 3000000603L);
        // The change still ends with status '0', but errormsg names the referencing task and its
        // event keeps status 'C'.
        assertEquals("0", inUse.getString("status"));
        assertEquals("折算事件已被算薪任务“三月算薪”引用，无法废弃。", inUse.getString("errormsg"));
        assertEquals("C", Store.get().findById("hsas_prorationevent", 3000000702L).getString("status"));
    }

    @Test
    void abandoningFromBizDataDropsTheRowsAndAbandonsOnlyChangesLeftWithout() {
        // Change 3000000601 has two biz-data rows and 3000000602 has one. The cycle is stored as
        // text while the items below pass it as a Long.
        seed("{'store':{'hsas_personchange':[{'id':3000000601,'status':'1','salaryfile':3000000101},"
                + "{'id':3000000602,'status':'1','salaryfile':3000000101}],"
                + "'hsas_personchgbizdata':[{'id':3000001001,'personchange':3000000601,'bizdataid':11,'cycle':'1'},"
                + "{'id':3000001002,'personchange':3000000601,'bizdataid':12,'cycle':'1'},"
                + "{'id':3000001003,'personchange':3000000602,'bizdataid':13,'cycle':'2'}]}}");
        List<Map<String, Object>> params = new ArrayList<>();
        // Each pair is a bizDataId and a cycle: two exact matches, one with the wrong cycle and
        // one with no cycle.
        for (Object[] key : new Object[][] {{11L, 1L}, {13L, 2L}, {12L, 9L}, {14L, null}}) {
            Map<String, Object> item = new HashMap<>();
            item.put("bizDataId", key[0]);
            item.put("cycle", key[1]);
            params.add(item);
        }

        // Source "2" takes the biz-data route: a row is removed only when both bizDataId and cycle
        // match.
        Map<String, Object> result = new PersonChangeService().abandonPersonChange("2", params);

        assertEquals(Boolean.TRUE, result.get("success"));
        assertNull(Store.get().findById("hsas_personchgbizdata", 3000001001L));
        assertNull(Store.get().findById("hsas_personchgbizdata", 3000001003L));
        assertNotNull(Store.get().findById("hsas_personchgbizdata", 3000001002L));
        // 3000000601 keeps status '1' because row 3000001002 (bizDataId 12) still refers to it.
        // 3000000602 lost its only row and is abandoned.
        assertEquals("1", Store.get().findById("hsas_personchange", 3000000601L).getString("status"));
        assertEquals("0", Store.get().findById("hsas_personchange", 3000000602L).getString("status"));
        assertEquals("必录项未录入：循环项", params.get(3).get("message"));
        assertEquals(Boolean.TRUE, params.get(0).get("success"));
    }
}
