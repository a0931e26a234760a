/*
 * Handles a tax service's callbacks for hsas_taxcalapitask records and creates new tasks through
 * pluggable handlers. A task's type record names a handler class, instantiated through
 * TypesContainer, which does the type-specific work while this helper keeps the task and its
 * hsas_taxdirecttaskrecord rows current. The accept-ID callback stores the ID and closes the open
 * type "1" record before the handler runs; the query-result callback decrypts and stores the
 * response, re-queries while it is in progress, and otherwise hands it to the handler. Failures go
 * through handleFailData in their own transaction, and task creation starts one dispatch loop per
 * tax unit.
 */
package kd.swc.hsas.business.cntax.apitask;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.business.internal.spi.TaxApiTaskHandler;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsas.business.cntax.apitask.handler.TaxDirectConnectHandlerHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.encrypt.util.AESGCMUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @desc : call back to 调用本地业务
 */
public class TaxApiTaskServiceHelper {

    private static final Log logger = LogFactory.getLog(TaxApiTaskServiceHelper.class);

    /**
     * Entity whose number field matches a TaxApiTaskTypeEnum code and whose classname field holds
     * the handler to instantiate.
     */
    private static final String ENTITY_TASK_TYPE = "hsas_taxapitasktype";

    /**
     * 个税服务创建任务返回受理id回调API
     *
     * @param taskId 任务ID
     * @param acceptId 受理ID
     * @return Map
     */
    public static Map<String, Object> handleAcceptIdCallback(String taskId, String acceptId) {
        logger.info("handleAcceptIdCallback start,taskId = {},acceptId = {}", taskId, acceptId);
        // 查询任务 保存acceptId
        long id = Long.parseLong(taskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject task = helper.loadSingle(id);
        // A task ID that parses but matches no row yields an error result; a non-numeric ID has
        // already thrown NumberFormatException above.
        if (task == null) {
            logger.error("task not found, taskId={}", taskId);
            return buildErrorResult(
                ResManager.loadKDString("未找到对应的任务记录，任务ID：{0}", "TaxApiTaskServiceHelper_1", "swc-hsas-business", taskId));
        }
        if (SWCStringUtils.isEmpty(acceptId)) {
            logger.error("tax service create task fail,acceptId is empty,task = {}", taskId);
            // 个税服务创建任务失败，受理ID为空。
            String message = ResManager.loadKDString("个税服务创建任务失败，受理ID为空。", "TaxApiTaskServiceHelper_5",
                "swc-hsas-business", new Object[0]);
            // With an empty accept ID the task is marked failed against record type "1", and
            // because acceptId is empty handleFailData matches that record by task, type and
            // status alone; the callback is still answered with success and a null message.
            handleFailData(taskId, acceptId, message, "1");
            return buildSuccessResult(null);
        }
        // 保存 acceptId
        task.set("acceptid", acceptId);
        // Only a non-empty accept ID moves the task to ACCEPTED and stamps the accept and modify
        // times before the handler is called.
        task.set("status", TaxCalApiTaskStatusEnum.ACCEPTED.getCode());
        task.set("accepttime", new Date());
        task.set("modifytime", new Date());
        helper.updateOne(task);

        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", QCP.equals, id);
        filter.and(new QFilter("tasktype", QCP.equals, "1"));
        filter.and(new QFilter("taskstatus", QCP.equals, TaxDirectTaskStatusEnum.UNPROCESSED.getCode()));
        // Looks up the still-unprocessed type "1" record for this task; if none exists, the task
        // is still saved and the handler still runs.
        DynamicObject logData =
            logHelper.loadOne("id,reciveid,taskstatus,endtime,modifytime", new QFilter[] {filter});

        if (logData != null) {
            logData.set("taskstatus", TaxDirectTaskStatusEnum.COMPLETED.getCode());
            logData.set("endtime", new Date());
            logData.set("modifytime", new Date());
            // The accept ID is copied onto the record as reciveid, a field handleFailData filters
            // on when it has a non-empty accept ID.
            logData.set("reciveid", acceptId);
            logHelper.updateOne(logData);
        }
        logger.info("saved acceptId={} for taskId={}", acceptId, taskId);

        TaxApiTaskHandler handler = resolveHandler(task);
        if (handler == null) {
            return buildErrorResult(ResManager.loadKDString("不支持的任务类型：{0}", "TaxApiTaskServiceHelper_2", "swc-hsas-business",
                task.getString("tasktype.number")));
        }
        logger.info("invoke biz handler");
        // The handler's map is returned as is, so its success and message keys become the
        // callback's answer.
        return handler.acceptIdCallback(taskId, acceptId);
    }

    /**
     * 个税服务通过受理id查询结果的回调
     *
     * @param taskId 任务ID
     * @param queryResponse 查询响应（加密）
     * @return Map
     */
    public static Map<String, Object> handleQueryResultCallback(String taskId, String queryResponse) {
        logger.info("handleQueryResultCallback start,taskId = {}", taskId);
        long id = Long.parseLong(taskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject task = helper.loadSingle(id);
        if (task == null) {
            logger.error("task not found, taskId={}", taskId);
            return buildErrorResult(
                ResManager.loadKDString("未找到对应的任务记录，任务ID：{0}", "TaxApiTaskServiceHelper_1", "swc-hsas-business", taskId));
        }

        // The response is decrypted with this task's own secretkey and the plaintext is persisted
        // before any parsing, so it stays in queryresparams even if parsing or the handler fails.
        task.set("queryresparams", AESGCMUtils.decrypt(queryResponse, task.getString("secretkey")));
        helper.updateOne(task);
        logger.info("saved queryResponse for taskId={}", taskId);
        // 读取上方保存的待处理信息（queryresparams 为解密后的明文JSON）
        String decryptedResponse = task.getString("queryresparams");
        Map<String, Object> responseMap = SerializationUtils.fromJsonString(decryptedResponse, Map.class);

        // A response code of 0700, which the code treats as still in progress, is handled here
        // without calling the handler; any other code, or a body that parses to null, goes to the
        // handler.
        if (responseMap != null && "0700".equals(responseMap.get("code"))) {
            // 当前状态
            String taskStatus = task.getString("status");
            // 检查任务是否已经结束，如果已结束则跳过查询
            if (TaxCalApiTaskStatusEnum.END.getCode().equals(taskStatus)
                || TaxCalApiTaskStatusEnum.FAILED.getCode().equals(taskStatus)) {
                // A task already in END or FAILED is answered with success and not queried again,
                // so a late callback does not restart it.
                logger.info("task already finished/failed (status={}), skip re-query, taskId={}", taskStatus, taskId);
                return buildSuccessResult(
                    ResManager.loadKDString("任务已经结束", "TaxApiTaskServiceHelper_3", "swc-hsas-business", new Object[0]));
            }
            // 任务进行中，重新发起查询
            logger.info("task in progress (code=0700), taskId={}, response={}", taskId, decryptedResponse);
            String acceptId = task.getString("acceptid");
            // Otherwise the query by accept ID is started again through the hscs
            // ITaxApiTaskExecService, after which this callback answers with success.
            DispatchServiceHelper.invokeBizService("swc", "hscs", "ITaxApiTaskExecService", "callBackQueryByAcceptId",
                new Object[] {taskId, acceptId});
            logger.info("task query  continue processing, taskId={}", taskId);
            return buildSuccessResult(
                ResManager.loadKDString("任务进行中，已重新发起查询", "TaxApiTaskServiceHelper_0", "swc-hsas-business", new Object[0]));
        }
        // 受理ID
        String acceptId = task.getString("acceptid");

        // 调用业务处理器
        TaxApiTaskHandler handler = resolveHandler(task);
        if (handler == null) {
            return buildErrorResult(ResManager.loadKDString("不支持的任务类型：{0}", "TaxApiTaskServiceHelper_2", "swc-hsas-business",
                task.getString("tasktype.number")));
        }
        logger.info("invoke biz queryResultCallback");
        Map<String, Object> result = null;
        try {
            result = handler.queryResultCallback(taskId, acceptId);
        } catch (Exception ex) {
            logger.error("error occurred while invoking biz queryResultCallback", ex);
            String msg = ResManager.loadKDString("处理结果时发生错误：{0}", "TaxApiTaskServiceHelper_4", "swc-hsas-business", ex.getMessage());
            result = buildErrorResult(msg);
            handleFailData(taskId, acceptId, msg, "2");
        }
        return result;
    }

    /**
     * Marks a task failed, closes its matching unprocessed record of the given type and runs the
     * type-specific failure handling, all in one new transaction; errors are logged and rolled
     * back, not rethrown, so callers carry on with their own result.
     */
    private static void handleFailData(String taskId, String acceptId, String errorMsg, String taskType) {
        long id = Long.parseLong(taskId);
        // 更新任务为失败状态【修改时间+说明+状态】
        if (errorMsg.length() > 255) {
            // Messages longer than 255 characters are cut to their first 254, so a 300-character
            // message is stored as 254 characters.
            errorMsg = errorMsg.substring(0, 254);
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject task = taskHelper.loadSingle(id);
        task.set("status", TaxCalApiTaskStatusEnum.FAILED.getCode());
        task.set("modifytime", new Date());
        task.set("message", errorMsg);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", QCP.equals, id);
        // The accept ID narrows the record match only when it is non-empty; otherwise any
        // unprocessed record of this task and type matches.
        if (SWCStringUtils.isNotEmpty(acceptId)) {
            filter.and(new QFilter("reciveid", QCP.equals, acceptId));
        }
        filter.and(new QFilter("taskstatus", QCP.equals, TaxDirectTaskStatusEnum.UNPROCESSED.getCode()));
        filter.and(new QFilter("tasktype", QCP.equals, taskType));
        DynamicObject taxTaskLog =
            helper.loadOne("id,taskstatus,modifytime,endtime,description", new QFilter[] {filter});

        // Fields are only set in memory here; nothing is written until the transaction below.
        if (taxTaskLog != null) {
            taxTaskLog.set("taskstatus", TaxDirectTaskStatusEnum.FAILED.getCode());
            taxTaskLog.set("modifytime", new Date());
            taxTaskLog.set("endtime", new Date());
            taxTaskLog.set("description", errorMsg);
        }
        // TX.requiresNew opens a separate transaction, so the task row, the record row and the
        // follow-up updates commit or roll back together.
        TXHandle tx = TX.requiresNew();
        try {
            taskHelper.updateOne(task);
            if (taxTaskLog != null) {
                helper.updateOne(taxTaskLog);
            }

            // The type number read from the task is compared with enum codes; a type outside these
            // four gets only the status updates above.
            String taskTypeNumber = task.getString("tasktype.number");
            if (TaxApiTaskTypeEnum.PERSON_REPORT.getCode().equals(taskTypeNumber)) {
                TaxDeclareHelper.updateTaxPersonRecordForFail(id, errorMsg);
            } else if (TaxApiTaskTypeEnum.SPECIAL_DEDUCTION.getCode().equals(taskTypeNumber)
                || TaxApiTaskTypeEnum.PENSION_REPORT.getCode().equals(taskTypeNumber)) {
                TaxDirectConnectHandlerHelper.handleCalTaskFailList(task, errorMsg);
            } else if (TaxApiTaskTypeEnum.TAX_CALCULATE.getCode().equals(taskTypeNumber)) {
                Map<String, Object> bizDataParams = TaxDirectConnectHandlerHelper.parseBizDataParams(task);
                // Only a Boolean.TRUE value under isRollBack selects rollback failure handling; a
                // missing key or any other value falls to the fail-list handling.
                boolean isRollBack = Boolean.TRUE.equals(bizDataParams.get("isRollBack"));
                if (isRollBack) {
                    TaxDirectConnectHandlerHelper.handleRollBackFailure(task, errorMsg);
                } else {
                    TaxDirectConnectHandlerHelper.handleCalTaskFailList(task, errorMsg);
                }
            }

        } catch (Exception ex) {
            logger.error("handleFailData fail", ex);
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    /**
     * Instantiates the handler named by the task type's classname field; a null instance is logged
     * with the type number and returned so callers answer with an unsupported-type error.
     */
    private static TaxApiTaskHandler resolveHandler(DynamicObject task) {
        // 任务类型实体上已配置 classname 字段为该任务对应的处理器全限定名
        String className = task.getString("tasktype.classname");
        // 通过 TypesContainer 根据 className 查找并创建 handler 实例
        TaxApiTaskHandler handler = TypesContainer.createInstance(className);
        if (handler == null) {
            String taskType = task.getString("tasktype.number");
            logger.error("no handler for taskType={}, className={}", taskType, className);
        }
        return handler;
    }

    /**
     * Error and success results share the success and message keys; message may be null, as on the
     * empty accept ID path.
     */
    private static Map<String, Object> buildErrorResult(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static Map<String, Object> buildSuccessResult(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("message", message);
        return result;
    }

    /**
     * createTaskApiTask
     *
     * @param taskTypeEnum taskTypeEnum
     * @param bizData bizData
     * @param param param
     * @return local api task map
     */
    public static Map<DynamicObject, List<DynamicObject>> createTaskApiTask(TaxApiTaskTypeEnum taskTypeEnum,
        List<DynamicObject> bizData, Map<String, Object> param) {
        // Looks up the task type by the enum code, instantiates its handler and lets it generate
        // tasks keyed by objects carrying a taxunit_id; null means no handler, and an empty or
        // null result skips dispatching.
        SWCDataServiceHelper typeHelper = new SWCDataServiceHelper(ENTITY_TASK_TYPE);
        QFilter filter = new QFilter("number", QCP.equals, taskTypeEnum.getCode());
        DynamicObject taskType = typeHelper.loadOne("id,number,name,classname", filter.toArray());
        String className = taskType.getString("classname");
        TaxApiTaskHandler handler = TypesContainer.createInstance(className);
        if (handler == null) {
            logger.error("no handler for taskType={}, className={}", taskTypeEnum.getCode(), className);
            return null;
        }
        Map<DynamicObject, List<DynamicObject>> generate = handler.generate(taskType, bizData, param);
        if (CollectionUtils.isEmpty(generate)) {
            return generate;
        }
        // Dispatch starts once per distinct tax unit because Set.add returns false for repeats:
        // keys with units 10, 10 and 20 start two loops, for 10 and 20.
        Set<Long> taxUnitIds = new HashSet<>(generate.size());
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : generate.entrySet()) {
            long taxUnitId = entry.getKey().getLong("taxunit_id");
            if (taxUnitIds.add(taxUnitId)) {
                triggerDispatch(taxUnitId);
            }
        }
        return generate;
    }

    /**
     * triggerDispatch
     *
     * @param taxUnitId taxUnitId
     */
    public static void triggerDispatch(long taxUnitId) {
        // The dispatch loop is submitted through ThreadPools.executeOnce rather than run inline in
        // this method.
        ThreadPools.executeOnce("TaxApiTaskServiceHelper.triggerDispatch", () -> {
            int res = (int)SWCMServiceUtils.invokeSWCService("hscs", "ITaxApiTaskExecService", "dispatchByTaxUnit",
                new Object[] {taxUnitId});
            int times = 0;
            // 任务数不为0时继续执行，最多再执行5次
            while (res > 0 && times++ < 5) {
                res = (int)SWCMServiceUtils.invokeSWCService("hscs", "ITaxApiTaskExecService", "dispatchByTaxUnit",
                    new Object[] {taxUnitId});
            }
        });
    }
}
