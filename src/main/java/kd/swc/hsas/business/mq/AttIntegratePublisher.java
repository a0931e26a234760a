/*
 * Sends a map built by the caller as one message to a fixed queue in the swc MQ region. If
 * publishing fails, the error is logged and rethrown as a KDBizException with the full stack
 * trace, so callers see it as a business error.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 综合工时明细任务队列
 */
public class AttIntegratePublisher {
    private static final Log log = LogFactory.getLog(AttIntegratePublisher.class);

    private static final String MQ_REGION = "swc";
    private static final String HSAS_INTEGRATE_BATCH_QUEUE = "kd.swc.hscs.attdataintegrate_queue";

    /**
     * 生产综合工时计算任务消息
     *
     * @param param 参数map
     */
    public static void publishIntegrateBatchMsg(Map<String, Object> param) {
        log.info("publishIntegrateBatchMsg start");

        try {
            HRProducerServiceHelper.publish(MQ_REGION, HSAS_INTEGRATE_BATCH_QUEUE, param);

        } catch (Exception e) {
            log.error("send mq error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        // This line is reached only when publish returned normally.
        log.info("publishIntegrateBatchMsg end");
    }
}
