/*
 * Finds batch log records in hsas_attintegbatchlog whose msgstate is "0", publishes one message
 * per record carrying its id and creator id, then marks each record complete and saves it. As a
 * Callable it installs the supplied RequestContext on the running thread when one was given, and
 * always restores the context captured at the start of call(). The first exception stops the loop
 * and is logged; records handled before it stay marked complete.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.mq.AttIntegratePublisher;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.MessageStateEnum;

public class AttIntegrateBatchMsgPublishTask implements Callable {
    private final static Log LOGGER = LogFactory.getLog(AttIntegrateBatchMsgPublishTask.class);
    private RequestContext requestContext;

    public AttIntegrateBatchMsgPublishTask(RequestContext requestContext){
        this.requestContext = requestContext;
        // The handler is installed on the thread that builds the task, not necessarily on the
        // thread that later runs call().
        Thread.currentThread().setUncaughtExceptionHandler((t,e)->{LOGGER.warn("AttIntegrateBatchMsgPublishTask Error occurs",e);});
    }

    @Override
    public Object call() throws Exception {
        if (requestContext != null){
            RequestContext.copyAndSet(requestContext);
        }
        RequestContext cacheRequestContet = RequestContext.get();

        // 获取待处理batchLog
        SWCDataServiceHelper batchLogHelper = new SWCDataServiceHelper("hsas_attintegbatchlog");
        QFilter filter = new QFilter("msgstate", "=", "0");
        DynamicObject[] batchLogs = batchLogHelper.query("id,msgstate,creator.id", new QFilter[]{filter});
        try{
            for (DynamicObject batchLog : batchLogs) {
                Long batchLogId = batchLog.getLong("id");
                Long creatorId = batchLog.getLong("creator.id");
                // 应对requestContext 为null的情况，制造新的requestCotext
                if (requestContext == null){
                    // With no supplied context, a batch context is created for each record with
                    // its creator as the user, taking tenant, account, org and language from the
                    // context captured at the start.
                    RequestContextCreator.createBatch(cacheRequestContet.getTenantId(),
                            cacheRequestContet.getAccountId(), String.valueOf(creatorId), cacheRequestContet.getOrgId(),
                            cacheRequestContet.getLang(), false);
                }
                // 发送mq
                Map<String,Object> param = new HashMap<>(2);
                param.put("batchLogId",batchLogId);
                param.put("creatorId",creatorId);
                AttIntegratePublisher.publishIntegrateBatchMsg(param);

                // 更新批次日志
                batchLog.set("msgstate", MessageStateEnum.COMPLETE.getCode());
                batchLogHelper.saveOne(batchLog);
            }
        }catch (Exception e){
            LOGGER.error("AttIntegrateBatchMsgPublishTask :", e);
            return null;
        }finally {
            RequestContext.copyAndSet(cacheRequestContet);
        }
        return null;
    }
}
