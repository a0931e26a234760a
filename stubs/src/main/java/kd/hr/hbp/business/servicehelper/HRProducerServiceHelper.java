/*
 * Stand-in for the HR platform's HRProducerServiceHelper: publishes one message to a queue of an
 * MQ region, through the MQ stand-in (kd.bos.stub.Mq).
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.stub.Mq;

public final class HRProducerServiceHelper {

    private HRProducerServiceHelper() {
    }

    public static void publish(String region, String queue, Object message) {
        Mq.publish(region, queue, message);
    }
}
