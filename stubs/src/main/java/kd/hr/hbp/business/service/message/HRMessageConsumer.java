/*
 * Stand-in for the HR platform's HRMessageConsumer: the base of an MQ consumer. The MQ stand-in
 * (kd.bos.stub.Mq) creates the consumer registered for a queue and hands it each message published
 * there, with the message id, whether it is a repeat delivery, and the acker that settles it.
 */
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {

    public abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
