/*
 * Runs one person-level operation over a calculation task's persons as a background job, working
 * in batches and reporting progress after each one. execute resolves the person ids from an app
 * cache entry, from the params, or from every person under the task, then splits them into
 * batches. doOpBatch invokes the operation on a whole batch and, when failures cannot be matched
 * to persons, falls back to doOpIndividual. Failures collect into one shared failDetailList that
 * addFailDetail caps, and the list is serialized into every progress report. The finally block
 * always removes the cache entry, releases the task helper and ends the task with a status.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hsas.business.progress.CalPersonOPFailDetail;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

/**
 * 人员批量操作异步Task
 * 接收参数：
 *   - calTaskId: Long 薪酬任务ID
 *   - opEnum: CalPersonOperationEnum.name 操作枚举名称
 *   - calPersonIdsCacheKey: String 人员ID缓存键（可选）
 *   - calPersonIds: List<Long> 人员ID列表（可选，为空时查询全量）
 *   - operationParam: Map<String, String> 操作变量（可选）
 */
public class CalPersonOPAsyncTask extends CommonBizTask {

    /** 日志类 */
    private static final Log LOGGER = LogFactory.getLog(CalPersonOPAsyncTask.class);
    /** 默认分批大小 */
    private static final int DEFAULT_BATCH_SIZE = 100;
    /** 系统参数：分批大小 */
    private static final String SYS_PARAM_BATCH_SIZE = "SWC_HSAS_CALPERSONOP_BATCH_SIZE";
    /** 系统参数：分批间休眠时间（毫秒），用于测试取消提示 */
    private static final String SYS_PARAM_SLEEP_MS = "SWC_HSAS_CALPERSONOP_SLEEP_MS";
    /** 系统参数：失败明细最大展示数量 */
    private static final String SYS_PARAM_MAX_FAIL_DETAIL = "SWC_HSAS_CALPERSONOP_MAX_FAIL_DETAIL";

    /**
     * 后台任务执行入口
     *
     * @param requestContext 请求上下文
     * @param params 任务参数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 0. 调试：校验 params
        LOGGER.info("CalPersonOPAsyncTask.execute START, params={}", params != null ? params.keySet() : "null");
        // Returning here happens before the try block, so no progress is reported, no task end is
        // signalled and nothing is released.
        if (params == null || params.isEmpty()) {
            LOGGER.error("CalPersonOPAsyncTask.execute: params is null or empty, cannot proceed");
            return;
        }
        // ★★★ 关键：绑定 requestContext 到当前线程 ★★★
        Object rcFromParam = params.get("requestContext");
        // A context passed in the params takes precedence over whatever context the thread already
        // had; the resulting current context is then bound to this thread.
        if (rcFromParam instanceof RequestContext) {
            RequestContext.set((RequestContext) rcFromParam);
        }
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            RequestContextThreadBinder.bind(rc);
        }

        // 1. 从 params 中获取参数
        String taskId = this.taskId;
        // The cast assumes the caller stored a Long; any other type throws here, outside the try,
        // so the finally cleanup does not run.
        Long calTaskId = (Long) params.get("calTaskId");
        String opEnumName = (String) params.get("opEnum");
        CalPersonOperationEnum opEnum = CalPersonOperationEnum.getCalOperationEnum(opEnumName);
        // An unknown name also returns before the try, so the cache entry and the task helper are
        // left as they are.
        if (opEnum == null) {
            LOGGER.error("CalPersonOPAsyncTask: unknown opEnumName={}, cannot proceed", opEnumName);
            return;
        }
        // 优先从缓存获取 calPersonIds
        String calPersonIdsCacheKey = (String) params.get("calPersonIdsCacheKey");
        // The cache only counts as a hit when it returns a non-empty byte array; a null or missing
        // key, a miss or a read error all yield null and the params list is used instead.
        List<Long> calPersonIds = loadCalPersonIdsFromCache(calPersonIdsCacheKey);
        if (calPersonIds == null) {
            // 缓存未命中时直接从 params 获取
            calPersonIds = (List<Long>) params.get("calPersonIds");
        }
        Map<String, String> operationParam = (Map<String, String>) params.get("operationParam");
        // Read once per run, so a changed system parameter applies only to tasks started after the
        // change.
        int batchSize = getBatchSize();

        // 2. 初始化 TaskHelper
        HRBackgroundTaskHelper taskHelper = HRBackgroundTaskHelper.getInstance();
        LOGGER.info("CalPersonOPAsyncTask params: taskId={}, calTaskId={}, opEnumName={}, calPersonIds count={}, batchSize={}, operationParam={}",
            taskId, calTaskId, opEnumName, calPersonIds != null ? calPersonIds.size() : "null", batchSize, operationParam);

        // 3. 查询待处理人员ID列表（传入为空时触发全量）
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            LOGGER.info("CalPersonOPAsyncTask: calPersonIds is empty, querying all for calTaskId={}", calTaskId);
            // Only an empty or absent list triggers the full query, which takes every person of
            // the task regardless of opEnum.
            calPersonIds = queryAllCalPersonIds(calTaskId, opEnum);
        }
        // This path ends the task as success with zero counts before the try, so it calls
        // PayrollTaskHelper.release itself.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            LOGGER.warn("CalPersonOPAsyncTask: no calPersonIds found for calTaskId={}, opEnum={}, ending task as success", calTaskId, opEnumName);
            // 无人员，直接结束
            Map<String, Object> earlyEndMap = new HashMap<>(4);
            earlyEndMap.put("total", 0);
            earlyEndMap.put("finish", 0);
            earlyEndMap.put("fail", 0);
            taskHelper.feedbackProgress(taskId, 100, "", earlyEndMap);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                opEnum.getOperationKey());
            taskHelper.endTask(taskId, "success");
            return;
        }

        // 4. 分批处理（Try-Catch-Finally 结构）
        int totalCount = calPersonIds.size();
        // The partition count is a ceiling division, e.g. 250 ids with batchSize 100 gives (250 +
        // 99) / 100 = 3.
        LOGGER.info("CalPersonOPAsyncTask: totalCount={}, partitions count={}, starting batch processing",
            totalCount, (totalCount + batchSize - 1) / batchSize);
        // Lists.partition returns consecutive sublists, here sized 100, 100 and 50 for the example
        // above; only the last one can be shorter.
        List<List<Long>> partitions = Lists.partition(calPersonIds, batchSize);
        int handled = 0;
        int failCount = 0;
        List<CalPersonOPFailDetail> failDetailList = new ArrayList<>();
        // 记录状态标志（用于 finally 中的 endTask）
        boolean cancelled = false;
        boolean hasError = false;
        String errorMsg = null;

        try {
            int batchIndex = 0;
            for (List<Long> batchIds : partitions) {
                batchIndex++;
                LOGGER.info("CalPersonOPAsyncTask: batch {}/{}, batchIds count={}", batchIndex, partitions.size(), batchIds.size());
                // 4.1 检查取消请求
                TaskResult taskResult = taskHelper.getTaskResult(taskId);
                if (taskResult != null && taskResult.getCustomData() != null) {
                    Object cancelObj = taskResult.getCustomData().get("cancelled");
                    if (Boolean.TRUE.equals(cancelObj)) {
                        LOGGER.info("CalPersonOPAsyncTask: task cancelled at batch {}/{}, breaking", batchIndex, partitions.size());
                        cancelled = true;
                        break;
                    }
                }

                // 4.2 执行操作
                long startMs = System.currentTimeMillis();
                // failDetailList is shared and mutated inside doOpBatch, so it accumulates across
                // batches and the report below always carries every failure collected so far.
                int[] batchResult = doOpBatch(calTaskId, batchIds, opEnum, failDetailList, operationParam);
                int batchSuccess = batchResult[0];
                int batchFail = batchResult[1];
                long costMs = System.currentTimeMillis() - startMs;
                // Ids that the batch query no longer finds are counted neither as success nor as
                // fail, so finished can stay below totalCount.
                handled += batchSuccess;
                failCount += batchFail;

                // 4.3 上报进度（包含分批详细信息）
                int finished = handled + failCount;
                // Integer division truncates, e.g. 100 finished of 250 gives 40; the final report
                // in finally always sends 100.
                int progress = totalCount > 0 ? (finished * 100 / totalCount) : 0;
                LOGGER.info("CalPersonOPAsyncTask: batch {}/{} done, success={}, fail={}, progress={}%, cost={}ms",
                    batchIndex, partitions.size(), batchSuccess, failCount, progress, costMs);
                Map<String, Object> customData = new HashMap<>(8);
                customData.put("finish", finished);
                customData.put("total", totalCount);
                customData.put("fail", failCount);
                customData.put("success", handled);
                // 失败明细以JSON字符串形式传递
                String failDetailJson = SerializationUtils.toJsonString(failDetailList);
                customData.put("failDetailJson", failDetailJson);
                taskHelper.feedbackProgress(taskId, progress, "", customData);

                // 4.4 测试休眠（通过系统参数可配置，默认0，大于0时休眠指定毫秒）
                long sleepMs = getSleepMsForTest();
                // The value is re-read for every batch, so a parameter change takes effect on a
                // running task; an interrupt during the sleep lands in the catch below and the run
                // ends as an error.
                if (sleepMs > 0) {
                    Thread.sleep(sleepMs);
                }
            }
        } catch (Exception e) {
            // 异常情况
            hasError = true;
            // Only the message is kept for the report; counts collected before the exception are
            // still reported.
            errorMsg = e.getMessage();
            LOGGER.error("CalPersonOPAsyncTask execute error, calTaskId={}, opEnum={}, handled={}/{}, error={}",
                calTaskId, opEnum.getOperationKey(), handled, totalCount, errorMsg, e);
        } finally {
            // ★★★★★ 资源释放（无论成功/失败/异常，都必须执行） ★★★★★
            // 1. 清理 calPersonIds 缓存
            if (calPersonIdsCacheKey != null) {
                // The key is removed whenever one was passed, even if loading from it failed, so
                // the person ids cannot be reused by a later run.
                try {
                    ISWCAppCache cache = SWCAppCache.get("hsas_calpersonop");
                    cache.remove(calPersonIdsCacheKey);
                    LOGGER.info("CalPersonOPAsyncTask FINALLY: removed cache key={}", calPersonIdsCacheKey);
                } catch (Exception ex) {
                    LOGGER.warn("CalPersonOPAsyncTask FINALLY: failed to remove cache key={}, error={}", calPersonIdsCacheKey, ex.getMessage());
                }
            }
            // 2. 释放 PayrollTaskHelper（即使异常也必须释放）
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                opEnum.getOperationKey());
            // 3. 记录最终状态日志
            LOGGER.info("CalPersonOPAsyncTask FINALLY: calTaskId={}, opEnum={}, isCancelled={}, hasError={}, handled={}, fail={}, failDetail={}/{}, total={}",
                calTaskId, opEnum.getOperationKey(), cancelled, hasError, handled, failCount, failDetailList.size(), failCount, totalCount);
            // 4. 结束任务（根据状态选择 success 或 fail）
            if (cancelled) {
                LOGGER.info("CalPersonOPAsyncTask: task CANCELLED, handled={}, fail={}", handled, failCount);
                Map<String, Object> cancelledMap = new HashMap<>(8);
                cancelledMap.put("cancelled", true);
                cancelledMap.put("finish", handled + failCount);
                cancelledMap.put("total", totalCount);
                cancelledMap.put("success", handled);
                cancelledMap.put("fail", failCount);
                if (!failDetailList.isEmpty()) {
                    cancelledMap.put("failDetailJson", SerializationUtils.toJsonString(failDetailList));
                }
                // finish here is the number actually processed, which can be lower than total when
                // batches were skipped by the cancel.
                taskHelper.feedbackProgress(taskId, 100, "", cancelledMap);
                taskHelper.endTask(taskId, "fail");
            } else if (hasError) {
                LOGGER.error("CalPersonOPAsyncTask: task FAILED with error: {}", errorMsg);
                Map<String, Object> failMap = new HashMap<>(8);
                failMap.put("finish", handled + failCount);
                failMap.put("total", totalCount);
                failMap.put("fail", failCount);
                failMap.put("success", handled);
                failMap.put("hasError", true);
                failMap.put("errorMsg", errorMsg);
                if (!failDetailList.isEmpty()) {
                    failMap.put("failDetailJson", SerializationUtils.toJsonString(failDetailList));
                }
                taskHelper.feedbackProgress(taskId, 100, "", failMap);
                taskHelper.endTask(taskId, "fail");
            } else {
                LOGGER.info("CalPersonOPAsyncTask: task SUCCESS, handled={}, fail={}, total={}", handled, failCount, totalCount);
                Map<String, Object> finishedMap = new HashMap<>(8);
                finishedMap.put("finish", handled + failCount);
                finishedMap.put("total", totalCount);
                finishedMap.put("fail", failCount);
                finishedMap.put("success", handled);
                // 成功完成时也传递失败明细（可能有部分失败）
                finishedMap.put("failDetailJson", SerializationUtils.toJsonString(failDetailList));
                taskHelper.feedbackProgress(taskId, 100, "", finishedMap);
                // A run with no exception still ends as fail when any person failed, e.g. 98
                // success and 2 fail out of 100.
                taskHelper.endTask(taskId, failCount == 0 ? "success" : "fail");
            }
        }
    }

    /**
     * 查询计算任务下全量计算人员ID
     */
    private List<Long> queryAllCalPersonIds(Long calTaskId, CalPersonOperationEnum opEnum) {
        // Only ids are selected, because full records are loaded per batch in doOpBatch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // 只查询 id 属性
        DynamicObject[] dos = helper.query("id", new QFilter[] {filter});
        // An empty list makes execute take its early success path.
        if (dos == null || dos.length == 0) {
            return new ArrayList<>();
        }
        List<Long> personIds = new ArrayList<>(dos.length);
        for (DynamicObject obj : dos) {
            personIds.add(obj.getLong("id"));
        }
        return personIds;
    }

    /**
     * 执行一批人员的操作（优先批量调用，无法精准解析失败时降级为单条循环执行，并记录失败详情）
     *
     * @param calTaskId 薪酬计算任务ID
     * @param batchIds  本批次人员ID列表
     * @param opEnum    操作枚举
     * @param failDetailList 失败明细列表
     * @param operationParam 操作变量
     * @return int[2] - [0]=成功条数, [1]=失败条数
     */
    private int[] doOpBatch(Long calTaskId, List<Long> batchIds, CalPersonOperationEnum opEnum,
        List<CalPersonOPFailDetail> failDetailList, Map<String, String> operationParam) {
        String opKey = opEnum.getOperationKey();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Records are looked up by id alone, without a calTaskId filter, and in whatever order the
        // query returns them.
        QFilter filter = new QFilter("id", "in", batchIds);
        DynamicObject[] dos = helper.query(SWCEntityServiceHelper.getSelectProperties("hsas_calperson"),
            new QFilter[] {filter});
        // If none of the ids exist any more the batch contributes nothing to either count.
        if (dos == null || dos.length == 0) {
            LOGGER.warn("CalPersonOPAsyncTask.doOpBatch: query returned 0 records for calTaskId={}, batchIds count={}", calTaskId, batchIds.size());
            return new int[] {0, 0};
        }
        LOGGER.info("CalPersonOPAsyncTask.doOpBatch: opKey={}, dataArr length={}", opKey, dos.length);

        // 构建 OperateOption，透传 operationParam
        OperateOption option = OperateOption.create();
        if (operationParam != null && !operationParam.isEmpty()) {
            // Every caller entry is copied in as an operation variable before the fixed variables
            // below are set.
            operationParam.forEach(option::setVariableValue);
        }
        option.setVariableValue("ishasright", "true");
        // 批量操作跳过数据权限校验
        option.setVariableValue("skipCheckDataPermission", "true");
        // 跳过特殊数据权限校验
        option.setVariableValue("skipCheckSpecialDataPermission", "true");

        OperationServiceImpl oprService = new OperationServiceImpl();

        // 优先批量调用 localInvokeOperation，失败时降级单条
        try {
            // A batch is treated as fully successful only when the result is non-null and reports
            // success; then every loaded record counts as done.
            OperationResult batchResult = oprService.localInvokeOperation(opKey, dos, option);
            LOGGER.info("CalPersonOPAsyncTask.doOpBatch: batch invoke result, opKey={}, success={}, msg={}",
                opKey, batchResult != null && batchResult.isSuccess(), batchResult != null ? batchResult.getMessage() : "null");
            if (batchResult != null && batchResult.isSuccess()) {
                // 批量全部成功，直接返回
                return new int[] {dos.length, 0};
            }
            // 批量有失败，尝试解析错误信息获取精准的成功/失败计数
            if (batchResult != null) {
                // On partial failure the exact counts come from the per-record error entries; null
                // from the parser means they could not all be tied to a record.
                int[] parsedResult = parseBatchErrors(batchResult, dos, failDetailList);
                if (parsedResult != null) {
                    LOGGER.info("CalPersonOPAsyncTask.doOpBatch: parseBatchErrors resolved, success={}, fail={}", parsedResult[0], parsedResult[1]);
                    return parsedResult;
                }
                LOGGER.info("CalPersonOPAsyncTask.doOpBatch: parseBatchErrors returned null, fallback to individual");
            }
        } catch (Exception e) {
            // An exception from the batch call is logged and handled the same way as an
            // unparseable result.
            LOGGER.warn("doOpBatch batch invoke failed, fallback to individual, opKey={}, error={}", opKey, e.getMessage());
        }

        // 批量失败或解析错误信息失败，降级单条循环重试
        return doOpIndividual(oprService, opKey, dos, option, failDetailList);
    }

    /**
     * 尝试解析批量操作的错误结果，区分成功/失败
     * 使用错误信息中的主键值匹配人员
     *
     * @param batchResult 批量操作结果
     * @param dos 原始数据
     * @param failDetailList 失败明细列表
     * @return int[2] - [0]=成功条数, [1]=失败条数，如果无法解析返回null
     */
    private int[] parseBatchErrors(OperationResult batchResult, DynamicObject[] dos, List<CalPersonOPFailDetail> failDetailList) {
        // A failed result without any error entries cannot be split, so null sends the caller to
        // the per-record fallback.
        List<IOperateInfo> allErrorInfos = batchResult.getAllErrorOrValidateInfo();
        if (allErrorInfos == null || allErrorInfos.isEmpty()) {
            return null;
        }
        // 构建 id -> dynamicObject 映射，便于快速查找
        Map<Object, DynamicObject> id2DynObject = new HashMap<>(dos.length);
        for (DynamicObject dyObj : dos) {
            // Keys are the records' primary key values, matched directly against each error's pk
            // value.
            id2DynObject.put(dyObj.getPkValue(), dyObj);
        }
        Set<Object> failedIds = new HashSet<>();
        int startSize = failDetailList.size();
        for (IOperateInfo errorInfo : allErrorInfos) {
            // 使用主键值匹配人员（如果有），否则视为解析失败
            Object personId = errorInfo.getPkValue();
            // A single error without a known pk makes the whole parse return null; any details
            // added for earlier errors in this loop are removed from the list again.
            if (personId != null && id2DynObject.containsKey(personId)) {
                // 找到了对应人员
                DynamicObject dyObj = id2DynObject.get(personId);
                String errorMsg = errorInfo.getMessage() != null ? errorInfo.getMessage() : buildErrorMessage(batchResult);
                addFailDetail(failDetailList, dyObj, errorMsg);
                // The set counts each person once, e.g. 100 records with errors for A, A and B
                // give success 98 and fail 2, although A gets two detail entries.
                failedIds.add(personId);
            } else {
                // 无法关联人员，返回null让调用方走单条循环
                failDetailList.subList(startSize, failDetailList.size()).clear();
                return null;
            }
        }
        // 只有所有错误都能精准关联人员，才认为解析成功
        int successCount = dos.length - failedIds.size();
        return new int[] {successCount, failedIds.size()};
    }

    /**
     * 单条循环执行（批量失败时的降级处理）
     */
    private int[] doOpIndividual(OperationServiceImpl oprService, String opKey, DynamicObject[] dos,
        OperateOption option, List<CalPersonOPFailDetail> failDetailList) {
        int success = 0;
        int fail = 0;
        for (DynamicObject dyObj : dos) {
            try {
                // 单条调用
                DynamicObject[] singleDos = new DynamicObject[] {dyObj};
                // Each record gets its own result, so a failure of one person does not affect the
                // count of the others.
                OperationResult result = oprService.localInvokeOperation(opKey, singleDos, option);
                if (result != null && result.isSuccess()) {
                    success++;
                } else {
                    // 单条失败，记录失败明细
                    String errorMsg = buildErrorMessage(result);
                    addFailDetail(failDetailList, dyObj, errorMsg);
                    fail++;
                }
            } catch (Exception e) {
                // 单条校验抛出异常，记录失败明细
                LOGGER.warn("doOpIndividual fail, opKey={}, id={}, error={}", opKey, dyObj.getLong("id"), e.getMessage());
                // A thrown exception counts as a failure with its message as the detail text.
                addFailDetail(failDetailList, dyObj, e.getMessage());
                fail++;
            }
        }
        return new int[] {success, fail};
    }

    /**
     * 构建错误消息
     */
    private String buildErrorMessage(OperationResult result) {
        // A null result, as the individual fallback can pass, still gives a non-null text.
        if (result == null) {
            return "unknown error";
        }
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            StringBuilder errorMsgs = new StringBuilder();
            for (IOperateInfo operateErrorInfo : allErrorOrValidateInfo) {
                // The separator is added before the emptiness check, so messages "a", null and "b"
                // join as "a；；b".
                if (errorMsgs.length() > 0) {
                    errorMsgs.append("；");
                }
                String message = operateErrorInfo.getMessage();
                if (message != null && !message.isEmpty()) {
                    errorMsgs.append(message);
                }
            }
            // If every entry had an empty message, the result's overall message is used instead.
            if (errorMsgs.length() > 0) {
                return errorMsgs.toString();
            }
        }
        String message = result.getMessage();
        return message != null ? message : "unknown error";
    }

    /**
     * 添加失败明细（限制条数）
     */
    private void addFailDetail(List<CalPersonOPFailDetail> failDetailList, DynamicObject dyObj, String errorMsg) {
        // 从系统参数获取最大展示条数
        int maxFailDetailCount = getMaxFailDetailCount();
        // The list therefore holds at most the limit plus one entries: the real details and one
        // trailing notice.
        if (failDetailList.size() > maxFailDetailCount) {
            return;
        }
        // When the list reaches exactly the limit, this failure is replaced by a notice entry with
        // person id -1 and empty name and number, and later calls add nothing.
        if (failDetailList.size() == maxFailDetailCount) {
            CalPersonOPFailDetail tip = new CalPersonOPFailDetail();
            tip.setPersonId(-1L);
            tip.setPersonName("");
            tip.setFileNumber("");
            tip.setErrorMsg(ResManager.loadKDString("错误信息太多，请检查数据。", "CalPersonOPAsyncTask_1", "swc-hsas-business", new Object[0]));
            failDetailList.add(tip);
        } else {
            CalPersonOPFailDetail detail = new CalPersonOPFailDetail();
            detail.setPersonId(dyObj.getLong("id"));
            // 安全获取嵌套对象
            try {
                DynamicObject salaryFile = dyObj.getDynamicObject("salaryfile");
                if (salaryFile != null) {
                    detail.setFileNumber(salaryFile.getString("number"));
                    DynamicObject employee = salaryFile.getDynamicObject("employee");
                    if (employee != null) {
                        detail.setPersonName(employee.getString("name"));
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("addFailDetail: failed to get nested object for personId={}, error={}", dyObj.getLong("id"), e.getMessage());
            }
            // The message can be null, e.g. from an exception without a message.
            detail.setErrorMsg(errorMsg);
            failDetailList.add(detail);
        }
    }

    /**
     * 获取测试休眠时间（毫秒）
     * 从系统参数读取，默认为0，大于0时执行休眠
     */
    private long getSleepMsForTest() {
        try {
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(SYS_PARAM_SLEEP_MS);
            Map<String, String> sysParamMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            // Any missing, empty, unparseable or non-positive value results in no sleep.
            if (sysParamMap == null || !sysParamMap.containsKey(SYS_PARAM_SLEEP_MS)) {
                return 0;
            }
            String paramValue = sysParamMap.get(SYS_PARAM_SLEEP_MS);
            if (paramValue == null || paramValue.isEmpty()) {
                return 0;
            }
            long sleepMs = Long.parseLong(paramValue);
            return sleepMs > 0 ? sleepMs : 0;
        } catch (Exception e) {
            LOGGER.warn("Failed to read system param {}, use default 0, error={}", SYS_PARAM_SLEEP_MS, e.getMessage());
            return 0;
        }
    }

    /**
     * 获取分批大小；从系统参数读取，默认100
     */
    private int getBatchSize() {
        try {
            // 从系统参数读取
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(SYS_PARAM_BATCH_SIZE);
            Map<String, String> sysParamMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            // Starting from the default string lets one parse cover both the configured and the
            // default value.
            String batchSizeStr = String.valueOf(DEFAULT_BATCH_SIZE);
            if (sysParamMap != null && sysParamMap.containsKey(SYS_PARAM_BATCH_SIZE)) {
                String paramValue = sysParamMap.get(SYS_PARAM_BATCH_SIZE);
                if (paramValue != null && !paramValue.isEmpty()) {
                    batchSizeStr = paramValue;
                }
            }
            int batchSize = Integer.parseInt(batchSizeStr);
            // Zero or negative values fall back to 100, so partitioning always gets a positive
            // size.
            return batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid system param {}={}, use default {}", SYS_PARAM_BATCH_SIZE, e.getMessage(), DEFAULT_BATCH_SIZE);
            return DEFAULT_BATCH_SIZE;
        } catch (Exception e) {
            LOGGER.warn("Failed to read system param {}, use default {}, error={}", SYS_PARAM_BATCH_SIZE, DEFAULT_BATCH_SIZE, e.getMessage());
            return DEFAULT_BATCH_SIZE;
        }
    }

    /**
     * 最大展示的失败明细条数，默认5000条，从系统参数读取
     * @return 最大展示的失败明细条数
     */
    private int getMaxFailDetailCount() {
        // The default applies when the parameter is missing, empty, non-numeric or not positive.
        final int defaultMaxFailDetailCount = 5000;
        try {
            // 从系统参数读取
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(SYS_PARAM_MAX_FAIL_DETAIL);
            Map<String, String> sysParamMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            if (sysParamMap == null || !sysParamMap.containsKey(SYS_PARAM_MAX_FAIL_DETAIL)) {
                return defaultMaxFailDetailCount;
            }
            String paramValue = sysParamMap.get(SYS_PARAM_MAX_FAIL_DETAIL);
            if (paramValue == null || paramValue.isEmpty()) {
                return defaultMaxFailDetailCount;
            }
            int maxCount = Integer.parseInt(paramValue);
            return maxCount > 0 ? maxCount : defaultMaxFailDetailCount;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid system param {}={}, use default 5000", SYS_PARAM_MAX_FAIL_DETAIL, e.getMessage());
            return defaultMaxFailDetailCount;
        } catch (Exception e) {
            LOGGER.warn("Failed to read system param {}, use default 5000, error={}", SYS_PARAM_MAX_FAIL_DETAIL, e.getMessage());
            return defaultMaxFailDetailCount;
        }
    }

    /**
     * 从缓存中加载 calPersonIds
     * 参数以 byte[] 存储在缓存中，每个 Long 占 8 字节
     *
     * @param cacheKey 缓存键
     * @return 人员ID列表，如果缓存不存在返回 null
     */
    private List<Long> loadCalPersonIdsFromCache(String cacheKey) {
        // null signals to execute that the params list should be used.
        if (cacheKey == null) {
            return null;
        }
        try {
            ISWCAppCache cache = SWCAppCache.get("hsas_calpersonop");
            byte[] data = (byte[]) cache.get(cacheKey, byte[].class);
            if (data == null || data.length == 0) {
                LOGGER.warn("loadCalPersonIdsFromCache: cache miss or empty, key={}", cacheKey);
                return null;
            }
            // 将 byte[] 转换回 List<Long>
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Each id takes 8 bytes read by ByteBuffer in its default big-endian order; trailing
            // bytes beyond a multiple of 8 are ignored, e.g. 20 bytes give 2 ids.
            int count = data.length / 8; // 每个 Long 占 8 字节
            List<Long> personIds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                personIds.add(buffer.getLong());
            }
            LOGGER.info("loadCalPersonIdsFromCache: loaded {} ids from cache, key={}", personIds.size(), cacheKey);
            return personIds;
        } catch (Exception e) {
            // A read or decode failure is treated like a miss, so execute falls back to the params
            // list.
            LOGGER.error("loadCalPersonIdsFromCache: failed to load from cache, key={}", cacheKey, e);
            return null;
        }
    }

}
