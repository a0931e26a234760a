/*
 * Casts each queue message body to a map and passes it to
 * InsuranceDataServiceHelper.dealInsuranceMsg, logging start and end. A failure is logged and
 * rethrown as a KDBizException whose error code is empty and whose message is the original one.
 * The acker is never called here.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsas.business.insurancedata.InsuranceDataServiceHelper;

/*
 * 参保数据MQ消费者
 */
public class InsuranceDataConsumer extends HRMessageConsumer {
    private static final Log log = LogFactory.getLog(InsuranceDataConsumer.class);

    @Override
    public void consumeMessage(Object msgBody, String messageId, boolean resend, MessageAcker acker) {
        consumeMessage((Map<String, Object>) msgBody);
    }

    private void consumeMessage(Map<String, Object> msgBody) {
        log.info("InsuranceDataConsumer.consumeMessage start");
        try {
            InsuranceDataServiceHelper service = new InsuranceDataServiceHelper();
            service.dealInsuranceMsg(msgBody);
        } catch (Exception ex) {
            log.error("InsuranceDataConsumer.consumeMessage error: ", ex);
            // Passing the exception as the cause keeps its stack trace. The end log below is
            // written only on success.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        log.info("InsuranceDataConsumer.consumeMessage end");
    }

}
