/*
 * Runs AttIntegrateBatchMsgPublishTask against a seeded batch log table and reads the messages
 * captured on the attendance integration queue. With no context given, one message is expected per
 * log in msgstate 0, sent as that log's creator. Each sent log then moves to msgstate 1, and the
 * current request context is left with user id 1. With a context built for user 3000006009, every
 * message carries that user instead.
 */
package kd.swc.hsas.business.attintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.stub.Mq;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;

class AttIntegrateBatchMsgPublishTaskTest extends StandInTest {

    /**
     * Queue name whose captured messages Mq.messages returns in send order.
     */
    private static final String QUEUE = "kd.swc.hscs.attdataintegrate_queue";

    private static void seedLogs() {
        // Two logs wait in msgstate 0 with different creators. The third is already in state 1 and
        // is not sent, which is why two messages are expected.
        seed("{'store':{'bos_user':[{'id':3000006001},{'id':3000006002}],'hsas_attintegbatchlog':["
                + "{'id':3000007001,'msgstate':'0','creator':3000006001},"
                + "{'id':3000007002,'msgstate':'0','creator':3000006002},"
                + "{'id':3000007003,'msgstate':'1','creator':3000006001}]}}");
    }

    @Test
    void publishesEachPendingBatchLogAsItsCreatorAndMarksItComplete() throws Exception {
        seedLogs();

        new AttIntegrateBatchMsgPublishTask(null).call();

        List<DynamicObject> sent = Mq.messages(QUEUE);
        assertEquals(2, sent.size());
        JSONObject first = JSON.parseObject(sent.get(0).getString("body"));
        assertEquals(3000007001L, first.getLongValue("batchLogId"));
        assertEquals(3000006001L, first.getLongValue("creatorId"));
        // Each message's userid follows its log's creator, so the two sends run as two different
        // users.
        assertEquals(3000006001L, sent.get(0).getLong("userid"));
        assertEquals(3000006002L, sent.get(1).getLong("userid"));
        assertEquals("1", Store.get().findById("hsas_attintegbatchlog", 3000007001L).getString("msgstate"));
        assertEquals("1", Store.get().findById("hsas_attintegbatchlog", 3000007002L).getString("msgstate"));
        // After the run the thread's context is back at user 1, so switching to each creator does
        // not carry over to the caller.
        assertEquals(1L, RequestContext.get().getCurrUserId());
    }

    @Test
    void aGivenContextPublishesAsItsUser() throws Exception {
        seedLogs();
        RequestContext given = RequestContextCreator.createBatch("swc", "swc_account", "3000006009", 100000L,
                Lang.zh_CN, false);
        // The thread's own context is replaced with an empty one, so the user seen on the messages
        // can only come from the given context.
        RequestContext.set(new RequestContext());

        new AttIntegrateBatchMsgPublishTask(given).call();

        for (DynamicObject sent : Mq.messages(QUEUE)) {
            assertEquals(3000006009L, sent.getLong("userid"));
        }
        assertEquals(2, Mq.messages(QUEUE).size());
    }
}
