/*
 * Runs a scheduled job that reads the scene string and the bill array from the parameter map and
 * hands both to OnHoldMsgHelper.sendOnHoldMsg; any failure is logged and rethrown as a
 * KDBizException whose message is the full stack trace text.
 */
package kd.swc.hsas.business.schedule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SendOnHoldMsgTask {
    private static final Log log = LogFactory.getLog(SendOnHoldMsgTask.class);

    public void execute(Map<String, Object> params) {
        String scene = (String) params.get("scene");
        DynamicObject[] onHoldBills = (DynamicObject[]) (DynamicObject[]) params.get("bills");
        try{
            OnHoldMsgHelper.sendOnHoldMsg(onHoldBills,scene);
        }
        catch(Exception ex){
            log.error("send_onhold_msg_err",ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }
}
