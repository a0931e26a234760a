/*
 * Reads the version, file count, creator id and data type from a map-shaped queue message and
 * passes them to AttIntegrateManager.dispatchTask. Any failure is logged, denied through the acker
 * and rethrown as a KDBizException that carries the full stack trace.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsas.business.attintegrate.AttIntegrateManager;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 综合工时明细任务队列消费
 */
public class AttIntegrateConsumer extends HRMessageConsumer {
    private static final Log log = LogFactory.getLog(AttIntegrateConsumer.class);

    @Override
    public void consumeMessage(Object msg, String msgId, boolean resend, MessageAcker acker) {
        try {
            log.info("message id:{}, body -> {}", msgId, msg);
            Map<String, Object> message = (Map)msg;

            String version = (String)message.get("version");
            // The int cast unboxes, so a missing or non-Integer fileQuantity throws here and ends
            // in the catch below.
            int fileQuantity = (int)message.get("fileQuantity");
            Long creatorId = (Long)message.get("creatorId");
            // A message without a dataType entry is dispatched with "1".
            String dataType = (String)message.getOrDefault("dataType", "1");

            AttIntegrateManager attIntegrateManager = new AttIntegrateManager();
            attIntegrateManager.dispatchTask(version,fileQuantity,creatorId,dataType);

        } catch (Exception e) {
            log.error("message consume error,id:{}, body -> {}, error:{}", msgId, msg, e);
            acker.deny(msgId);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }
}
