/*
 * Builds and finishes the personal-pension declaration API tasks for a calculation task. generate
 * groups the calculation persons by tax unit, builds one request body per unit from the unit and
 * each person's declaration record, and saves one task per unit. acceptIdCallback adds a
 * query-type direct-task record on top of the parent's handling. queryResultCallback reads the
 * stored response, splits persons into success or failure by the response code, and updates task
 * status, fail lists and declaration records. For persons who meet every declaration condition it
 * then starts a TAX_CALCULATE task. The param map given to generate is saved on every task and
 * read back later, so its keys link the two phases.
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
 * 个人养老金申报API任务处理。
 */
public class PensionTaxApiTaskHandler extends AbstractTaxApiTaskHandler {

    private static final Log logger = LogFactory.getLog(PensionTaxApiTaskHandler.class);

    /**
     * 构建个人养老金申报API任务
     */
    public Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType, List<DynamicObject> bizData,
                                                             Map<String, Object> param) {
        logger.info("PensionTaxApiTaskHandler.generate start, bizDataSize={}",
            bizData == null ? 0 : bizData.size());

        // With no input, nothing is queried or saved and the caller gets an empty map.
        if (bizData == null || bizData.isEmpty()) {
            return new HashMap<>(0);
        }

        // 1. 获取核算任务信息
        Long calTaskId = (Long) param.get("calTaskId");
        DynamicObject calTask = TaxDirectConnectHandlerHelper.queryCalTask(calTaskId);
        // The same tax start date is formatted twice: without a separator for the request body's
        // sdyf, and with a hyphen as the period key for the declaration-record lookup.
        String sdyf = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyy-MM");

        // 2. 批量查询申报人员记录
        Map<Long, DynamicObject> taxPersonRecordMap = TaxDirectConnectHandlerHelper
            .queryTaxPersonRecords(bizData, belongPeriod);

        // 3. 按纳税单位分组
        Map<Long, List<DynamicObject>> taxUnitPersonsMap = new LinkedHashMap<>(bizData.size());
        for (DynamicObject calPerson : bizData) {
            long taxUnitId = calPerson.getLong("taxunit.id");
            // LinkedHashMap keeps groups in order of first appearance. Persons 1, 2, 3 in units
            // 10, 20, 10 give groups 10:[1,3] and 20:[2], and tasks are built in that order.
            taxUnitPersonsMap.computeIfAbsent(taxUnitId, k -> new ArrayList<>()).add(calPerson);
        }

        // 4. 批量查询纳税单位信息
        Set<Long> taxUnitIdSet = taxUnitPersonsMap.keySet();
        Map<Long, DynamicObject> taxUnitMap = TaxDirectConnectHandlerHelper.queryTaxUnits(taxUnitIdSet);

        // 5. 收集行政区划ID
        Set<Long> adminDivIdSet = new HashSet<>(taxUnitMap.size());
        for (DynamicObject taxUnit : taxUnitMap.values()) {
            long adminDivId = taxUnit.getLong("admindivision.id");
            if (adminDivId != 0) {
                adminDivIdSet.add(adminDivId);
            }
        }

        // 6. 批量查询areaId
        Map<Long, String> areaIdMap = TaxDirectConnectHandlerHelper.queryAreaIdMap(adminDivIdSet);

        // 7. 构建API任务
        Map<DynamicObject, List<DynamicObject>> resultMap = new LinkedHashMap<>(taxUnitPersonsMap.size());
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // The whole param map is serialized once and stored on every task. queryResultCallback
        // later reads calBatchId, calRecordId, calTaskId and calPersonIdList from it, so param
        // must carry them.
        String bizDataParamsJson = SerializationUtils.toJsonString(param);

        for (Map.Entry<Long, List<DynamicObject>> entry : taxUnitPersonsMap.entrySet()) {
            Long taxUnitId = entry.getKey();
            List<DynamicObject> calPersonList = entry.getValue();

            DynamicObject taxUnit = taxUnitMap.get(taxUnitId);
            // A unit missing from the lookup gets no task. Its persons are left out of the
            // returned map entirely.
            if (taxUnit == null) {
                logger.warn("PensionTaxApiTaskHandler.generate: taxUnit not found, taxUnitId={}", taxUnitId);
                continue;
            }

            // 构建请求体
            Map<String, Object> reqBody = new LinkedHashMap<>();
            reqBody.put("nsrsbh", taxUnit.getString("taxpayernum"));
            reqBody.put("djxhid", taxUnit.getString("taxoffices.registnumber"));
            reqBody.put("areaid", areaIdMap.getOrDefault(taxUnit.getLong("admindivision.id"), ""));
            reqBody.put("sdyf", sdyf);
            reqBody.put("ver", "V2.0.000");
            reqBody.put("sbmm", taxUnit.getString("declarepwd"));
            reqBody.put("gryljgx", "是");

            List<Map<String, Object>> rylb = new ArrayList<>(calPersonList.size());
            for (DynamicObject calPerson : calPersonList) {
                Long calPersonId = calPerson.getLong("id");
                DynamicObject record = taxPersonRecordMap.get(calPersonId);
                if (record == null) {
                    continue;
                }
                Map<String, Object> person = new LinkedHashMap<>();
                String employeeName = record.getString("employee.name");
                // Name and certificate number are trimmed. buildPersonRecordMaps trims the card
                // number the same way, so keys match when results are processed.
                person.put("xm", employeeName != null ? employeeName.trim() : "");
                person.put("zzlx", record.getString("cardtype"));
                String cardNo = record.getString("cardno");
                person.put("zzhm", cardNo != null ? cardNo.trim() : "");
                rylb.add(person);
            }
            reqBody.put("rylb", rylb);

            String createReqParams = SerializationUtils.toJsonString(reqBody);

            // 创建任务
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("tasktype", taskType);
            task.set("taxunit_id", taxUnitId);
            task.set("taxoffices_id", taxUnit.getLong("taxoffices.id"));
            task.set("yearmonth", calTask.getDate("taxstartdate"));
            task.set("status", TaxCalApiTaskStatusEnum.NEW.getCode());
            task.set("createreqparams", createReqParams);
            task.set("bizdataparams", bizDataParamsJson);
            task.set("creator_id", RequestContext.get().getCurrUserId());

            resultMap.put(task, calPersonList);
        }

        // 8. 保存任务
        if (!resultMap.isEmpty()) {
            // All units' tasks are saved in one call. The PENSION_COLLECT direct-task records are
            // then made over those same objects after the save.
            DynamicObject[] taskArray = resultMap.keySet().toArray(new DynamicObject[0]);
            taskHelper.save(taskArray);

            // 9. 记录直连任务
            TaxDirectTaskRecordHelper.genDirectTaskRecord(new ArrayList<>(resultMap.keySet()),
                TaxDirectTaskTypeEnum.PENSION_COLLECT.getCode());
        }

        logger.info("PensionTaxApiTaskHandler.generate end, taskCount={}", resultMap.size());
        return resultMap;
    }

    /**
     * 覆盖acceptIdCallback，记录"个人养老金查询"直连任务
     */
    @Override
    public Map<String, Object> acceptIdCallback(String taskId, String acceptId) {
        logger.info("PensionTaxApiTaskHandler.acceptIdCallback start, taskId={}, acceptId={}", taskId, acceptId);

        // 1. 调用父类完成基础处理
        Map<String, Object> result = super.acceptIdCallback(taskId, acceptId);

        // 2. 记录"个人养老金查询"直连任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // Long.parseLong throws NumberFormatException for a non-numeric taskId. If no task
        // matches, no query record is made, but the parent's result still comes back.
        DynamicObject task = taskHelper.queryOriginalOne("id,taxunit.id,yearmonth,acceptid",
            new QFilter[]{new QFilter("id", "=", Long.parseLong(taskId))});
        if (task != null) {
            List<DynamicObject> tasks = new ArrayList<>();
            tasks.add(task);
            TaxDirectTaskRecordHelper.genDirectTaskRecord(tasks,
                TaxDirectTaskTypeEnum.PENSION_COLLECT_QUERY.getCode());
        }

        return result;
    }

    /**
     * 个人养老金申报结果处理
     */
    public Map<String, Object> queryResultCallback(String taskId, String acceptId) {
        logger.info("PensionTaxApiTaskHandler.queryResultCallback start, taskId={}, acceptId={}", taskId, acceptId);

        DynamicObject task = TaxDirectConnectHandlerHelper.queryTaskWithParams(taskId);
        // A missing task stops processing before any status, fail list or record is touched.
        if (task == null) {
            logger.error("PensionTaxApiTaskHandler.queryResultCallback: task not found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "任务不存在");
        }

        // 1. 解析bizdataparams
        Map<String, Object> bizDataParams = TaxDirectConnectHandlerHelper.parseBizDataParams(task);
        // If a key is absent, String.valueOf yields "null" and Long.valueOf throws. The
        // bizdataparams saved by generate must hold these values.
        Long calBatchId = Long.valueOf(String.valueOf(bizDataParams.get("calBatchId")));
        Long calRecordId = Long.valueOf(String.valueOf(bizDataParams.get("calRecordId")));
        Long taxUnitId = task.getLong("taxunit.id");

        // 2. 解析核算人员
        String calPersonIdStr = String.valueOf(bizDataParams.get("calPersonIdList"));
        List<DynamicObject> calPersonList = TaxDirectConnectHandlerHelper.queryCalPersonListByIds(calPersonIdStr,
                taxUnitId, "id,employee.id,taxunit.id");
        // With no persons found, the task status is left unchanged.
        if (calPersonList.isEmpty()) {
            logger.warn("PensionTaxApiTaskHandler.queryResultCallback: no calPerson found, taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(false, "未找到核算名单数据");
        }

        // 3. 构建人员记录映射
        String sdyf = TaxDirectConnectHandlerHelper.getTaxPeriod(task);
        Map<String, DynamicObject> cardNoCalPersonMap = new HashMap<>();
        Map<Long, DynamicObject> employeeRecordMap = new HashMap<>();
        // Both maps are filled as output parameters. parsePensionResponse reads the card-number
        // map, and createTaxCalTask reads the employee-record map.
        buildPersonRecordMaps(calPersonList, taxUnitId, sdyf, cardNoCalPersonMap, employeeRecordMap);

        // 4. 解析个人养老金响应
        String queryResParams = task.getString("queryresparams");
        List<DynamicObject> successList = new ArrayList<>();
        Map<Long, String> errorMap = new HashMap<>();
        // This must run before createTaxCalTask. On success it sets hasdclpension on the very
        // record objects that createTaxCalTask checks later.
        parsePensionResponse(queryResParams, cardNoCalPersonMap, successList, errorMap, employeeRecordMap);

        // 5. 更新任务状态
        Map<String, Object> responseMap = (Map<String, Object>) SerializationUtils.fromJsonString(queryResParams, Map.class);
        String code = responseMap != null ? (String) responseMap.get("code") : null;
        String message = responseMap != null ? (String) responseMap.get("msg") : null;
        TaxDirectConnectHandlerHelper.updateTaskStatus(taskId, code, message);

        // 6. 处理失败名单
        if (!errorMap.isEmpty()) {
            Long calTaskId = Long.valueOf(String.valueOf(bizDataParams.get("calTaskId")));
            TaxDirectConnectHandlerHelper.handleFailList(errorMap, calTaskId, calRecordId, calBatchId);
        }

        // 7. 更新直连任务记录
        if (successList.isEmpty()) {
            Map<Long, String> taskMsgMap = new HashMap<>(1);
            String failMsg = SWCObjectUtils.isEmpty(message)
                ? ResManager.loadKDString("个人养老金申报失败", "PensionTaxApiTaskHandler_0", "swc-hsas-business")
                : message;
            taskMsgMap.put(Long.parseLong(taskId), failMsg);
            TaxDirectTaskRecordHelper.updateDirectTaskRecords(null,
                Collections.singletonList(Long.parseLong(taskId)), taskMsgMap);
            logger.info("PensionTaxApiTaskHandler.queryResultCallback end (no success), taskId={}", taskId);
            return TaxDirectConnectHandlerHelper.buildResult(true, "养老金申报结果处理完成（无成功名单）");
        }

        // On the success path the task id goes in the first argument, with no messages.
        TaxDirectTaskRecordHelper.updateDirectTaskRecords(Collections.singletonList(Long.parseLong(taskId)), null, null);

        // 8. 按人员申报状态创建算税任务
        createTaxCalTask(calPersonList, employeeRecordMap, bizDataParams);

        logger.info("PensionTaxApiTaskHandler.queryResultCallback end, taskId={}", taskId);
        return TaxDirectConnectHandlerHelper.buildResult(true, "养老金申报结果处理完成");
    }

    /**
     * 构建人员记录映射（卡号→人员、员工→记录）
     */
    private void buildPersonRecordMaps(List<DynamicObject> calPersonList, Long taxUnitId, String sdyf,
                                       Map<String, DynamicObject> cardNoCalPersonMap,
                                       Map<Long, DynamicObject> employeeRecordMap) {
        // If two persons share an employee, the later one wins here. Only it can then be reached
        // through the card number.
        Map<Long, DynamicObject> employeeCalPersonMap = new HashMap<>(calPersonList.size());
        Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long employeeId = calPerson.getLong("employee.id");
            employeeIdSet.add(employeeId);
            employeeCalPersonMap.put(employeeId, calPerson);
        }

        // Records are fetched by employee, tax unit and period. The selected fields cover the
        // card-number key, both declaration flags and the send status that createTaxCalTask needs.
        DynamicObject[] taxPersonRecords = TaxDirectConnectHandlerHelper.queryTaxPersonRecordsByEmployee(
                employeeIdSet, taxUnitId, sdyf,
                "id,employee.id,cardno,hasdclspec,hasdclpension,sendstatus");
        for (DynamicObject record : taxPersonRecords) {
            long employeeId = record.getLong("employee.id");
            String cardNo = record.getString("cardno");
            DynamicObject calPerson = employeeCalPersonMap.get(employeeId);
            // A record without a card number keeps that person out of both success and failure.
            // The record is still stored by employee on the next line.
            if (calPerson != null && cardNo != null) {
                cardNoCalPersonMap.put(cardNo.trim(), calPerson);
            }
            employeeRecordMap.put(employeeId, record);
        }
    }

    /**
     * 检查人员申报状态并创建算税任务
     */
    private void createTaxCalTask(List<DynamicObject> calPersonList, Map<Long, DynamicObject> employeeRecordMap,
                                  Map<String, Object> bizDataParams) {
        List<DynamicObject> taxCalList = new ArrayList<>();
        for (DynamicObject calPerson : calPersonList) {
            long employeeId = calPerson.getLong("employee.id");
            DynamicObject record = employeeRecordMap.get(employeeId);
            // A person qualifies only when its record exists, both declaration flags are true, and
            // sendstatus equals SENDED. For example, a record with hasdclspec true, hasdclpension
            // just set by a success response, and status SENDED is included.
            if (record != null
                    && record.getBoolean("hasdclspec")
                    && record.getBoolean("hasdclpension")
                    && TaxPersonSendStatusEnum.SENDED.getCode().equals(record.getString("sendstatus"))) {
                taxCalList.add(calPerson);
            }
        }
        if (!taxCalList.isEmpty()) {
            logger.info("PensionTaxApiTaskHandler: creating TAX_CALCULATE task, count={}", taxCalList.size());
            // The same bizDataParams read from the pension task are passed on to the new
            // tax-calculation task.
            TaxApiTaskServiceHelper.createTaskApiTask(TaxApiTaskTypeEnum.TAX_CALCULATE, taxCalList, bizDataParams);
        }
    }

    /**
     * 解析个人养老金申报响应，根据返回码划分成功和失败名单。
     * 成功返回code=0000，此时同步更新人员记录表的已申报个人养老金状态。
     */
    private void parsePensionResponse(String queryResParams, Map<String, DynamicObject> cardNoCalPersonMap,
                                      List<DynamicObject> successList, Map<Long, String> errorMap,
                                      Map<Long, DynamicObject> employeeRecordMap) {
        // An empty or unparseable response adds nothing to either list. The caller then takes its
        // no-success path.
        if (SWCObjectUtils.isEmpty(queryResParams)) {
            return;
        }
        Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(queryResParams, Map.class);
        if (response == null) {
            return;
        }
        String code = (String) response.get("code");
        String msg = (String) response.get("msg");
        if ("0000".equals(code)) {
            // Success is all-or-nothing. Every person reachable by card number counts as
            // successful, with no check of individual rows.
            successList.addAll(cardNoCalPersonMap.values());
            // 同步更新人员记录的养老金申报状态
            if (!employeeRecordMap.isEmpty()) {
                List<DynamicObject> recordsToSave = new ArrayList<>(employeeRecordMap.size());
                // Every fetched record is flagged and saved, including those whose person had no
                // card number and so is not in successList.
                for (DynamicObject record : employeeRecordMap.values()) {
                    record.set("hasdclpension", Boolean.TRUE);
                    recordsToSave.add(record);
                }
                SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
                recordHelper.save(recordsToSave.toArray(new DynamicObject[0]));
            }
        } else {
            String errorMsg = SWCObjectUtils.isEmpty(msg)
                ? ResManager.loadKDString("个人养老金申报失败", "PensionTaxApiTaskHandler_0", "swc-hsas-business")
                : msg;
            // Every person reachable by card number gets the same message, keyed by the
            // calculation person id that handleFailList receives.
            for (DynamicObject calPerson : cardNoCalPersonMap.values()) {
                errorMap.put(calPerson.getLong("id"), errorMsg);
            }
        }
    }
}
