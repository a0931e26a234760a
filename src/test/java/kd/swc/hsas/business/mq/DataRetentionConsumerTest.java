/*
 * Runs the data retention consumer on messages that name data subjects of the hsas app. Privacy
 * relations map fields of an entity to anonymisation rules and name the person field that holds
 * the subject id. For the named employee the consumer rewrites the name and phone fields covered
 * by the replace rule with that rule's result, leaves other employees' records alone, and writes
 * one completed row to hrcs_privacyexec. A message without subject ids, or an app without any
 * privacy relation, is denied and nothing is recorded.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Mq;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class DataRetentionConsumerTest extends StandInTest {

    private static final String QUEUE = "kd.swc.hsas.dataretention_queue";

    /** An anonymisation rule's handler: its result is the rule's params. */
    public static class Mask {
        /**
         * Returns params unchanged, so a rule's result is always equal to its params.
         */
        public Object getPrivacyRuleResult(String params, Object context) {
            return params;
        }
    }

    /**
     * dataSubjectIdType 1 matches datasubjectidtype on the seeded relations. Called with no ids,
     * it builds the message the consumer treats as invalid.
     */
    private static Map<String, Object> message(String app, Long... subjectIds) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("bizAppId", app);
        msg.put("dataSubjectIdType", "1");
        msg.put("dataSubjectIds", new ArrayList<>(Arrays.asList(subjectIds)));
        return msg;
    }

    @Test
    void writesEachRuleResultIntoThePrivacyFieldsOfTheSubjectsRecordsAndMarksThemCompleted() {
        String mask = Mask.class.getName();
        // Both relations cover hsas_calperson through its employee field. The first links name and
        // phone to the replace rule with params ***. The second links remark to the custom rule
        // with params XXX.
        seed("{'store':{'bos_entityobject':[{'id':3000004001,'number':'hsas_calperson'}],"
                + "'hrcs_anonymousrule':[{'id':3000003001,'anonymoustype':'replace','params':'***','handleclass':'" + mask + "'},"
                + "{'id':3000003002,'anonymoustype':'custom','params':'XXX','handleclass':'" + mask + "'}],"
                + "'hrcs_privacyrelation':[{'id':3000002001,'bizapp':'hsas','datasubjectidtype':'1','anonymousid':3000003001,"
                + "'entityentry':[{'entity':3000004001,'privacyfield':'name','personfield':'employee','personfieldtype':'1'},"
                + "{'entity':3000004001,'privacyfield':'phone','personfield':'employee','personfieldtype':'1'}]},"
                + "{'id':3000002002,'bizapp':'hsas','datasubjectidtype':'1','anonymousid':3000003002,"
                + "'entityentry':[{'entity':3000004001,'privacyfield':'remark','personfield':'employee','personfieldtype':'1'}]}],"
                + "'hrpi_employee':[{'id':3000005001},{'id':3000005002}],"
                + "'hsas_calperson':[{'id':3000001001,'employee':3000005001,'name':'张三','phone':'13900000000','remark':'r1'},"
                + "{'id':3000001002,'employee':3000005002,'name':'李四','phone':'13800000000'}]}}");

        // Only employee 3000005001 is named, so only calperson 3000001001 should change.
        HRProducerServiceHelper.publish("swc", QUEUE, message("hsas", 3000005001L));

        assertEquals(Mq.ACK, Mq.messages(QUEUE).get(0).getString("status"));
        DynamicObject subject = Store.get().findById("hsas_calperson", 3000001001L);
        assertEquals("***", subject.getString("name"));
        assertEquals("***", subject.getString("phone"));
        // remark is mapped to the custom rule but keeps r1, while the fields of the replace rule
        // become ***.
        assertEquals("r1", subject.getString("remark"));
        assertEquals("李四", Store.get().findById("hsas_calperson", 3000001002L).getString("name"));
        List<DynamicObject> done = Store.get().all("hrcs_privacyexec");
        assertEquals(1, done.size());
        // One completion row is written for the one subject, with its id stored as a string.
        assertEquals("3000005001", done.get(0).getString("datasubjectid"));
    }

    @Test
    void anInvalidMessageOrAnAppWithoutPrivacyConfigurationIsDeniedAndNothingIsMarked() {
        // The first message has no subject ids and is denied as invalid. The second is valid, but
        // no relation is seeded in this test, so no privacy relation is found.
        HRProducerServiceHelper.publish("swc", QUEUE, message("hsas"));
        HRProducerServiceHelper.publish("swc", QUEUE, message("hsas", 3000005001L));

        List<DynamicObject> received = Mq.messages(QUEUE);
        assertEquals(Mq.DENY, received.get(0).getString("status"));
        assertEquals("message is invalid!", received.get(0).getString("error"));
        assertEquals(Mq.DENY, received.get(1).getString("status"));
        assertEquals("getPrivacyRelation return null!", received.get(1).getString("error"));
        assertTrue(Store.get().all("hrcs_privacyexec").isEmpty());
    }
}
