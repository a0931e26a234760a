/*
 * Builds and follows up the tax-platform tasks for the special additional deduction declaration of
 * calculation persons. generate groups the persons by tax unit, builds one task per unit with a
 * serialized request body, saves the tasks in one batch and records them as declaration tasks.
 * acceptIdCallback lets the base handler process the accept id, then records a query entry for the
 * task. queryResultCallback reloads the task, rebuilds its persons from the parameters stored at
 * generation, reads the response code, updates task, person record and failure data, and on
 * success starts either a pension report or a tax calculation task. The parameter map given to
 * generate must carry calTaskId, calBatchId, calRecordId and calPersonIdList, because the result
 * callback reads them back from the stored JSON.
 */
package kd.swc.hsas.business.cntax.apitask.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.business.internal.spi.impl.AbstractTaxApiTaskHandler;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsas.business.cntax.apitask.TaxApiTaskServiceHelper;
import kd.swc.hsas.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsas.common.enums.TaxDirectTaskTypeEnum;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDirectTaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxPersonSendStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * <p>专项附加扣除申报 ApiTask Handler</p>
 */
public class SpecTaxApiTaskHandler extends AbstractTaxApiTaskHandler {

    private static final Log logger = LogFactory.getLog(SpecTaxApiTaskHandler.class);

    /**
     * Returns each saved task mapped to the persons of its tax unit; a null or empty bizData
     * returns an empty map before any query is made.
     */
    public Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType, List<DynamicObject> bizData, Map<String, Object> param) {
        logger.info("SpecTaxApiTaskHandler.generate start, bizDataSize={}", bizData == null ? 0 : bizData.size());
        if (bizData == null || bizData.isEmpty()) {
            return new HashMap<>(0);
        }

        // The value is cast directly, so param must hold calTaskId as a Long; the task's
        // taxstartdate supplies both the six-digit year-month request value and the task's
        // yearmonth.
        Long calTaskId = (Long) param.get("calTaskId");
        DynamicObject calTask = TaxDirectConnectHandlerHelper.queryCalTask(calTaskId);
        // 所属月份
        String sdyf = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

        // 按报税单位分组
        Map<Long, List<DynamicObject>> taxUnitPersonsMap = new LinkedHashMap<>(bizData.size());
        // The LinkedHashMap keeps tax units in the order their first person appears, so tasks are
        // built and saved in that order.
        for (DynamicObject calPerson : bizData) {
            long taxUnitId = calPerson.getLong("taxunit.id");
            taxUnitPersonsMap.computeIfAbsent(taxUnitId, k -> new ArrayList<>())
                    .add(calPerson);
        }

        Set<Long> taxUnitIdSet = taxUnitPersonsMap.keySet();
        // Units this query does not return are skipped in the loop below, and their persons get no
        // task.
        Map<Long, DynamicObject> taxUnitMap = TaxDirectConnectHandlerHelper.queryTaxUnits(taxUnitIdSet);

        // 批量查询行政区划areaid
        Set<Long> adminDivIdSet = new HashSet<>(taxUnitMap.size());
        for (DynamicObject taxUnit : taxUnitMap.values()) {
            long adminDivId = taxUnit.getLong("admindivision.id");
            // Units without an administrative division are left out of the lookup, and their
            // areaid falls back to an empty string.
            if (adminDivId != 0) {
                adminDivIdSet.add(adminDivId);
            }
        }
        // Result is keyed by administrative division id, not by tax unit id, hence the second
        // lookup through admindivision.id below.
        Map<Long, String> areaIdMap = TaxDirectConnectHandlerHelper.queryAreaIdMap(adminDivIdSet);

        // 批量查询每个报税单位的最新受理编号
        Map<Long, String> acceptIdMap = TaxDirectConnectHandlerHelper.queryLatestPersonReportAcceptIds(taxUnitIdSet);

        Map<DynamicObject, List<DynamicObject>> resultMap = new LinkedHashMap<>(taxUnitPersonsMap.size());
        // One helper bound to hsas_taxcalapitask both creates the empty task objects and saves
        // them all at the end.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");

        // 预序列化bizDataparams（所有ApiTask共用）
        String bizDataParamsJson = SerializationUtils.toJsonString(param);

        // The parameter JSON was serialized once before this loop, so every task stores the same
        // string, which queryResultCallback later parses back.
        for (Map.Entry<Long, List<DynamicObject>> entry : taxUnitPersonsMap.entrySet()) {
            Long taxUnitId = entry.getKey();
            List<DynamicObject> calPersonList = entry.getValue();

            DynamicObject taxUnit = taxUnitMap.get(taxUnitId);
            // Skipping here means the unit's persons are absent from the returned map; the caller
            // gets no task for them.
            if (taxUnit == null) {
                logger.warn("SpecTaxApiTaskHandler.generate: taxUnit not found, taxUnitId={}", taxUnitId);
                continue;
            }

            // 构造创建参数
            Map<String, Object> reqBody = new LinkedHashMap<>();
            // Keys are sent exactly as written; the LinkedHashMap keeps this order in the JSON,
            // and a unit with no earlier report gets an empty accept_id.
            reqBody.put("qymc", taxUnit.getString("name"));
            reqBody.put("nsrsbh", taxUnit.getString("taxpayernum"));
            reqBody.put("djxhid", taxUnit.getString("taxoffices.registnumber"));
            reqBody.put("accept_id", acceptIdMap.getOrDefault(taxUnitId, ""));
            reqBody.put("sdyf", sdyf);
            reqBody.put("areaid", areaIdMap.getOrDefault(taxUnit.getLong("admindivision.id"), ""));
            reqBody.put("xzzxxx", "是");
            reqBody.put("sbmm", taxUnit.getString("declarepwd"));

            // The request JSON is stored on the task, so sending can happen later without
            // recomputing it.
            String createReqParams = SerializationUtils.toJsonString(reqBody);

            // 创建ApiTask
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            // Every new task starts in status NEW with the current user as creator.
            task.set("tasktype", taskType);
            task.set("taxunit_id", taxUnitId);
            task.set("taxoffices_id", taxUnit.getLong("taxoffices.id"));
            task.set("yearmonth", calTask.getDate("taxstartdate"));
            task.set("status", TaxCalApiTaskStatusEnum.NEW.getCode());
            task.set("createreqparams", createReqParams);
            task.set("bizdataparams", bizDataParamsJson);
            task.set("creator_id", RequestContext.get().getCurrUserId());

            // The task object itself is the key, so each group of persons stays paired with the
            // task built for it.
            resultMap.put(task, calPersonList);
        }

        // 保存 ApiTask
        if (!resultMap.isEmpty()) {
            // All tasks go in one save call, and the task records are generated only afterwards
            // and only when at least one task exists.
            DynamicObject[] taskArray = resultMap.keySet().toArray(new DynamicObject[0]);
            taskHelper.save(taskArray);

            // 生成任务管理记录
            TaxDirectTaskRecordHelper.genDirectTaskRecord(new ArrayList<>(resultMap.keySet()),
                    TaxDirectTaskTypeEnum.SPEC_DEDUCTION_DECLARE.getCode());
        }

        logger.info("SpecTaxApiTaskHandler.generate end, taskCount={}", resultMap.size());
        // May be empty even with persons given, when none of their tax units were found.
        return resultMap;
    }

    @Override
    public Map<String, Object> acceptIdCallback(String taskId, String acceptId) {
        logger.info("SpecTaxApiTaskHandler.acceptIdCallback start, taskId={}, acceptId={}", taskId, acceptId);
        Map<String, Object> result = super.acceptIdCallback(taskId, acceptId);

        // 生成查询结果任务管理记录
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // Long.parseLong rejects a non-numeric taskId with NumberFormatException before the query
        // runs.
        DynamicObject task = taskHelper.queryOriginalOne("id,taxunit.id,yearmonth,acceptid", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(taskId))
        });
        // When no task matches, no query record is created, but the base result is still returned.
        if (task != null) {
            List<DynamicObject> tasks = new ArrayList<>();
            tasks.add(task);
            TaxDirectTaskRecordHelper.genDirectTaskRecord(tasks, TaxDirectTaskTypeEnum.SPEC_DEDUCTION_QUERY.getCode());
        }

        return result;
    }

    /**
     * Processes the stored response of one task: persons, person records and failures are updated,
     * then the next task in the chain is created.
     */
    public Map<String, Object> queryResultCallback(String taskId, String acceptId) {
        logger.info("SpecTaxApiTaskHandler.queryResultCallback start, taskId={}, acceptId={}", taskId, acceptId);

        // A missing task ends the call with a failure result, before any status is changed.
        DynamicObject task = TaxDirectConnectHandlerHelper.queryTaskWithParams(taskId);
        if (task == null) {
            logger.error("SpecTaxApiTaskHandler.queryResultCallback: task not found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "任务不存在");
        }

        // 反序列化bizDataParams获取原始核算参数
        Map<String, Object> bizDataParams = TaxDirectConnectHandlerHelper.parseBizDataParams(task);
        // Values pass through String.valueOf, so a number or numeric string both parse; a missing
        // key becomes the text null and fails to parse.
        Long calBatchId = Long.valueOf(String.valueOf(bizDataParams.get("calBatchId")));
        Long calRecordId = Long.valueOf(String.valueOf(bizDataParams.get("calRecordId")));

        // 根据calPersonIdList查询核算名单
        Long taxUnitId = task.getLong("taxunit.id");
        String calPersonIdStr = String.valueOf(bizDataParams.get("calPersonIdList"));
        // The query is limited to the task's own tax unit, so persons of other units in the same
        // stored id list are not touched by this task.
        List<DynamicObject> calPersonList = TaxDirectConnectHandlerHelper.queryCalPersonListByIds(
                calPersonIdStr, taxUnitId,
                "id,employee.id,taxunit.id");
        // Returning here leaves the task status unchanged, because updateTaskStatus runs only
        // further down.
        if (calPersonList.isEmpty()) {
            logger.warn("SpecTaxApiTaskHandler.queryResultCallback: no calPerson found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "未找到核算名单数据");
        }

        String sdyf = TaxDirectConnectHandlerHelper.getTaxPeriod(task);

        // 构建人员记录映射：cardNo -> calPerson, employeeId -> record
        Map<String, DynamicObject> cardNoCalPersonMap = new HashMap<>();
        Map<Long, DynamicObject> employeeRecordMap = new HashMap<>();
        // Fills both maps in place: card number to person for the response, and employee id to tax
        // person record for later checks.
        buildPersonRecordMaps(calPersonList, taxUnitId, sdyf, cardNoCalPersonMap, employeeRecordMap);

        String queryResParams = task.getString("queryresparams");

        // 解析查询结果，处理失败名单
        List<DynamicObject> successList = new ArrayList<>();
        Map<Long, String> errorMap = new HashMap<>();

        // On success this also saves hasdclspec on the records, changing the same objects held in
        // employeeRecordMap.
        parseSpecDeductionResponse(queryResParams, cardNoCalPersonMap, successList, errorMap, employeeRecordMap);

        // 从queryResParams中提取业务状态码和消息
        Map<String, Object> responseMap = (Map<String, Object>) SerializationUtils.fromJsonString(queryResParams, Map.class);
        // The response is parsed a second time only for code and msg; an unparsable response
        // leaves both null.
        String code = responseMap != null ? (String) responseMap.get("code") : null;
        String message = responseMap != null ? (String) responseMap.get("msg") : null;

        // 更新任务状态；失败名单仅在有错误条目时写回
        TaxDirectConnectHandlerHelper.updateTaskStatus(taskId, code, message);
        // calTaskId is read only here, so failures are written only when the response gave an
        // error code.
        if (!errorMap.isEmpty()) {
            Long calTaskId = Long.valueOf(String.valueOf(bizDataParams.get("calTaskId")));
            TaxDirectConnectHandlerHelper.handleFailList(errorMap, calTaskId, calRecordId, calBatchId);
        }

        // 成功名单为空时，更新任务管理记录状态为失败并返回
        if (successList.isEmpty()) {
            // The task record is marked failed with the response message, or a default text when
            // the message is empty; the result still reports true because processing itself
            // finished.
            Map<Long, String> taskMsgMap = new HashMap<>(1);
            String failMsg = SWCObjectUtils.isEmpty(message)
                    ? ResManager.loadKDString("专项附加扣除申报失败", "SpecTaxApiTaskHandler_0", "swc-hsas-business")
                    : message;
            taskMsgMap.put(Long.parseLong(taskId), failMsg);
            // The first list holds task ids marked successful and the second those marked failed,
            // with messages keyed by task id.
            TaxDirectTaskRecordHelper.updateDirectTaskRecords(null, Collections.singletonList(Long.parseLong(taskId)), taskMsgMap);
            logger.info("SpecTaxApiTaskHandler.queryResultCallback end (no success), taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(true, "专扣申报结果处理完成（无成功名单）");
        }

        // 更新任务管理记录状态为成功
        TaxDirectTaskRecordHelper.updateDirectTaskRecords(Collections.singletonList(Long.parseLong(taskId)), null, null);

        // 创建下一步任务
        createNextTask(calPersonList, successList, employeeRecordMap, bizDataParams);

        logger.info("SpecTaxApiTaskHandler.queryResultCallback end, taskId={}", taskId);
        return TaxDirectConnectHandlerHelper.buildResult(true, "专扣申报结果处理完成");
    }

    /**
     * 构建人员记录映射
     */
    private void buildPersonRecordMaps(List<DynamicObject> calPersonList, Long taxUnitId, String sdyf,
                                       Map<String, DynamicObject> cardNoCalPersonMap,
                                       Map<Long, DynamicObject> employeeRecordMap) {
        // Indexes persons by employee id; with duplicate employee ids the last person wins.
        Map<Long, DynamicObject> employeeCalPersonMap = new HashMap<>(calPersonList.size());
        Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long employeeId = calPerson.getLong("employee.id");
            employeeIdSet.add(employeeId);
            employeeCalPersonMap.put(employeeId, calPerson);
        }

        // Only the fields needed later are loaded: card number, both declared flags and the send
        // status.
        DynamicObject[] taxPersonRecords = TaxDirectConnectHandlerHelper.queryTaxPersonRecordsByEmployee(
                employeeIdSet, taxUnitId, sdyf,
                "id,employee.id,cardno,hasdclspec,hasdclpension,sendstatus");
        for (DynamicObject record : taxPersonRecords) {
            long employeeId = record.getLong("employee.id");
            String cardNo = record.getString("cardno");
            DynamicObject calPerson = employeeCalPersonMap.get(employeeId);
            // A person enters the card map only if a record with a card number exists, so persons
            // without one are neither in the success nor the error list; every record still goes
            // into employeeRecordMap.
            if (calPerson != null && cardNo != null) {
                cardNoCalPersonMap.put(cardNo.trim(), calPerson);
            }
            employeeRecordMap.put(employeeId, record);
        }
    }

    /**
     * 根据成功名单创建下一步任务
     */
    private void createNextTask(List<DynamicObject> calPersonList, List<DynamicObject> successList,
                                Map<Long, DynamicObject> employeeRecordMap,
                                Map<String, Object> bizDataParams) {
        // Successful persons whose record is sent but has no pension declaration yet must go to a
        // pension report first.
        List<DynamicObject> notDclPensionList = new ArrayList<>();
        for (DynamicObject calPerson : successList) {
            long employeeId = calPerson.getLong("employee.id");
            DynamicObject record = employeeRecordMap.get(employeeId);
            if (record != null && !record.getBoolean("hasdclpension")
                    && TaxPersonSendStatusEnum.SENDED.getCode().equals(record.getString("sendstatus"))) {
                notDclPensionList.add(calPerson);
            }
        }

        // If any person needs a pension report, only that task is created, and the tax calculation
        // waits for a later step.
        if (!notDclPensionList.isEmpty()) {
            logger.info("SpecTaxApiTaskHandler: creating PENSION_REPORT task, count={}", notDclPensionList.size());
            TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.PENSION_REPORT, notDclPensionList, bizDataParams);
        } else {
            List<DynamicObject> taxCalList = new ArrayList<>();
            // All persons of the task are checked here, not only the successful ones; hasdclspec
            // reads true for records updated in memory on a success response.
            for (DynamicObject calPerson : calPersonList) {
                long employeeId = calPerson.getLong("employee.id");
                DynamicObject record = employeeRecordMap.get(employeeId);
                if (record != null && record.getBoolean("hasdclspec")
                        && record.getBoolean("hasdclpension")
                        && TaxPersonSendStatusEnum.SENDED.getCode().equals(record.getString("sendstatus"))) {
                    taxCalList.add(calPerson);
                }
            }
            logger.info("SpecTaxApiTaskHandler: creating TAX_CALCULATE task, count={}", taxCalList.size());
            TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.TAX_CALCULATE, taxCalList, bizDataParams);
        }
    }

    /**
     * 解析专项附加扣除申报响应
     * <p>
     * code 为 0000 时全部名单视为成功，否则全部名单记为失败
     */
    private void parseSpecDeductionResponse(String queryResParams,
                                            Map<String, DynamicObject> cardNoCalPersonMap,
                                            List<DynamicObject> successList,
                                            Map<Long, String> errorMap,
                                            Map<Long, DynamicObject> employeeRecordMap) {
        // An empty or unparsable response fills neither list, so the caller takes the no-success
        // path without writing failures.
        if (SWCObjectUtils.isEmpty(queryResParams)) {
            return;
        }

        Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(queryResParams, Map.class);
        if (response == null) {
            return;
        }

        String code = (String) response.get("code");
        String msg = (String) response.get("msg");

        // Code 0000 counts every person in the card map as successful; no per-person detail in the
        // response is read.
        if ("0000".equals(code)) {
            successList.addAll(cardNoCalPersonMap.values());
            // 批量更新hasdclspec为1
            if (!employeeRecordMap.isEmpty()) {
                List<DynamicObject> recordsToSave = new ArrayList<>(employeeRecordMap.size());
                for (DynamicObject record : employeeRecordMap.values()) {
                    record.set("hasdclspec", Boolean.TRUE);
                    recordsToSave.add(record);
                }
                SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
                recordHelper.save(recordsToSave.toArray(new DynamicObject[0]));
            }
        } else {
            // On any other code, each person in the card map gets the same message, keyed by the
            // person id.
            String errorMsg = SWCObjectUtils.isEmpty(msg)
                    ? ResManager.loadKDString("专项附加扣除申报失败", "SpecTaxApiTaskHandler_0", "swc-hsas-business")
                    : msg;
            for (DynamicObject calPerson : cardNoCalPersonMap.values()) {
                errorMap.put(calPerson.getLong("id"), errorMsg);
            }
        }
    }
}
