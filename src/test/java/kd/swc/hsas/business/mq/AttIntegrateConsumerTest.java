/*
 * Publishes messages to the attendance integration queue and checks what its consumer leaves
 * behind. A valid message must be acknowledged and produce one hsas_attintegbatchlog row per file,
 * plus one message per row on the batch queue that carries the row id and the creator. A message
 * missing fileQuantity must be denied, with no log rows written.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Mq;
import kd.bos.stub.StandInTest;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class AttIntegrateConsumerTest extends StandInTest {

    /**
     * The consumer under test takes messages published here, and its outcome is kept as the
     * message status.
     */
    private static final String QUEUE = "kd.swc.hsas.attintegrate_queue";
    /**
     * The queue the consumer forwards each batch to.
     */
    private static final String BATCH_QUEUE = "kd.swc.hscs.attdataintegrate_queue";

    @Test
    void dispatchesOneBatchPerFileAndPublishesEachBatchToTheIntegrationQueue() {
        seed("{'store':{'bos_user':[{'id':3000006001}]}}");
        Map<String, Object> msg = new HashMap<>();
        msg.put("version", "V2024-03");
        // fileQuantity 2 yields two log rows and two forwarded messages.
        msg.put("fileQuantity", 2);
        msg.put("creatorId", 3000006001L);

        HRProducerServiceHelper.publish("swc", QUEUE, msg);

        assertEquals(Mq.ACK, Mq.messages(QUEUE).get(0).getString("status"));
        List<DynamicObject> logs = Store.get().all("hsas_attintegbatchlog");
        assertEquals(2, logs.size());
        List<DynamicObject> sent = Mq.messages(BATCH_QUEUE);
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("V2024-03", logs.get(i).getString("version"));
            assertEquals("1", logs.get(i).getString("datatype"));
            assertEquals("1", logs.get(i).getString("msgstate"));
            JSONObject body = JSON.parseObject(sent.get(i).getString("body"));
            // Each forwarded body names its log row by id and carries the incoming message's
            // creatorId.
            assertEquals(logs.get(i).getLong("id"), body.getLongValue("batchLogId"));
            assertEquals(3000006001L, body.getLongValue("creatorId"));
            // Forwarded messages stay waiting because nothing in this test consumes the batch
            // queue.
            assertEquals(Mq.WAITING, sent.get(i).getString("status"));
        }
    }

    @Test
    void aMessageWithoutFileQuantityIsDenied() {
        Map<String, Object> msg = new HashMap<>();
        msg.put("version", "V2024-03");
        msg.put("creatorId", 3000006001L);

        HRProducerServiceHelper.publish("swc", QUEUE, msg);

        DynamicObject received = Mq.messages(QUEUE).get(0);
        assertEquals(Mq.DENY, received.getString("status"));
        // Without fileQuantity the consumer fails with a NullPointerException. The message is
        // denied, and the failure comes before any log row is written.
        assertTrue(received.getString("error").contains("NullPointerException"));
        assertTrue(Store.get().all("hsas_attintegbatchlog").isEmpty());
    }
}
