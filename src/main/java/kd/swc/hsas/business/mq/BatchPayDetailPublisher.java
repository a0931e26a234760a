/*
 * Sends a map built by the caller as one message to the batch pay detail queue in the swc MQ
 * region. If publishing fails, the error is logged and rethrown as a KDBizException carrying the
 * full stack trace.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 员工应发明细任务队列
 */
public class BatchPayDetailPublisher {
    private static final Log log = LogFactory.getLog(BatchPayDetailPublisher.class);

    private static final String MQ_REGION = "swc";
    private static final String HSAS_BATCHPAYDETAIL_QUEUE = "kd.swc.hscs.hscs_batchpaydetail_queue";

    /**
     * 生产员工应发明细任务消息
     *
     * @param param 参数map
     */
    public static void publishBatchPayDetailMsg(Map<String, Object> param) {
        log.info("publishBatchPayDetailMsg start");

        try {
            HRProducerServiceHelper.publish(MQ_REGION, HSAS_BATCHPAYDETAIL_QUEUE, param);

        } catch (Exception e) {
            log.error("send mq error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        // This line is reached only when publish returned normally.
        log.info("publishBatchPayDetailMsg end");
    }
}
