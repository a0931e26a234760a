/*
 * Receives a batch of payroll business data rows and checks each one. Rows that pass are split
 * into recurring and non-recurring sets and each set is saved; batch processing records are then
 * saved for the non-recurring rows. The public entry point hands the request map to one routine
 * that runs in a fixed order: required-field check, value validation against the business items,
 * position-relation lookup, optional payroll-group auto-matching, then classification and saving.
 * A row that fails a stage gets a failure map with status "0", an error code and a message. Its
 * business data code also goes into a shared set that the later steps receive. The returned map
 * carries every row outcome plus an overall success flag and message.
 */
package kd.swc.hsas.business.bizdata.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class BizDataNewServiceHelper {
    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);
    private static final int BETWEEN_DAYS = 365;

    /**
     * Delegates straight to dealBizData. The params map needs "operate", "opsystem" and a "data"
     * list of row maps, and may carry a "data_record" list. Some row maps are changed in place,
     * gaining assignmentid and a matched calpayrollid.
     */
    public Map<String, Object> synBizData(Map<String, Object> params) {
        return this.dealBizData(params);
    }
    
    /**
     * Returns a map with "success", "message" and "result". The result list mixes failure maps
     * built here with the per-row maps produced by the save steps.
     */
    private Map<String, Object> dealBizData(Map<String, Object> params) {
        log.info("synBizData params is :{}", params);
        // 原始返回结果
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(params.size());
        // 当前业务数据的最早生效日期
        Date earliestBsed = null;
        // 当前业务数据的最晚失效日期
        Date lastBsled = null;
        // operate drives the required-field check and the rule that recurring items reject operate
        // "2". It is also forwarded to both save steps.
        String operate = MapUtils.getString(params, "operate");
        String opSystem = MapUtils.getString(params, "opsystem");
        // The data list must be present: a missing list fails in the loop below, before the try
        // block, so no result map is returned.
        List<Map<String, Object>> addBizDataMapList = (List<Map<String, Object>>)params.get("data");
        Set<Long> bizItemSet = new HashSet<Long>(16);
        // 人员任职信息ID
        Set<Long> empPosOrgRelIdSet = new HashSet<Long>(16);
        // 使用业务项目ID、业务数据代码、业务数据值等参数，验证业务数据请求参数的有效性
        List<Map<String, Object>> validateParamList = new ArrayList<Map<String, Object>>(10);
        Map<String, Object> validateParamMap = null;
        // 必填项判断返回结果
        List<Map<String, Object>> mustInputCheckSuccList = new ArrayList<Map<String, Object>>(10);
        // Holds the codes of rows that failed any stage. It is passed to both save steps and used
        // by the batch record step to skip failed rows. Because it is keyed by code, two rows with
        // the same bizdatacode share one entry.
        Set<String> errorIdentifyNums = new HashSet<String>(16);
        // Lookup requests for rows asking for automatic payroll-group matching. Each request holds
        // the relation ID and the row's startdate under the key endDate, so the salary file is
        // matched as of the data's start date.
        List<Map<String, Object>> salaryFileParamList = new ArrayList<Map<String, Object>>(10);
        // 1.遍历参数，通过业务项目找到业务数据字段
        for (Map<String, Object> bizdata : addBizDataMapList) {
            // 数据必须项是否存在
            Boolean aBoolean = checkBizDataMustInput(operate, bizdata);

            String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
            // A row missing required fields is reported with 1080 and takes no further part: it is
            // not validated, matched, classified or saved.
            if (!aBoolean) {
                // 必填项判断有问题
                Map<String, Object> failMap = new HashMap<String, Object>();
                failMap.put("bizdatacode", bizDataCode);
                failMap.put("status", "0");
                failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
                failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
                failMap.put("calpayrollid", MapUtils.getLong(bizdata, "calpayrollid"));
                failMap.put("empposorgrelid", MapUtils.getLong(bizdata, "empposorgrelid"));
                resultList.add(failMap);
                errorIdentifyNums.add(bizDataCode);
                continue;
            }
            // Every later stage iterates this list, not the original data list, so only rows that
            // passed the required-field check are seen again.
            mustInputCheckSuccList.add(bizdata);
            // 业务项目ID、业务数据代码、业务数据值等参数，用来稍后在验证业务数据的值类型.返回错误码ID
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);

            // 用来稍后获取人员任职信息
            Long empPosOrgRelId = MapUtils.getLong(bizdata, "empposorgrelid");
            empPosOrgRelIdSet.add(empPosOrgRelId);

            // A fresh map is built for each row so validation requests stay independent. The value
            // is passed as a string whatever its original type.
            validateParamMap = new HashMap<String, Object>(4);
            validateParamMap.put("bizdatacode", MapUtils.getString(bizdata, "bizdatacode"));
            validateParamMap.put("bizitemid", bizItemId);
            validateParamMap.put("value", MapUtils.getString(bizdata, "value"));
            validateParamMap.put("isencrypted", MapUtils.getString(bizdata, "isencrypted"));
            validateParamMap.put("currencyid", MapUtils.getLong(bizdata, "currencyid"));
            validateParamMap.put("propdatalist", bizdata.get("propdatalist"));
            validateParamMap.put("calpayrollid", MapUtils.getLong(bizdata, "calpayrollid"));
            validateParamList.add(validateParamMap);

            // 查找薪酬计算核算组 薪酬档案id信息
            Boolean idAutoMatchPayRollGrp = MapUtils.getBoolean(bizdata, "isautomatchpayrollgrp", Boolean.FALSE);
            Long calPayRollId = MapUtils.getLong(bizdata, "calpayrollid");
            // Matching applies only when the flag is true and no payroll group was given, and a
            // calpayrollid of 0 counts as absent. For example, {isautomatchpayrollgrp:true,
            // calpayrollid:0} is queued but {true, 55} is not.
            if (idAutoMatchPayRollGrp && (calPayRollId == null || calPayRollId == 0L)) {
                Map<String, Object> salaryFileParamMap = new HashMap<String, Object>(2);
                salaryFileParamMap.put("empPosOrgRelId", empPosOrgRelId);
                Date startDate = (Date) bizdata.get("startdate");
                salaryFileParamMap.put("endDate", startDate);
                salaryFileParamList.add(salaryFileParamMap);
            }
        }

        // 获取业务项目数据
        Map<Long, DynamicObject> bizItemPropMap = getBizItemProp(validateParamList);
        // 验证业务数据的代码、值、币别
        Map<String, Object> validateResultMap = validateDataValue(validateParamList, bizItemPropMap);
        Map<String, Object> propErrorMap = new HashMap<String, Object>(16);
        Map<String, String> errorMsgMap = new HashMap<String, String>(16);
        // propErrorMap and errorMsgMap start empty and are read later by bizdatacode, so they are
        // filled through this call. All three maps share the bizdatacode key.
        Map<String, String> errorCodeMap = fetchErrorCode(validateResultMap, propErrorMap, errorMsgMap);

        // 获取人员任职信息
        Map<Long, DynamicObject> empPosOrgRelMap = getEmpPosOrgRelMap(empPosOrgRelIdSet);

        // The salary-file query runs once for the whole batch, and only when at least one row
        // asked for matching.
        if (salaryFileParamList.size() > 0) {
            // 如果有需要自动匹配薪酬档案的情况,查询薪酬档案信息
            SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();
            Map<Long, DynamicObject> collectFileMap = new HashMap<Long, DynamicObject>(salaryFileParamList.size());
            List<Map<String, Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(salaryFileParamList, collectFileMap);
            // 按人员任职组织关系ID归集匹配结果
            Map<Long, Map<String, Object>> queryEmpPosOrgRelMap = salaryFileRsMap.stream()
                    .collect(Collectors.toMap(map -> (Long) map.get("empPosOrgRelId"), map -> map, (k1, k2) -> k1));

            for (Map<String, Object> paramMap : mustInputCheckSuccList) {
                // 匹配薪酬档案和薪酬计算核算组
                Boolean idAutoMatchPayRollGrp = MapUtils.getBoolean(paramMap, "isautomatchpayrollgrp", Boolean.FALSE);
                Long calPayRollId = MapUtils.getLong(paramMap, "calpayrollid");
                // Repeats the queueing condition exactly, so only the rows that were queued for
                // matching are checked here.
                if (idAutoMatchPayRollGrp && (calPayRollId == null || calPayRollId == 0L)) {
                    Map<String, Object> failMap = new HashMap<String, Object>(16);
                    String bizDataCode = MapUtils.getString(paramMap, "bizdatacode");
                    failMap.put("bizdatacode", bizDataCode);
                    // On success the matched group is written into this row's calpayrollid, which
                    // later feeds the saves and the batch record fallback. On failure the callee
                    // has already appended the failure map to resultList.
                    if (!checkMatchCalPayRoll(resultList, queryEmpPosOrgRelMap, paramMap, failMap, collectFileMap)) {
                        errorIdentifyNums.add(bizDataCode);
                    }
                }
            }
        }

        Map<Long, DynamicObject> collectBizItemMap = new HashMap<Long, DynamicObject>(bizItemSet.size());
        // Also fills collectBizItemMap, and returns for each business item ID the flag that
        // decides recurring versus non-recurring handling below.
        Map<Long, Boolean> bizItemMap = this.getBizItemMap(bizItemSet, collectBizItemMap);

        List<Map<String, Object>> recurSuccList = new ArrayList<Map<String, Object>>(10);
        List<Map<String, Object>> nonRecurSuccList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> paramMap : mustInputCheckSuccList) {
            // 1、判断业务数据校验有没有问题，如果有则返回错误码
            // 2、判断人员任职信息是否存在，不存在则返回错误码
            String bizDataCode = MapUtils.getString(paramMap, "bizdatacode");
            Map<String, Object> failMap = new HashMap<String, Object>(16);
            failMap.put("bizdatacode", bizDataCode);

            // 数据校验有没有问题
            String errorCode = errorCodeMap.get(bizDataCode);
            // Validation errors take priority over the relation check. A row with both problems is
            // reported only with its validation code, plus properrorinfo when property-level
            // errors exist.
            if (!SWCStringUtils.isEmpty(errorCode)) {
                failMap.put("status", "0");
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", errorMsgMap.get(bizDataCode));
                failMap.put("calpayrollid", MapUtils.getLong(paramMap, "calpayrollid"));
                failMap.put("empposorgrelid", MapUtils.getLong(paramMap, "empposorgrelid"));

                // 属性错误
                List<Map<String, Object>> propErrorList = (List<Map<String, Object>>)propErrorMap.get(bizDataCode);
                if (propErrorList != null && propErrorList.size() > 0) {
                    failMap.put("properrorinfo", propErrorList);
                }
                resultList.add(failMap);
                errorIdentifyNums.add(bizDataCode);
                continue;
            }

            // 判断人员任职信息是否存在
            Long empPosOrgRelId = MapUtils.getLong(paramMap, "empposorgrelid");
            // A row without a relation ID is dropped here with no result entry, so it is neither
            // saved nor reported.
            if (empPosOrgRelId == null) {
                continue;
            }
            DynamicObject empPosOrgRelObj = empPosOrgRelMap.get(empPosOrgRelId);
            // The relation lookup ran once for all IDs; an ID with no record yields 1038.
            if (SWCObjectUtils.isEmpty(empPosOrgRelObj)) {
                failMap.put("status", "0");
                failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1038.getCode());
                failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1038.getDesc());
                failMap.put("calpayrollid", MapUtils.getLong(paramMap, "calpayrollid"));
                failMap.put("empposorgrelid", MapUtils.getLong(paramMap, "empposorgrelid"));
                resultList.add(failMap);
                errorIdentifyNums.add(bizDataCode);
                continue;
            }
            // Enriches the row in place with the assignment ID from the relation record before it
            // is handed on.
            paramMap.put("assignmentid", empPosOrgRelObj.getLong("assignment.id"));
            setEarliestAndLastDate(earliestBsed, lastBsled, paramMap);
            // 判断数据是常规数据还是异动数据
            Long bizItemId = MapUtils.getLong(paramMap, "bizitemid");
            // Recurring items reject operate "2" with 1005; any other operate value, and every
            // non-recurring item, goes on to saving. For example, a recurring item with operate
            // "1" lands in recurSuccList, while the same item with operate "2" fails.
            Boolean isRecur = bizItemMap.get(bizItemId);
            // 周期性业务数据与异动性业务数据分类处理
            if (isRecur) {
                // 周期性业务数据不支持操作类型2
                if (SWCStringUtils.equals(operate, "2")) {
                    failMap.put("status", "0");
                    failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1005.getCode());
                    failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1005.getDesc());
                    failMap.put("calpayrollid", MapUtils.getLong(paramMap, "calpayrollid"));
                    failMap.put("empposorgrelid", MapUtils.getLong(paramMap, "empposorgrelid"));
                    resultList.add(failMap);
                    errorIdentifyNums.add(bizDataCode);
                    continue;
                }
                recurSuccList.add(paramMap);
            } else {
                nonRecurSuccList.add(paramMap);
            }
        }

        Map<String, Object> resultMap = new HashMap<String, Object>(3);
        List<Map<String, Object>> dataRsList = new ArrayList<Map<String, Object>>(params.size());

        try {
            // One helper serves both saves. It starts on the recurring entity and is switched to
            // the non-recurring entity afterwards, so the recurring step must run first.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            // 周期性业务数据处理
            if (recurSuccList.size() > 0) {
                dealRecurBizData(helper, recurSuccList, dataRsList, operate, opSystem, errorIdentifyNums, bizItemPropMap,
                    empPosOrgRelMap);
            }

            // 非周期业务数据处理
            if (nonRecurSuccList.size() > 0) {
                helper.setEntityName("hsas_nonrecurbizdata");
                dealNonRecurBizData(helper, nonRecurSuccList, dataRsList, operate, opSystem, errorIdentifyNums);
            }
            // 处理业务数据批次管理
            List<Map<String, Object>> bizDataRecordMapList = (List<Map<String, Object>>)params.get("data_record");
            // Batch records are processed only when the request carries data_record, and they are
            // tied only to non-recurring rows.
            if (bizDataRecordMapList != null && bizDataRecordMapList.size() > 0) {
                dealBizDataRecordList(bizDataRecordMapList, nonRecurSuccList, errorIdentifyNums);
            }

            resultMap.put("success", Boolean.TRUE);
            resultMap.put("message", "ok");
            // On success the save steps' per-row maps are appended after the failure maps built
            // above.
            resultList.addAll(dataRsList);
        } catch (Exception e) {
            log.error("dealBizData() error :", e);
            // Any exception in the saves or batch records turns every row already collected in
            // dataRsList into a 2020 failure. Rows that failed earlier keep their own codes.
            for (Map<String, Object> rsMap : dataRsList) {
                rsMap.put("status", "0");
                rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_2020.getCode());
                rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_2020.getDesc());
                resultList.add(rsMap);
            }

            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.toString());
        } finally {
            // Runs on both paths, so "result" is always set whenever the try block was reached.
            resultMap.put("result", resultList);
        }

        log.info("synBizData result is :{}", resultMap);
        return resultMap;
    }

    /**
     * Checks one auto-match row against the grouped salary-file results. It returns false after
     * appending a 1032 or 1033 failure to resultList. When it returns true, the row's calpayrollid
     * holds the payroll group of the single matched salary file. The caller supplies failMap with
     * bizdatacode already set.
     */
    private boolean checkMatchCalPayRoll(List<Map<String, Object>> resultList,
        Map<Long, Map<String, Object>> empPosOrgRelMap, Map<String, Object> paramMap, Map<String, Object> failMap,
        Map<Long, DynamicObject> collectFileMap) {
        // 根据人员任职组织关系查询不到
        Long empPosOrgRelId = MapUtils.getLong(paramMap, "empposorgrelid");
        Map<String, Object> resultMap = empPosOrgRelMap.get(empPosOrgRelId);
        if (SWCObjectUtils.isEmpty(resultMap)) {
            failMap.put("status", "0");
            failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
            failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
            failMap.put("calpayrollid", null);
            failMap.put("empposorgrelid", empPosOrgRelId);
            resultList.add(failMap);
            log.info("checkMatchSalaryFile resultMap is empty!");
            return false;
        }
        // 检查薪酬组匹配状态
        Integer queryRowCount = (Integer)resultMap.get("queryRowCount");
        // A missing or zero row count means no salary file matched. Both cases give 1032, the same
        // code as a relation with no result at all.
        if (queryRowCount == null || 0 == queryRowCount) {
            failMap.put("status", "0");
            failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1032.getCode());
            failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1032.getDesc());
            failMap.put("calpayrollid", null);
            failMap.put("empposorgrelid", empPosOrgRelId);
            resultList.add(failMap);
            log.info("checkMatchSalaryFile queryRowCount is 0 or error:{}", resultMap.get("message"));
            return false;
        }
        // More than one matching salary file is ambiguous, so no group is chosen: a count of 2
        // gives 1033, while a count of 1 falls through.
        if (queryRowCount > 1) {
            failMap.put("status", "0");
            failMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1033.getCode());
            failMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1033.getDesc());
            failMap.put("calpayrollid", null);
            failMap.put("empposorgrelid", empPosOrgRelId);
            resultList.add(failMap);
            log.info("checkMatchSalaryFile queryRowCount > 1!");
            return false;
        }
        // 匹配到1个薪酬组
        Long salaryFileId = (Long)resultMap.get("matchSalaryFileId");
        // The matched ID is looked up in collectFileMap, which this method only reads; the caller
        // handed that map to matchSalaryFile.
        DynamicObject salaryFile = collectFileMap.get(salaryFileId);
        paramMap.put("calpayrollid", salaryFile.getLong("payrollgroup.id"));
        return true;
    }

    /**
     * 处理业务数据处理记录
     */
    private void dealBizDataRecordList(List<Map<String, Object>> bizDataRecordMapList,
        List<Map<String, Object>> nonRecurSuccList, Set<String> errorIdentifyNums) {
        // Both maps are keyed by the non-recurring rows' bizdatarecord ID, and if two rows share
        // an ID the later row wins.
        Map<Long, Long> cacheEmpPosRelRecordIdMap = new HashMap<>(nonRecurSuccList.size());
        Map<Long, Long> recordIdToCalPayRollIdMap = new HashMap<Long, Long>(nonRecurSuccList.size());
        for (Map<String, Object> nonRecurSuccMap : nonRecurSuccList) {
            Long recordId = MapUtils.getLong(nonRecurSuccMap, "bizdatarecord");
            Long empPosOrgRelId = MapUtils.getLong(nonRecurSuccMap, "empposorgrelid");
            Long calPayRollId = MapUtils.getLong(nonRecurSuccMap, "calpayrollid");
            cacheEmpPosRelRecordIdMap.put(recordId, empPosOrgRelId);
            recordIdToCalPayRollIdMap.put(recordId, calPayRollId);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        List<DynamicObject> saveArray = new ArrayList<DynamicObject>(bizDataRecordMapList.size());
        for (int i = 0; i < bizDataRecordMapList.size(); i++) {
            Map<String, Object> bizDataRecordMap = bizDataRecordMapList.get(i);
            // 前面报错的数据不算在内
            if (errorIdentifyNums.contains(bizDataRecordMap.get("bizdatacode"))) {
                // Records whose business data code failed any earlier stage are skipped, even when
                // a linked row exists.
                continue;
            }
            DynamicObject recordObj = helper.generateEmptyDynamicObject();
            Long bizDataRecord = (Long)bizDataRecordMap.get("bizdatarecord");
            // 只保存非周期业务数据对应的处理记录
            Long empPosOrgRelId = cacheEmpPosRelRecordIdMap.get(bizDataRecord);
            // Records not linked to a non-recurring row that survived classification are skipped;
            // this is how records of recurring rows are left out.
            if (empPosOrgRelId == null) {
                continue;
            }
            recordObj.set("empposorgrel_id", empPosOrgRelId);
            // 当前记录id
            if (bizDataRecord != null) {
                recordObj.set("id", bizDataRecord);
            }
            // 记录中传了薪酬计算核算组则使用该值
            // 否则使用业务数据中的薪酬计算核算组
            Long calPayrollId = (Long)bizDataRecordMap.get("calpayrollid");
            // For example, a record with calpayrollid 0 or null whose linked row has calpayrollid
            // 77 (given or auto-matched) gets payrollgroup_id 77. A record with calpayrollid 12
            // gets 12 whatever the row holds.
            if (calPayrollId == null || calPayrollId == 0L) {
                recordObj.set("payrollgroup_id", recordIdToCalPayRollIdMap.get(bizDataRecord));
            } else {
                recordObj.set("payrollgroup_id", calPayrollId);
            }
            // 业务数据代码
            String bizDataCode = (String)bizDataRecordMap.get("bizdatacode");
            if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                recordObj.set("identifynumber", bizDataCode);
            }
            // 批次代码
            String batchCode = (String)bizDataRecordMap.get("batchcode");
            if (SWCStringUtils.isNotEmpty(batchCode)) {
                recordObj.set("batchnumber", batchCode);
            }
            // 业务数据接入方案
            Long bizDataAccessTplId = (Long)bizDataRecordMap.get("bizdataaccesstplid");
            if (bizDataAccessTplId != null) {
                recordObj.set("bizdataaccesstpl_id", bizDataAccessTplId);
            }
            // 数据来源
            String dataSources = (String)bizDataRecordMap.get("datasources");
            if (SWCStringUtils.isNotEmpty(dataSources)) {
                recordObj.set("datasources", dataSources);
            }
            // 来源系统
            String srcSystem = (String)bizDataRecordMap.get("srcsystem");
            if (SWCStringUtils.isNotEmpty(srcSystem)) {
                recordObj.set("srcsystem", srcSystem);
            }
            // 发放频率
            Long calFrequencyId = (Long)bizDataRecordMap.get("calfrequencyid");
            if (calFrequencyId != null) {
                recordObj.set("frequency_id", calFrequencyId);
            }
            // 币别
            Long currencyId = (Long)bizDataRecordMap.get("currencyid");
            if (currencyId != null) {
                recordObj.set("currency_id", currencyId);
            }
            // 生效日期
            Date startdate = (Date)bizDataRecordMap.get("startdate");
            if (startdate != null) {
                try {
                    // The date is reformatted through the yyyy-MM-dd pattern and written back into
                    // the request's record map as well as onto the entity.
                    startdate = SWCDateTimeUtils.formatDateToDate(startdate, "yyyy-MM-dd");
                    bizDataRecordMap.put("startdate", startdate);
                } catch (ParseException e) {
                    log.info("bizdatarecord startdate formate error!");
                    // A ParseException aborts the whole batch record step. The caller's catch then
                    // marks every collected row with 2020 and sets success to false.
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                recordObj.set("startdate", startdate);
            }
            // 截止日期
            Date enddate = (Date)bizDataRecordMap.get("enddate");
            if (enddate != null) {
                try {
                    enddate = SWCDateTimeUtils.formatDateToDate(enddate, "yyyy-MM-dd");
                    bizDataRecordMap.put("enddate", enddate);
                } catch (ParseException e) {
                    log.info("bizdatarecord enddate formate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
                recordObj.set("enddate", enddate);
            }
            // 状态
            recordObj.set("status", BizDataNewStatusEnum.AVAILABLE.getCode());
            // 创建人、修改人
            long userId = RequestContext.get().getCurrUserId();
            recordObj.set("creator_id", userId);
            recordObj.set("modifier_id", userId);

            // Extension properties are applied last, after all standard fields are set.
            this.commSetExtPropValue(recordObj, bizDataRecordMap);
            saveArray.add(recordObj);
        }
        // Nothing is saved when every record was skipped.
        if (saveArray != null && saveArray.size() > 0) {
            DynamicObject[] bizDataArray = saveArray.toArray(new DynamicObject[saveArray.size()]);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_bizdatarecord");
            // Referenced objects are loaded for the built records before the save operation runs.
            BusinessDataServiceHelper.loadRefence(bizDataArray, entityType);
            OperateOption operateOption = this.createOperation();
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // All records are saved in one local call through the platform operation service,
            // using the options from createOperation.
            OperationResult operationResult = opImpl.localInvokeOperation("save", bizDataArray, operateOption);
            boolean isSuccess = operationResult.isSuccess();
            // A failed save is only logged and raises nothing, so dealBizData still reports
            // success for the batch.
            if (!isSuccess) {
                String errorMsg = operationResult.getMessage();
                log.info("dealBizDataRecordList error msg:{}", errorMsg);
            }
        }
    }

}
