/*
 * Checks that publishBatchPayDetailMsg sends its map as a JSON body to the batch pay detail queue
 * in the swc region, recorded under user id 1 and left waiting. A map that the JSON writer cannot
 * serialize must raise a KDBizException and send nothing.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Mq;
import kd.bos.stub.StandInTest;

class BatchPayDetailPublisherTest extends StandInTest {

    private static final String QUEUE = "kd.swc.hscs.hscs_batchpaydetail_queue";

    @Test
    void publishesTheMapToTheBatchPayDetailQueue() {
        Map<String, Object> param = new HashMap<>();
        param.put("calTaskId", 3000001001L);
        param.put("batchNo", "PD-01");

        BatchPayDetailPublisher.publishBatchPayDetailMsg(param);

        DynamicObject sent = Mq.messages(QUEUE).get(0);
        assertEquals("swc", sent.getString("region"));
        // The body parses back into a map equal to the one passed in.
        assertEquals(param, JSON.parseObject(sent.getString("body"), HashMap.class));
        assertEquals(1L, sent.getLong("userid"));
        assertEquals(Mq.WAITING, sent.getString("status"));
    }

    @Test
    void aBodyThatCannotTravelIsABusinessErrorAndNothingIsSent() {
        Map<String, Object> param = new HashMap<>();
        // A bare Object value makes serialization fail.
        param.put("calTaskId", new Object());

        KDBizException e = assertThrows(KDBizException.class, () -> BatchPayDetailPublisher.publishBatchPayDetailMsg(param));

        assertTrue(e.getMessage().contains("cannot serialize"));
        // The failure happens before publishing, so the queue stays empty.
        assertTrue(Mq.messages(QUEUE).isEmpty());
    }
}
