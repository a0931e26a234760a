/*
 * Part of the platform stand-in: the message queue. A publish (region, queue, body) keeps the
 * message as a bos_mqmessage row (region, queue, body as JSON text, the publishing user, status)
 * and delivers it to the consumer registered for the queue in mq/consumers.properties
 * (queue=consumer class; every such resource on the class path counts). The body travels
 * serialized, so it must be Serializable and the consumer gets a copy. The consumer runs at once,
 * in a copy of the publisher's context and in a transaction of its own. Its acker's decision is
 * the message's status (ack, deny, discard); a consumer that returns without deciding acknowledges
 * the message, one that throws without deciding leaves it denied (to be delivered again), and the
 * error is kept on the row. A message for a queue whose consumer is not in this build (another
 * app's) stays "waiting".
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.HRMessageConsumer;

public final class Mq {

    public static final String ENTITY = "bos_mqmessage";
    public static final String WAITING = "waiting";
    public static final String ACK = "ack";
    public static final String DENY = "deny";
    public static final String DISCARD = "discard";

    private static Properties consumers;

    private Mq() {
    }

    /** Keeps the message and delivers it to the queue's consumer; answers the message id. */
    public static String publish(String region, String queue, Object body) {
        if (body != null && !(body instanceof Serializable)) {
            throw new IllegalArgumentException("message body is not serializable: " + body.getClass().getName());
        }
        Object copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(body));
        DynamicObject row = new DynamicObject(Metadata.get(ENTITY));
        row.set("region", region);
        row.set("queue", queue);
        row.set("body", JSON.toJSONString(body));
        row.set("userid", RequestContext.get().getCurrUserId());
        String consumerClass = consumers().getProperty(queue);
        row.set("consumer", consumerClass);
        row.set("status", WAITING);
        keep(row);
        String messageId = String.valueOf(row.getPkValue());
        if (consumerClass != null) {
            deliver(row, consumerClass.trim(), copy, messageId);
        }
        return messageId;
    }

    /** The messages published to a queue, in publishing order. */
    public static List<DynamicObject> messages(String queue) {
        return java.util.Arrays.asList(Store.get().load(ENTITY, null,
                new QFilter[]{new QFilter("queue", "=", queue)}, "id", 0, -1));
    }

    private static void deliver(DynamicObject row, String consumerClass, Object body, String messageId) {
        HRMessageConsumer consumer;
        try {
            consumer = (HRMessageConsumer) Class.forName(consumerClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("consumer " + consumerClass + " cannot be created", e);
        }
        Acker acker = new Acker();
        RequestContext publisher = RequestContext.get();
        RequestContext.copyAndSet(publisher);
        Tx.Scope scope = Tx.begin(true);
        RuntimeException error = null;
        try {
            consumer.consumeMessage(body, messageId, false, acker);
        } catch (RuntimeException e) {
            error = e;
        } finally {
            Tx.close(scope);
            RequestContext.set(publisher);
        }
        String status = acker.decision != null ? acker.decision : error == null ? ACK : DENY;
        row.set("status", status);
        row.set("error", error == null ? null : String.valueOf(error.getMessage()));
        keep(row);
    }

    /** Saves the message row in a transaction of its own, so no rollback of the caller undoes it. */
    private static void keep(DynamicObject row) {
        Tx.Scope scope = Tx.begin(true);
        try {
            Store.get().save(new DynamicObject[]{row});
        } finally {
            Tx.close(scope);
        }
    }

    private static synchronized Properties consumers() {
        if (consumers == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> urls = Mq.class.getClassLoader().getResources("mq/consumers.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            consumers = all;
        }
        return consumers;
    }

    /** The acker of one delivery: the consumer's first decision counts. */
    private static final class Acker implements MessageAcker {

        private String decision;

        @Override
        public void ack(String messageId) {
            decide(ACK);
        }

        @Override
        public void deny(String messageId) {
            decide(DENY);
        }

        @Override
        public void discard(String messageId) {
            decide(DISCARD);
        }

        private void decide(String value) {
            if (decision == null) {
                decision = value;
            }
        }
    }
}
