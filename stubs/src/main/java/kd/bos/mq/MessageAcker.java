/*
 * Stand-in for the platform's MessageAcker: how a consumer settles a delivered message: ack
 * (done), deny (not done: to be delivered again) or discard (dropped). The MQ stand-in
 * (kd.bos.stub.Mq) records the decision on the message.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
