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
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class BizDataNewServiceHelper {
    /**
     * Shared static logger; every public method logs its incoming params and the response it
     * builds.
     */
    /**
     * Shared logger for every static and instance method of this helper.
     */
    /**
     * Static so that the static retro-event method can log a failure before turning it into a
     * business exception.
     */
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

    /*
     * Two public entry points take a parameter map from an external caller and change stored recurring
     * salary item data: one moves records to another payroll group, the other rewrites their start
     * and/or end dates. Both use the same filtering pipeline over the "data" list: the required-field
     * check, then the business item lookup and recurring check, then loading the stored records by
     * code and matching their item id. Each stage removes failing codes from a shared successDataMap
     * and adds a status "0" entry to a shared errorInfoList. Only the survivors reach a platform
     * operation. The operation outcome and the earlier errors are then merged into the "result" list
     * by buildOpReturndata.
     */
    /**
     * Holds no instance state, so one instance can serve both entry points; every working collection
     * is local to a call.
     */
    /**
     * 变更经常性薪资项目数据的薪资核算组合
     */
    public Map<String, Object> updateRecurBizDataPayRollGrp(Map<String, Object> param) {
        log.info("updateRecurBizDataPayRollGrp params is :{}", param);
        // The response always carries "success" and "message". The early failures also set "code",
        // and every exit sets "result": null at top level, the per-record list otherwise.
        Map<String, Object> responseMap = new HashMap<>(3);
        String opSystem = MapUtils.getString(param, "opsystem");
        Long payrollGroupId = MapUtils.getLong(param, "payrollgroupid");
        String opreason = MapUtils.getString(param, "opreason");
        // A payroll group id of 0 counts as missing, just like null; the whole request is then
        // rejected before any record is looked at.
        if (SWCStringUtils.isEmpty(opSystem) || payrollGroupId == null || payrollGroupId == 0L || SWCStringUtils.isEmpty(opreason)) {
            //必填项未填
            responseMap.put("success", false);
            responseMap.put("code", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
            responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
            responseMap.put("result", null);
            return responseMap;
        }
        //根据薪资核算组id，查询薪资核算组是否正常
        SWCDataServiceHelper payRollHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // The group is only accepted if all four conditions hold: the id matches, it is enabled,
        // its status is C, and it is the current version.
        QFilter filter = new QFilter("id", "=", payrollGroupId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        // The query loads only id, number and name. The number is needed later to fill the
        // operation option.
        DynamicObject payRollGrpObj = payRollHelper.queryOriginalOne("id,number,name", new QFilter[]{filter});
        if (SWCObjectUtils.isEmpty(payRollGrpObj)) {
            //薪资核算组不存在、已禁用或未审核
            responseMap.put("success", false);
            responseMap.put("code", BizDataFailStatusEnum.FAILSTATUS_1043.getCode());
            responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1043.getDesc());
            responseMap.put("result", null);
            return responseMap;
        }
        // This is an unchecked cast. Each element is expected to be a map with at least
        // "bizdatacode" and "bizitemid".
        List<Map<String, Object>> dataMapList = (List) param.get("data");
        // Unlike the earlier exits, this one sets no "code" key.
        if (CollectionUtils.isEmpty(dataMapList)) {
            responseMap.put("success", false);
            responseMap.put("message", "data is empty");
            responseMap.put("result", null);
            return responseMap;
        }
        List<Map<String, Object>> errorInfoList = new ArrayList<>(16);
        // Keyed by bizdatacode. If the payload repeats a code, the later entry replaces the
        // earlier one, and the earlier entry gets no result line of its own.
        Map<String, Map<String, Object>> successDataMap = new HashMap<>(dataMapList.size());
        for (Map<String, Object> bizdata : dataMapList) {
            String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            if (SWCStringUtils.isEmpty(bizDataCode) || bizItemId == null || bizItemId == 0L) {
                //必填项未填
                Map<String, Object> resultMap = new HashMap<>(4);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
                errorInfoList.add(resultMap);
            } else {
                successDataMap.put(bizDataCode, bizdata);
            }
        }
        // Every record failed the required-field check. The response still reports success=true,
        // with only the error entries as its result.
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        //根据业务项目查询，去掉非经常性的业务项目
        Set<Long> bizItemSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : successDataMap.values()) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        //查询业务项目
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        // When no item is found at all, a 1021 entry is built for every element of the original
        // data list. This includes records that already failed the required-field check, and
        // errorInfoList is dropped.
        if (bizItemMap.isEmpty() || bizItemMap.size() == 0) {
            //所有项目都不存在
            responseMap.put("success", true);
            responseMap.put("message", "ok");
            List<Map<String, Object>> resultList = new ArrayList<>(16);
            for (Map<String, Object> bizdata : dataMapList) {
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
            }
            responseMap.put("result", resultList);
            return responseMap;
        }
        // Example: codes A (item 7, recurring), B (item 8, not recurring) and C (no bizitemid). C
        // already failed with 1080, B now fails with 1044, and only A remains in successDataMap.
        checkBizItem(successDataMap, errorInfoList, bizItemMap);
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        // keySet is a live view of successDataMap. It is taken only after checkBizItem has
        // finished removing entries, so the filter sees just the remaining codes.
        Set<String> bizDataCodeSet = successDataMap.keySet();
        //查询原始经常性薪资项目数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        // The stored records are matched by their identifynumber field, which plays the role of
        // the caller's bizdatacode.
        QFilter recurFilter = new QFilter("identifynumber", "in", bizDataCodeSet);
        DynamicObject[] recurBizDataColl = helper.loadDynamicObjectArray(new QFilter[]{recurFilter});
        // If two stored records share an identifynumber, the last one loaded wins in this map. The
        // array itself still keeps both.
        Map<String, DynamicObject> bizDataCodeToBizDataMap = new HashMap<>(recurBizDataColl.length);
        for (DynamicObject bizData : recurBizDataColl) {
            bizDataCodeToBizDataMap.put(bizData.getString("identifynumber"), bizData);
        }

        //校验查询的原始数据与传进来所带的业务项目id是否一致
        checkBizDataCodeAndBizItem(successDataMap, errorInfoList, bizDataCodeToBizDataMap);
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        //只处理校验通过的数据
        recurBizDataColl = Arrays.stream(recurBizDataColl)
                .filter(bizData -> successDataMap.containsKey(bizData.getString("identifynumber")))
                .toArray(DynamicObject[]::new);
        // These option values travel with the operation to its handlers. The group id is converted
        // to a String because variable values are strings.
        OperateOption option = OperateOption.create();
        option.setVariableValue("payRollGroupId", String.valueOf(payrollGroupId));
        option.setVariableValue("payRollGroupNumber", payRollGrpObj.getString("number"));
        option.setVariableValue("updateMsg", opreason);
        option.setVariableValue("callback_invoke", String.valueOf(true));
        // The batch size is handed over as an option value. Nothing in this class splits the array
        // itself.
        option.setVariableValue("batchop_batchsize", "500");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The records are passed as loaded and are not modified here. The group change is carried
        // entirely by the option variables.
        OperationResult operationResult = opImpl.localInvokeOperation("donothing_grpupdate", recurBizDataColl, option);
        // The operation outcome is merged with the earlier per-record errors into "result".
        buildOpReturndata(responseMap, errorInfoList, operationResult, recurBizDataColl);
        // success=true only means the request was processed. Per-record failures are reported
        // inside "result".
        responseMap.put("success", true);
        responseMap.put("message", "ok");
        log.info("updateRecurBizDataPayRollGrp result is :{}", responseMap);
        return responseMap;
    }

    /**
     * 变更经常性薪资项目数据的生效日期、截止日期
     */
    public Map<String, Object> updateRecurStartDateAndEndDate(Map<String, Object> param) {
        // This method follows the same validation pipeline as the payroll group update. The
        // difference is that it changes dates on the loaded records and saves them.
        log.info("updateRecurStartDateAndEndDate param is :{}", param);
        Map<String, Object> responseMap = new HashMap<>(3);
        String opSystem = MapUtils.getString(param, "opsystem");
        String opreason = MapUtils.getString(param, "opreason");
        // These values are cast directly to Date, so the caller must pass Date objects, not
        // strings.
        Date startDate = (Date) param.get("startdate");
        Date endDate = (Date) param.get("enddate");
        // At least one of the two dates must be given. If both are null, the request fails with
        // 1080.
        if (SWCStringUtils.isEmpty(opSystem) || (startDate == null && endDate == null) || SWCStringUtils.isEmpty(opreason)) {
            //必填项未填
            responseMap.put("success", false);
            responseMap.put("code", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
            responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
            responseMap.put("result", null);
            return responseMap;
        }
        if (startDate != null && endDate != null) {
            // The check uses after(), which is strict, so an equal start and end date is accepted.
            // A start date later than the end date rejects the whole request with 1060.
            if (startDate.after(endDate)) {
                //有效期起始日期大于截止日期
                responseMap.put("success", false);
                responseMap.put("code", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
                responseMap.put("message", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
                responseMap.put("result", null);
                return responseMap;
            }
        }
        // From here on the record filtering is identical to updateRecurBizDataPayRollGrp,
        // including the duplicate-code behaviour and the early success=true exits.
        List<Map<String, Object>> dataMapList = (List) param.get("data");
        if (CollectionUtils.isEmpty(dataMapList)) {
            responseMap.put("success", false);
            responseMap.put("message", "data is empty");
            responseMap.put("result", null);
            return responseMap;
        }
        List<Map<String, Object>> errorInfoList = new ArrayList<>(16);
        Map<String, Map<String, Object>> successDataMap = new HashMap<>(dataMapList.size());
        for (Map<String, Object> bizdata : dataMapList) {
            String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            if (SWCStringUtils.isEmpty(bizDataCode) || bizItemId == null || bizItemId == 0L) {
                //必填项未填
                Map<String, Object> resultMap = new HashMap<>(4);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1080.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1080.getDesc());
                errorInfoList.add(resultMap);
            } else {
                successDataMap.put(bizDataCode, bizdata);
            }
        }
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        //根据业务项目查询，去掉非经常性的业务项目
        Set<Long> bizItemSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : successDataMap.values()) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            bizItemSet.add(bizItemId);
        }
        Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
        // When no item is found at all, a 1021 entry is produced for every input element, and
        // earlier errors are not included.
        if (bizItemMap.isEmpty() || bizItemMap.size() == 0) {
            //所有项目都不存在
            responseMap.put("success", true);
            responseMap.put("message", "ok");
            List<Map<String, Object>> resultList = new ArrayList<>(16);
            for (Map<String, Object> bizdata : dataMapList) {
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
            }
            responseMap.put("result", resultList);
            return responseMap;
        }
        // Removes records whose item is unknown (1021) or not recurring (1044).
        checkBizItem(successDataMap, errorInfoList, bizItemMap);
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        // This is a live view of the codes that passed checkBizItem.
        Set<String> bizDataCodeSet = successDataMap.keySet();
        //查询原始经常性薪资项目数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter recurFilter = new QFilter("identifynumber", "in", bizDataCodeSet);
        DynamicObject[] recurBizDataColl = helper.loadDynamicObjectArray(new QFilter[]{recurFilter});
        Map<String, DynamicObject> bizDataCodeToBizDataMap = new HashMap<>(recurBizDataColl.length);
        for (DynamicObject bizData : recurBizDataColl) {
            bizDataCodeToBizDataMap.put(bizData.getString("identifynumber"), bizData);
        }
        //校验查询的原始数据与传进来所带的业务项目id是否一致
        checkBizDataCodeAndBizItem(successDataMap, errorInfoList, bizDataCodeToBizDataMap);
        if (successDataMap.size() == 0) {
            //无数据可继续进行下一步校验
            buildReturnMap(responseMap, errorInfoList);
            return responseMap;
        }
        //只处理校验通过的数据
        recurBizDataColl = Arrays.stream(recurBizDataColl)
                .filter(bizData -> successDataMap.containsKey(bizData.getString("identifynumber")))
                .toArray(DynamicObject[]::new);
        //根据参数标识调用不同操作
        String operateType = "";
        if (startDate != null && endDate == null) {
            //生效日期不为空，截止日期为空
            operateType = "updatebsed";
        } else if (startDate == null && endDate != null) {
            //生效日期为空，截止日期不为空
            operateType = "updatebsled";
        } else if (startDate != null && endDate != null) {
            //生效日期与截止日期皆不为空
            operateType = "updatebsedbsled";
        }
        //获取原来的开始日期与截止日期的旧值
        Map<Long, Map<String, Date>> oldBsedBsledMap = new HashMap<>(16);
        // Only records that will actually change get an entry in oldBsedBsledMap, keyed by record
        // id. A record whose values stay the same still goes to save, but with no old values.
        for (DynamicObject bizData : recurBizDataColl) {
            Map<String, Date> dataMap = new HashMap<>(16);
            //更新生效日期
            Date queryStartDate = bizData.getDate("startdate");
            // A stored start date that is null is never overwritten here. The new value is applied
            // only when it differs from a non-null stored one.
            if (startDate != null && queryStartDate != null) {
                if (!queryStartDate.equals(startDate)) {
                    bizData.set("startdate", startDate);
                    dataMap.put("oldbsed", queryStartDate);
                }
            }
            //更新截止日期
            Date queryEndDate = bizData.getDate("enddate");
            // The end date follows the same rule: it is written only when the stored value is
            // non-null and differs. The old value is kept under "oldbsled".
            if (endDate != null && queryEndDate != null) {
                if (!queryEndDate.equals(endDate)) {
                    bizData.set("enddate", endDate);
                    dataMap.put("oldbsled", queryEndDate);
                }
            }
            // The entry is skipped when neither date changed, so the operation receives old values
            // only for records that really changed.
            if (dataMap.size() > 0) {
                oldBsedBsledMap.put(bizData.getLong("id"), dataMap);
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateType", operateType);
        option.setVariableValue("updateMsg", opreason);
        // The map of old dates is serialized to Base64 because option variables are strings. The
        // operation side has to deserialize it to the same map shape.
        option.setVariableValue("oldBsedBsledMap", SerializationUtils.serializeToBase64(oldBsedBsledMap));
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The dates were set on the loaded records above, so "save" persists those changes.
        // operateType and updateMsg travel with it as options.
        OperationResult operationResult = opImpl.localInvokeOperation("save", recurBizDataColl, option);
        buildOpReturndata(responseMap, errorInfoList, operationResult, recurBizDataColl);
        responseMap.put("success", true);
        responseMap.put("message", "ok");
        log.info("updateRecurStartDateAndEndDate result is :{}", responseMap);
        return responseMap;
    }

    /**
     * 构建返回数据
     */
    private void buildOpReturndata(Map<String, Object> responseMap,
                                   List<Map<String, Object>> errorInfoList,
                                   OperationResult operationResult,
                                   DynamicObject[] recurBizDataColl) {
        // The lookup by id lets success pk ids and error pk values be turned back into
        // bizdatacodes.
        Map<Long, DynamicObject> bizDataIdToBizDataMap = new HashMap<>(recurBizDataColl.length);
        for (DynamicObject bizData : recurBizDataColl) {
            bizDataIdToBizDataMap.put(bizData.getLong("id"), bizData);
        }
        List<Map<String, Object>> returnList = new ArrayList<>(recurBizDataColl.length);
        // Each success pk is cast to Long, so the records' primary keys are expected to be Long
        // values.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (successPkIds.size() > 0) {
            //操作成功的数据
            for (Object bizdataIdObj : successPkIds) {
                // Example: if the operation succeeds for id 101 whose identifynumber is A, the
                // result gets status "1" for A, with null errorcode and errormsg.
                Long bizdataId = (Long) bizdataIdObj;
                DynamicObject bizData = bizDataIdToBizDataMap.get(bizdataId);
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "1");
                resultMap.put("bizdatacode", bizData.getString("identifynumber"));
                resultMap.put("errorcode", null);
                resultMap.put("errormsg", null);
                returnList.add(resultMap);
            }
        }
        //得到操作失败的数据
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        if (validateErrors != null && validateErrors.size() > 0) {
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> errorList = validateResult.getAllErrorInfo();
                // Only the first error info of each ValidateResult is reported. Its pk value picks
                // the record, and its message becomes errormsg, paired with the FAILSTATUS_0 code.
                OperateErrorInfo errorInfo = errorList.get(0);
                Long bizdataId = (Long) errorInfo.getPkValue();
                String errorMsg = errorInfo.getMessage();
                DynamicObject bizData = bizDataIdToBizDataMap.get(bizdataId);
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizData.getString("identifynumber"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_0.getCode());
                resultMap.put("errormsg", errorMsg);
                returnList.add(resultMap);
            }
        }
        //前置数据错误的
        if (errorInfoList.size() > 0) {
            // Errors found before the operation are appended last. The order is therefore
            // successes, then operation errors, then errors from the earlier checks.
            returnList.addAll(errorInfoList);
        }
        // This overwrites the "result" key, so the caller's later success/message puts do not
        // affect the list.
        responseMap.put("result", returnList);
    }

    /**
     * Checks each remaining code against the stored record loaded for it, and removes failing
     * codes from successDataMap.
     */
    private void checkBizDataCodeAndBizItem(
            Map<String, Map<String, Object>> successDataMap, List<Map<String, Object>> errorInfoList,
            Map<String, DynamicObject> bizDataCodeToBizDataMap) {
        Set<String> errorBizDataCodeSet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : successDataMap.entrySet()) {
            String bizDataCode = entry.getKey();
            DynamicObject bizData = bizDataCodeToBizDataMap.get(bizDataCode);
            // No stored record has this identifynumber, so the code fails with 1020.
            if (SWCObjectUtils.isEmpty(bizData)) {
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizDataCode);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                errorInfoList.add(resultMap);
                errorBizDataCodeSet.add(bizDataCode);
            } else {
                // Reads the stored record's item id through the bizitem reference as a primitive
                // long.
                long queryBizItemId = bizData.getLong("bizitem.id");
                Long checkBizItemId = MapUtils.getLong(entry.getValue(), "bizitemid");
                // checkBizItemId is unboxed here, so this is a numeric comparison. It cannot be
                // null, because the required-field check already rejected null ids.
                if (queryBizItemId != checkBizItemId) {
                    Map<String, Object> resultMap = new HashMap<>(16);
                    resultMap.put("status", "0");
                    resultMap.put("bizdatacode", bizDataCode);
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                    errorInfoList.add(resultMap);
                    errorBizDataCodeSet.add(bizDataCode);
                }
            }
        }
        // Failing codes are collected first and removed only after the loop, because removing
        // during iteration over entrySet would throw ConcurrentModificationException.
        if (errorBizDataCodeSet.size() > 0) {
            for (String bizDataCode : errorBizDataCodeSet) {
                successDataMap.remove(bizDataCode);
            }
        }
    }

    /**
     * Sorts remaining records by the item lookup result: a missing item gives 1021, an item that
     * is not recurring gives 1044, and recurring items stay.
     */
    private void checkBizItem(Map<String, Map<String, Object>> successDataMap, List<Map<String, Object>> errorInfoList, Map<Long, Boolean> bizItemMap) {
        Set<String> errorBizDataCodeSet = new HashSet<>(16);
        for (Map<String, Object> bizdata : successDataMap.values()) {
            Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
            // Boxed lookup. A null result means the id was absent from bizItemMap, and that is
            // checked before unboxing.
            Boolean isRecur = bizItemMap.get(bizItemId);
            if (isRecur == null) {
                //本期不存在业务项目
                Map<String, Object> resultMap = new HashMap<>(16);
                resultMap.put("status", "0");
                resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                errorInfoList.add(resultMap);
                errorBizDataCodeSet.add(MapUtils.getString(bizdata, "bizdatacode"));
            } else {
                // Safe to unbox here, because the null case was handled in the branch above.
                if (!isRecur) {
                    //业务项目不为经常性业务项目
                    Map<String, Object> resultMap = new HashMap<>(16);
                    resultMap.put("status", "0");
                    resultMap.put("bizdatacode", bizdata.get("bizdatacode"));
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1044.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1044.getDesc());
                    errorInfoList.add(resultMap);
                    errorBizDataCodeSet.add(MapUtils.getString(bizdata, "bizdatacode"));
                }
            }
        }
        // Removal happens after the loop for the same reason as in checkBizDataCodeAndBizItem:
        // values() is being iterated.
        if (errorBizDataCodeSet.size() > 0) {
            for (String bizDataCode : errorBizDataCodeSet) {
                successDataMap.remove(bizDataCode);
            }
        }
    }

    /**
     * Used for the early exits where nothing is left to process. It reports success=true with only
     * the error entries, so a caller has to read the per-record statuses.
     */
    public void buildReturnMap(Map<String, Object> responseMap, List<Map<String, Object>> errorInfoList) {
        responseMap.put("success", true);
        responseMap.put("message", "ok");
        responseMap.put("result", errorInfoList);
    }

    /*
     * Serves delete/abandon, usage-count and usage-period requests for business data, each taking a
     * parameter map whose "data" list holds entries keyed by "bizitemid" and "bizdatacode". Every
     * public method looks up the items through getBizItemMap, where true means recurring and false
     * means non-recurring, and splits the codes into two lists. It then runs the same worker on one
     * SWCDataServiceHelper, first against "hsas_recurbizdata" and then, after renaming the entity,
     * against "hsas_nonrecurbizdata". Workers append per-code maps to a shared result list, which goes
     * back under "result" with "success" and "message".
     */
	/**
	 * Returns success FALSE only when "data" is missing or empty; every other path reports success
	 * TRUE and puts per-code outcomes under "result".
	 */
	public Map<String, Object> delBizData(Map<String, Object> param) {
		log.info("delBizData params is :{}", param);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) param.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		Map<String, Object> responseMap = new HashMap<>(3);
		if (CollectionUtils.isEmpty(dataMapList)) {
			responseMap.put("success", Boolean.FALSE);
			responseMap.put("message", "data is empty");
			responseMap.put("result", null);
			return responseMap;
		}
		// 作废原因缓存map
		Set<String> bizDataCodeSet = new HashSet<>(16);
		// Only codes sent with a non-empty "opreason" get an entry, so a code without a reason has
		// no key here.
		Map<String, String> cacheOpReasonMap = new HashMap<>(dataMapList.size());
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
			String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
			bizDataCodeSet.add(bizDataCode);
			// 添加作废原因的缓存
			String opReason = MapUtils.getString(bizdata, "opreason");
			if (SWCStringUtils.isNotEmpty(opReason) && SWCStringUtils.isNotEmpty(bizDataCode)) {
				cacheOpReasonMap.put(bizDataCode, opReason);
			}
		}
		// Fetched once for all codes and handed to both passes, so the modify-record table is
		// queried a single time per request.
		Set<String> bizDataNumModifyRecordSet = getBizDataModifyRecord(bizDataCodeSet);
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		// When none of the given items resolves, the request still reports success, but "result"
		// is a single map with status "0" and the 1021 fail code rather than a list.
		if (bizItemMap.isEmpty() || bizItemMap.size() == 0) {
			responseMap.put("success", Boolean.TRUE);
			responseMap.put("message", "ok");
			Map<String, Object> resltMap = new HashMap<>(2);
			resltMap.put("status", "0");
			resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
			resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
			responseMap.put("result", resltMap);
			return responseMap;
		}
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			// Entries whose item did not resolve are skipped and produce no result entry at all.
			if (bizItemMap.get(bizItem) == null) {
				continue;
			}
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		// 按业务数据编码缓存传入的业务项目id
		Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(dataMapList.size());
		// A code sent twice with different items keeps both ids, e.g. code A with items 1 and 2
		// maps to {1, 2}.
		for (Map<String, Object> dataMap : dataMapList) {
			String bizDataCode = (String) dataMap.get("bizdatacode");
			Long bizItemId = (Long) dataMap.get("bizitemid");
			Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
			if (bizItemIdSet == null) {
				bizItemIdSet = new HashSet<>(16);
			}
			bizItemIdSet.add(bizItemId);
			cacheBizDataCodeAndBizItem.put(bizDataCode, bizItemIdSet);
		}
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		String operate = MapUtils.getString(param, "operate");
		// The recurring pass must run before setEntityName below, because the same helper instance
		// is reused for the non-recurring pass.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		String opsystem = MapUtils.getString(param, "opsystem");
		if (recurList.size() > 0) {
			boolean isRecur = true;
			abandonOrDelBizData(helper, operate, recurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem,
					cacheOpReasonMap, bizDataNumModifyRecordSet);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			boolean isRecur = false;
			abandonOrDelBizData(helper, operate, nonRecurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem,
					cacheOpReasonMap, bizDataNumModifyRecordSet);
		}
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("delBizData result is :{}", responseMap);
		return responseMap;
	}

	/**
	 * Returns the subset of the given codes that have at least one row in
	 * "hsas_bizdatamodifyrecord", matched on "bizdatanum"; an empty query result gives an empty
	 * set.
	 */
	private Set<String> getBizDataModifyRecord(Set<String> bizDataCodeSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
		QFilter filter = new QFilter("bizdatanum", "in", bizDataCodeSet);
		DynamicObjectCollection bizDataModifyRecordColl = helper.queryOriginalCollection("bizdatanum", new QFilter[] {filter});
		if (bizDataModifyRecordColl == null || bizDataModifyRecordColl.size() == 0) {
			return new HashSet<>(0);
		}
		return bizDataModifyRecordColl.stream().map(dataEntity -> dataEntity.getString("bizdatanum")).collect(Collectors.toSet());
	}

	//查看使用次数
	public Map<String, Object> queryUsageCount(Map<String, Object> params) {
		log.info("queryUsageCount params is :{}", params);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (bizItemMap.get(bizItem) == null) {
				continue;
			}
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			// Goes through the batching wrapper, so large code lists are split before querying.
			queryBizDataUsageCountAll(helper, recurList, resultList, opsystem, true);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsageCountAll(helper, nonRecurList, resultList, opsystem, false);
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsageCount result is :{}", responseMap);
		return responseMap;
	}

	//查看期间
	public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
		log.info("queryUsagePeriod params is :{}", params);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (bizItemMap.get(bizItem) == null) {
				continue;
			}
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			queryBizDataUsagePeriod(helper, recurList, resultList, opsystem, true);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsagePeriod(helper, nonRecurList, resultList, opsystem, false);
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsagePeriod result is :{}", responseMap);
		return responseMap;
	}

	/**
	 * Results are set in three tiers: usageperiod -1 when the code has no record, null when no
	 * record found in this call has any period link, and the period id, name, start and end dates
	 * when a link exists.
	 */
	private void queryBizDataUsagePeriod(SWCDataServiceHelper helper, List<String> bizDataList,
										 List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		// A null extra filter means abandoned records are included here, unlike the usage-count
		// query.
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, null);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifyNum = bizData.getString("identifynumber");
			// If several records share an identify number, the last one read wins and only its
			// period is looked up.
			identifynumBizdataMap.put(identifyNum, bizData);
			bizDataIdList.add(bizData.getLong("id"));
		}
		if (identifynumBizdataMap == null || identifynumBizdataMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(4);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usageperiod", -1);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
			}
			return;
		}
		BizDataHelper bizDataHelper = new BizDataHelper();
		// The map is keyed by the business data id, so the lookups below go through id, not code.
		Map<Long, DynamicObject> calTaskBizDataRelMap = bizDataHelper.getCalPeriodAndBizDataRel(bizDataIdList, isRecur);
		if (calTaskBizDataRelMap == null || calTaskBizDataRelMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(4);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usageperiod", null);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
			}
			return;
		}
		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(4);
			resltMap.put("bizdatacode", bizDataCode);
			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				resltMap.put("usageperiod", -1);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
				continue;
			}
			DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
			Long bizDataId = bizDataObj.getLong("id");
			DynamicObject calPeriod = calTaskBizDataRelMap.get(bizDataId);
			// A record found with no period link gets a map holding only "bizdatacode", with no
			// usage keys.
			if (!SWCObjectUtils.isEmpty(calPeriod)) {
				resltMap.put("usageperiod", calPeriod.getLong("calperiod.id"));
				resltMap.put("periodname", calPeriod.getString("calperiod.name"));
				resltMap.put("startdate", calPeriod.getDate("calperiod.startdate"));
				resltMap.put("enddate", calPeriod.getDate("calperiod.enddate"));
			}
			resultList.add(resltMap);
		}
	}

	/**
	 * Splits the code list so a single "in" filter never reaches the configured threshold (default
	 * "2000"). For example, 4500 codes with threshold 2000 give chunks of 1999, 1999 and 502, each
	 * queried separately; 1999 codes go in one call.
	 */
	private void queryBizDataUsageCountAll(SWCDataServiceHelper helper, List<String> bizDataList,
										   List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		Integer threshold = Integer
				.parseInt(ConfigurationUtil.getString("orm.opt.in.threshold", "2000"));
		if (bizDataList.size() >= threshold) {
			List<List<String>> partitionList = Lists.partition(bizDataList, threshold - 1);
			for (List<String> subList : partitionList) {
				queryBizDataUsageCount(helper, subList, resultList, opsystem, isRecur);
			}
		} else {
			queryBizDataUsageCount(helper, bizDataList, resultList, opsystem, isRecur);
		}
	}

	private void queryBizDataUsageCount(SWCDataServiceHelper helper, List<String> bizDataList,
										List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		// Abandoned records are left out, so they add nothing to the usage sum.
		QFilter statusFilter = new QFilter("status", "!=", BizDataNewStatusEnum.ABANDONED.getCode());
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, statusFilter);
		Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			// Groups every non-abandoned record by identify number, because one code can match
			// several rows.
			List<DynamicObject> subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
			subList.add(bizData);
			identifynumBizdataMap.put(identifynum, subList);
		}
		// When nothing matches, every requested code, duplicates included, is reported with
		// usagecount -1.
		if (identifynumBizdataMap == null || identifynumBizdataMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(2);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usagecount", -1);
				resultList.add(resltMap);
			}
			return;
		}
		// A code repeated in the input list is reported only once within this call.
		Set<String> processedBizData = new HashSet<>(bizDataList.size());
		for (String bizDataCode : bizDataList) {
			if (processedBizData.contains(bizDataCode)) {
				continue;
			}
			processedBizData.add(bizDataCode);
			Map<String, Object> resltMap = new HashMap<>(3);
			resltMap.put("bizdatacode", bizDataCode);
			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				resltMap.put("usagecount", -1);
				resultList.add(resltMap);
				continue;
			}
			List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
			// Usage is the sum over all matching rows, e.g. two rows with usagecount 3 and 2 give
			// 5.
			int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount"))
					.sum();
			resltMap.put("usagecount", usageCount);
			resultList.add(resltMap);
		}
	}

    /*
     * Checks a batch of change-data codes for an abandon ("E"), delete ("LD") or delete-else-abandon
     * ("LDE") request, marks the loaded entities in memory, and then passes them to a persistence step
     * for recalculation or non-recalculation mode. Entity rows are loaded once and checked against the
     * caller's cache of codes and items. The rows that pass are grouped by identifynumber and matched
     * one-to-one with record rows that share the same key. Each distinct code adds at most one entry
     * to resultList, though an item mismatch adds extra entries that carry no code.
     * checkBsedUpdateTimes decides whether an unused code has already been updated.
     */
    /**
     * 获取异动数据接口服务
     **/
    /**
     * 业务数据作废或删除，单双流
     */
    private void abandonOrDelBizData(SWCDataServiceHelper helper, String operate, List<String> bizDataList, List<Map<String, Object>> resultList, String opsystem,
                                     boolean isRecur, Map<String, Set<Long>> cacheBizDataCodeAndBizItem, Map<String, String> cacheOpReasonMap, Set<String> bizDataNumModifyRecordSet) {
        // 处理异动数据,异动数据和记录数据操作
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, null);
        // Sized to the loaded array, because at most every loaded row can pass the item check
        // below.
        List<DynamicObject> filterBizDataList = new ArrayList<>(bizDataColl.length);
        // 校验异动项目id与异动数据是否匹配
        for (DynamicObject bizDataObj : bizDataColl) {
            String identifyNumber = bizDataObj.getString("identifynumber");
            long bizItemId = bizDataObj.getLong("bizitem.id");
            // The cache maps a code to the bizitem ids the caller sent with it. A row is dropped
            // from all later processing if its item id is not in that set, or if its code has no
            // cache entry.
            Set<Long> cacheBizItemIdSet = cacheBizDataCodeAndBizItem.get(identifyNumber);
            // 校验传入的异动数据编码中的异动项目和数据中包含的异动项目是否一致，不一致则返回错误信息
            if (null == cacheBizItemIdSet || !cacheBizItemIdSet.contains(bizItemId)) {
                // This error has no bizdatacode key, so it is not tied to a code. One entry is
                // added for each mismatching row, so a single code can produce several of these
                // entries.
                Map<String, Object> errorInfMap = new HashMap<>(2);
                errorInfMap.put("status", "0");
                errorInfMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1022.getCode());
                errorInfMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1022.getDesc());
                resultList.add(errorInfMap);
            } else {
                filterBizDataList.add(bizDataObj);
            }
        }
        // Records are loaded from the raw code list, not from the filtered rows. A record whose
        // code lost all its rows in the item check stays unused, because that code fails the 1020
        // check below.
        DynamicObject[] bizDataRecordColl = getBizDataRecordColl(bizDataList, opsystem);
        Map<String, DynamicObject> identifynumBizDataRecordMap = new HashMap<>(16);
        if (null != bizDataRecordColl && bizDataRecordColl.length > 0) {
            // When several records share an identifynumber, the merge function keeps the first
            // one, so each code maps to at most one record. A null or empty array leaves the map
            // empty.
            identifynumBizDataRecordMap = Arrays.stream(bizDataRecordColl)
                    .collect(Collectors.toMap(dy -> dy.getString("identifynumber"),
                            dy -> dy, (k1, k2) -> k1));
        }
        Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(filterBizDataList.size());
        List<DynamicObject> subList = null;
        // Groups the rows that passed by code, since one code can own several rows. For example,
        // code A with rows for item 1 and item 2 becomes A -> [row1, row2].
        for (DynamicObject bizData : filterBizDataList) {
            String identifynum = bizData.getString("identifynumber");
            subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
            subList.add(bizData);
            identifynumBizdataMap.put(identifynum, subList);
        }
        // Duplicate codes in bizDataList are skipped. This way each code produces one result, and
        // its rows enter the operation lists only once.
        Set<String> processedBizData = new HashSet<>(bizDataList.size());
        List<DynamicObject> opBizDataRecordList = new ArrayList<>(identifynumBizDataRecordMap.size());//作废/删除异动数据记录；
        // opBizDataList collects every row that passed its branch's checks, whatever the
        // operation. The del and abandon lists below are filled only in the LDE branch.
        List<DynamicObject> opBizDataList = new ArrayList<>(bizDataList.size());//作废/删除异动数据
        List<DynamicObject> delBizDataList = new ArrayList<>(bizDataList.size());//删除异动数据
        List<DynamicObject> delBizDataRecordList = new ArrayList<>(bizDataList.size());//删除异动数据记录
        List<DynamicObject> abandonBizDataList = new ArrayList<>(bizDataList.size());//作废异动数据
        List<DynamicObject> abandonBizDataRecordList = new ArrayList<>(bizDataList.size());//作废异动数据记录
        for (String bizDataCode : bizDataList) {
            // 异动数据编码是一对多关系,同一编码只处理一次操作.
            if (processedBizData.contains(bizDataCode)) {
                continue;
            }
            processedBizData.add(bizDataCode);
            Map<String, Object> resltMap = new HashMap<>(3);
            // 按异动数据编码返回结果
            resltMap.put("bizdatacode", bizDataCode);
            // 校验异动数据编码是否合法
            if (!identifynumBizdataMap.containsKey(bizDataCode)) {
                resltMap.put("status", "0");
                resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                resultList.add(resltMap);
                continue;
            }
            List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
            // Usage is summed over all rows of the code, and nocounttimes are added to it. For
            // example, usagecount 0 and 1 with nocounttimes 2 and 0 give 0+1+2+0=3, so the code
            // counts as used.
            int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount")).sum();
            // 将未计薪次数算作已使用次数
            int noCountTimes = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("nocounttimes")).sum();
            usageCount += noCountTimes;
            DynamicObject bizDataRecord = identifynumBizDataRecordMap.get(bizDataCode);
            // "E" abandons without checking usage or update count. Every row gets ABANDONED status
            // and opsystem, and so does the record if there is one. opreason is copied only when
            // the cache holds a non-empty reason for that code.
            if (SWCStringUtils.equals(operate, "E")) {
                if (!isAllAvaliableStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                for (DynamicObject bizDataObj : bizDataObjs) {
                    bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                    bizDataObj.set("opsystem", opsystem);
                    String identifynumber = bizDataObj.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataObj.set("opreason", opReason);
                    }
                    // 重算模式下数据标记为已删除
                    if (isRecur) {
                        bizDataObj.set("isdeleted", Boolean.TRUE);
                    }
                }
                if (Objects.nonNull(bizDataRecord)) {
                    bizDataRecord.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                    bizDataRecord.set("opsystem", opsystem);
                    String identifynumber = bizDataRecord.getString("identifynumber");
                    String opReason = cacheOpReasonMap.get(identifynumber);
                    if (SWCStringUtils.isNotEmpty(opReason)) {
                        bizDataRecord.set("opreason", opReason);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LD")) {
                // 已被更新
                if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord)) {
                    // Only the code is set for 1110; this entry has no errormsg.
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1110.getCode());
                    resultList.add(resltMap);
                    continue;
                }
                // 异动数据已使用
                if (usageCount > 0) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                // 异动数据编号已调整
                if (bizDataNumModifyRecordSet.contains(bizDataCode)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1052.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1052.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
                if (!isAllAvaliableStatus(bizDataObjs)) {
                    resltMap.put("status", "0");
                    resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                    resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                    resultList.add(resltMap);
                    continue;
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                // 存在已使用异动，则走作废逻辑
                if (usageCount > 0) {
                    if (!isAllAvaliableStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                        // 返回实际执行的操作，供调用方判断
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                        continue;
                    }
                    for (DynamicObject bizDataObj : bizDataObjs) {
                        bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                        bizDataObj.set("opsystem", opsystem);
                        String identifynumber = bizDataObj.getString("identifynumber");
                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataObj.set("opreason", opReason);
                        }
                    }
                    if (Objects.nonNull(bizDataRecord)) {
                        bizDataRecord.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                        bizDataRecord.set("opsystem", opsystem);
                        String identifynumber = bizDataRecord.getString("identifynumber");
                        String opReason = cacheOpReasonMap.get(identifynumber);
                        if (SWCStringUtils.isNotEmpty(opReason)) {
                            bizDataRecord.set("opreason", opReason);
                        }
                    }
                    // A used code goes to the abandon lists. Its record is added only when it
                    // exists.
                    abandonBizDataList.addAll(bizDataObjs);
                    if (Objects.nonNull(bizDataRecord)) {
                        abandonBizDataRecordList.add(bizDataRecord);
                    }
                } else { // 未使用的异动：可删除则删除，已被更新或编号已调整则作废
                    if (!isAllAvaliableStatus(bizDataObjs)) {
                        resltMap.put("status", "0");
                        resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1077.getCode());
                        resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1077.getDesc());
                        // 返回实际执行的操作，供调用方判断
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                        continue;
                    }
                    // An unused code that was already updated (non-recalculation only) or
                    // renumbered is abandoned instead of deleted, and so is its record.
                    if (checkBsedUpdateTimes(isRecur, bizDataObjs, bizDataRecord) ||
                            bizDataNumModifyRecordSet.contains(bizDataCode)) {
                        for (DynamicObject bizDataObj : bizDataObjs) {
                            bizDataObj.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                            bizDataObj.set("opsystem", opsystem);
                            String identifynumber = bizDataObj.getString("identifynumber");
                            String opReason = cacheOpReasonMap.get(identifynumber);
                            if (SWCStringUtils.isNotEmpty(opReason)) {
                                bizDataObj.set("opreason", opReason);
                            }
                        }
                        abandonBizDataList.addAll(bizDataObjs);
                        if (Objects.nonNull(bizDataRecord)) {
                            bizDataRecord.set("status", BizDataNewStatusEnum.ABANDONED.getCode());
                            bizDataRecord.set("opsystem", opsystem);
                            String opReason = cacheOpReasonMap.get(bizDataRecord.getString("identifynumber"));
                            if (SWCStringUtils.isNotEmpty(opReason)) {
                                bizDataRecord.set("opreason", opReason);
                            }
                            abandonBizDataRecordList.add(bizDataRecord);
                        }
                    } else {
                        // A deletable code's rows and record go to the delete lists without being
                        // modified.
                        delBizDataList.addAll(bizDataObjs);
                        if (Objects.nonNull(bizDataRecord)) {
                            delBizDataRecordList.add(bizDataRecord);
                        }
                    }
                }
            }
            // Every code that passed its branch's checks reaches this point. That includes codes
            // whose operate matched none of the three values, whose rows are collected unchanged.
            opBizDataList.addAll(bizDataObjs);
            if (Objects.nonNull(bizDataRecord)) {
                opBizDataRecordList.add(bizDataRecord);
            }
        }
        // 数据表更新
        if (isRecur) { // 重算模式只更新异动数据
            // The recalculation path receives no record lists, so records are written only in
            // non-recalculation mode.
            recurBizDataDelOrAbandon(opBizDataList, operate, helper, delBizDataList,  abandonBizDataList, resultList);
        } else { // 非重算模式同时更新异动数据及记录
            nonRecurBizDataDelOrAbandon(opBizDataList, operate, helper, opBizDataRecordList, delBizDataList, delBizDataRecordList,
                    abandonBizDataList, abandonBizDataRecordList, resultList);
        }
    }

    /**
     * Returns false whenever isRecur is true. Otherwise it returns true when updatetimes > 0,
     * reading the record's count first and the first row's count only when there is no record. For
     * example, no record and a first row with updatetimes 2 gives true. The callers pass a group
     * from identifynumBizdataMap, which always holds at least one row, so get(0) has a row to
     * read.
     */
    private boolean checkBsedUpdateTimes(boolean isRecur, List<DynamicObject> bizDataObjs, DynamicObject bizDataRecord) {
        if (!isRecur) {
            int updateTimes = 0;
            if (Objects.nonNull(bizDataRecord)) {
                updateTimes = bizDataRecord.getInt("updatetimes");
            } else {
                updateTimes = bizDataObjs.get(0).getInt("updatetimes");
            }
            if (updateTimes > 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * Deletes or abandons business data objects inside one transaction and appends one result map per
     * reported item to a caller-supplied list. Operate code "E" saves the items with operateType
     * "abandonsave" and then calls checkAndCreateRetroEvent with "3". "LD" runs the delete operation.
     * "LDE" deletes one list and abandons another. The first variant checks the result list for codes
     * that are already present, while the second variant also saves or deletes the paired record
     * lists. In both variants, an exception marks the whole transaction for rollback, and every
     * reported item gets status "0" with the 2020 failure code and description.
     */
    /**
     * The resultList parameter is both input and output. Codes it already holds decide which items
     * this call reports, and for "LDE" they also decide which items are processed.
     */
    private void recurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                          List<DynamicObject> delBizDataList, List<DynamicObject> abandonBizDataList,
                                          List<Map<String, Object>> resultList) {

        // 0.返回对象定义
        String statusFlag = "";
        // Stays null on success and on empty input. It is set to the 2020 failure code only when
        // the try block throws.
        String code = null;
        String errorMsg = null;
        // 设置要处理的业务数据,保证操作的唯一性
        List<DynamicObject> filterDelBizDataList = new ArrayList<>(10);
        List<DynamicObject> filterAbandonBizDataList = new ArrayList<>(10);
        // 设置对过滤出要处理的业务数据，再进行状态返回
        Set<String> filterBizDataSet = new HashSet<>(16);
        // 业务数据对应的业务记录
        SWCDataServiceHelper recordServiceHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        // 开启事务
        TXHandle txHandle = TX.required();
        try {
            // With an empty opBizDataList nothing runs and statusFlag stays the empty string. The
            // finally block then reports nothing, because the E/LD loop walks that same empty list
            // and the LDE filter lists stay empty.
            if (opBizDataList.size() > 0) {
                Map<Long, DynamicObject> cacheBizDataInfoMap = new HashMap<>(opBizDataList.size());
                for (DynamicObject bizDataObj : opBizDataList) {
                    cacheBizDataInfoMap.put(bizDataObj.getLong("id"), bizDataObj);
                }
                // 判断编号
                for (Map<String, Object> resultMap : resultList) {
                    // The set is filled before any processing, so it holds only codes reported
                    // before this call. Entries added by this call's finally block are not in it.
                    filterBizDataSet.add((String)resultMap.get("bizdatacode"));
                }

                // 开始处理业务数据，比较
                // 根据不同类型业务数据，调用不同接口
                if (SWCStringUtils.equals(operate, "E")) {

                    // 保存废弃数据
                    invokeBizDataSaveOp(opBizDataList);
                    // 检查并生成追溯事件
                    checkAndCreateRetroEvent(opBizDataList, "3");

                } else if (SWCStringUtils.equals(operate, "LD")) {
                    // 删除数据
                    invokeBizDataDeleteOp(opBizDataList);
                } else if (SWCStringUtils.equals(operate, "LDE")) {

                    if (delBizDataList.size() > 0) {
                        for (DynamicObject delBizDataObj : delBizDataList) {
                            String identifyNum = delBizDataObj.getString("identifynumber");
                            // Example: resultList already holds bizdatacode "A", and
                            // delBizDataList has identifynumbers A and B. Then only B is deleted
                            // and later reported with operate "LD".
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterDelBizDataList.add(delBizDataObj);
                            }
                        }
                        if (filterDelBizDataList.size() > 0) {
                            invokeBizDataDeleteOp(filterDelBizDataList);
                        }
                    }

                    if (abandonBizDataList.size() > 0) {
                        for (DynamicObject abandonBizDataObj : abandonBizDataList) {
                            String identifyNum = abandonBizDataObj.getString("identifynumber");
                            if (!filterBizDataSet.contains(identifyNum)) {
                                filterAbandonBizDataList.add(abandonBizDataObj);
                            }
                        }
                        if (filterAbandonBizDataList.size() > 0) {
                            // 保存废弃数据
                            invokeBizDataSaveOp(filterAbandonBizDataList);
                            // 检查并生成追溯事件
                            checkAndCreateRetroEvent(filterAbandonBizDataList, "3");
                        }
                    }
                }
                // Reached only when every call above returns; a rejected save or delete throws.
                statusFlag = "1";
                code = null;
            }
        } catch (Exception e) {
            // 记录失败异常
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            // The logged text names abandonOrDelBizData rather than this method, and the second
            // variant logs the same text.
            log.error("abandonOrDelBizData() error :", e);
            // 业务数据操作失败，回滚事务
            txHandle.markRollback();
        } finally {
            // 返回处理结果
            if (SWCStringUtils.equals(operate, "E") || SWCStringUtils.equals(operate, "LD")) {
                // The finally block runs after success and after failure, so each reported item
                // carries either "1" or "0". An operate code other than E, LD or LDE reports
                // nothing here.
                for (DynamicObject opBizData : opBizDataList) {
                    String bizdatacode = opBizData.getString("identifynumber");
                    if (!filterBizDataSet.contains(bizdatacode)) {
                        Map<String, Object> resltMap = new HashMap<>(3);
                        resltMap.put("bizdatacode", bizdatacode);
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resultList.add(resltMap);
                    }
                }
            } else if (SWCStringUtils.equals(operate, "LDE")) {
                // In "LDE", each result carries an operate key so the caller can tell which list
                // an item came from. Only the filtered items appear, which matches exactly what
                // was deleted or abandoned.
                if (filterDelBizDataList.size() > 0) {
                    for (DynamicObject delBizData : filterDelBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (filterAbandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : filterAbandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }
            }
            // 关闭事务
            txHandle.close();
        }
    }

    /**
     * Converts the list to an array and runs the "save" operation locally with the option variable
     * operateType set to "abandonsave". A failed result is logged at info level and thrown, so it
     * triggers the caller's rollback.
     */
    private void invokeBizDataSaveOp(List<DynamicObject> dataList) {
        // 执行保存操作
        DynamicObject[] bizDataArray = dataList.toArray(new DynamicObject[dataList.size()]);
        OperateOption operateOption = createOperation();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        operateOption.setVariableValue("operateType", "abandonsave");
        OperationResult operationResult = opImpl.localInvokeOperation("save", bizDataArray, operateOption);
        boolean isSuccess = operationResult.isSuccess();
        if (!isSuccess) {
            String msg = operationResult.getMessage();
            log.info("invokeBizDataSaveOp error msg:{}", msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * Runs the local "delete" operation with isInterfaceDel set to the string "true". A failed
     * result is logged and thrown, so it triggers the caller's rollback.
     */
    private void invokeBizDataDeleteOp(List<DynamicObject> dataList) {
        // 执行删除操作
        DynamicObject[] bizDataArray = dataList.toArray(new DynamicObject[dataList.size()]);
        OperateOption operateOption = createOperation();
        operateOption.setVariableValue("isInterfaceDel", Boolean.TRUE.toString());
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult operationResult = opImpl.localInvokeOperation("delete", bizDataArray, operateOption);
        boolean isSuccess = operationResult.isSuccess();
        if (!isSuccess) {
            String msg = operationResult.getMessage();
            log.info("invokeBizDataDeleteOp error msg:{}", msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * Does no filtering against resultList. Each business data list is paired with a record list
     * that gets the same operation in the same transaction. Retro events are created only from the
     * business data lists, never from the record lists.
     */
    private void nonRecurBizDataDelOrAbandon(List<DynamicObject> opBizDataList, String operate, SWCDataServiceHelper helper,
                                             List<DynamicObject> opBizDataRecordList, List<DynamicObject> delBizDataList,
                                             List<DynamicObject> delBizDataRecordList, List<DynamicObject> abandonBizDataList,
                                             List<DynamicObject> abandonBizDataRecordList, List<Map<String, Object>> resultList) {
        // 0.返回对象定义
        String statusFlag = "";
        String code = null;
        String errorMsg = null;

        // 开启事务
        TXHandle txHandle = TX.required();
        try {
            if (opBizDataList.size() > 0) {
                if (SWCStringUtils.equals(operate, "E")) {
                    // 保存废弃数据
                    invokeBizDataSaveOp(opBizDataList);
                    // 保存业务记录
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        // Records go through the same save helper, so they are also saved with
                        // operateType "abandonsave". This happens before the retro event check
                        // runs.
                        invokeBizDataSaveOp(opBizDataRecordList);
                    }
                    // 检查并生成追溯事件
                    checkAndCreateRetroEvent(opBizDataList, "3");
                } else if (SWCStringUtils.equals(operate, "LD")) {
                    // 删除数据
                    invokeBizDataDeleteOp(opBizDataList);
                    if (CollectionUtils.isNotEmpty(opBizDataRecordList)) {
                        invokeBizDataDeleteOp(opBizDataRecordList);
                    }
                } else if (SWCStringUtils.equals(operate, "LDE")) {
                    // 判断是否存在已经删除业务数据，
                    if (delBizDataList.size() > 0) {
                        invokeBizDataDeleteOp(delBizDataList);
                    }
                    // Unlike the E/LD branches, which use CollectionUtils.isNotEmpty, the LDE
                    // branch calls size() directly. All four LDE lists must therefore be non-null.
                    if (delBizDataRecordList.size() > 0) {
                        invokeBizDataDeleteOp(delBizDataRecordList);
                    }
                    if (abandonBizDataList.size() > 0) {
                        // 保存废弃数据
                        invokeBizDataSaveOp(abandonBizDataList);
                        // 检查并生成追溯事件
                        checkAndCreateRetroEvent(abandonBizDataList, "3");
                    }
                    if (abandonBizDataRecordList.size() > 0) {
                        invokeBizDataSaveOp(abandonBizDataRecordList);
                    }
                }
                statusFlag = "1";
                code = null;
            }
        } catch (Exception e) {
            // 记录失败异常
            statusFlag = "0";
            code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
            errorMsg = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
            log.error("abandonOrDelBizData() error:", e);
            // 业务数据操作失败，回滚事务
            txHandle.markRollback();
        } finally {
            // 返回处理结果
            if (SWCStringUtils.equals(operate, "LDE")) {
                // This path reports the delete and abandon lists even when opBizDataList is empty.
                // In that case the try did nothing, and each entry gets status "" with a null code
                // and message. Record lists are never reported.
                if (delBizDataList.size() > 0) {
                    for (DynamicObject delBizData : delBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", delBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "LD");
                        resultList.add(resltMap);
                    }
                }
                if (abandonBizDataList.size() > 0) {
                    for (DynamicObject abandonBizData : abandonBizDataList) {
                        Map<String, Object> resltMap = new HashMap<>(4);
                        resltMap.put("bizdatacode", abandonBizData.getString("identifynumber"));
                        resltMap.put("status", statusFlag);
                        resltMap.put("errorcode", code);
                        resltMap.put("errormsg", errorMsg);
                        resltMap.put("operate", "E");
                        resultList.add(resltMap);
                    }
                }
            } else {
                // Every operate code other than "LDE" lands here, including unknown codes. Each
                // item in opBizDataList is reported with the shared status and no operate key.
                for (DynamicObject opBizData : opBizDataList) {
                    Map<String, Object> resltMap = new HashMap<>(3);
                    resltMap.put("bizdatacode", opBizData.getString("identifynumber"));
                    resltMap.put("status", statusFlag);
                    resltMap.put("errorcode", code);
                    resltMap.put("errormsg", errorMsg);
                    resultList.add(resltMap);
                }
            }
            // 关闭事务
            txHandle.close();
        }
    }

    /*
     * Validates and stores recurring business-data records that arrive as field maps, and reports one
     * result map per record. A caller passes the maps together with a shared set of failed identify
     * numbers. dealRecurBizData looks up existing records by identify number and checks each map
     * against them and against its own dates. It then builds new hsas_recurbizdata objects with
     * pre-allocated IDs. In a separate new transaction it deletes the old records (in modify mode
     * only), saves the new ones and raises retro events. Failures are written to the result list as
     * soon as they are found, and successes are written at the end. checkBizDataMustInput is an
     * independent required-field check that only logs.
     */
    /**
     * 业务数据服务工具类
     */
    /**
     * Returns false at the first object whose status differs from the AVAILABLE code. An empty
     * list therefore yields true.
     */
    private boolean isAllAvaliableStatus(List<DynamicObject> bizDataObjs) {
        for (DynamicObject bizDataObj : bizDataObjs) {
            String status = bizDataObj.getString("status");
            if (!SWCStringUtils.equals(status, BizDataNewStatusEnum.AVAILABLE.getCode())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every required key instead of stopping at the first miss, so all missing-field labels
     * end up in one log line. For example, a map without batchcode and value logs "<code>【批次号】【值】
     * is empty!" and returns FALSE. Operate "1" also requires datasources and srcsystem. The
     * method only logs; it adds nothing to any result list.
     */
    private Boolean checkBizDataMustInput(String operate, Map<String, Object> bizDataMap) {
        Boolean flag = Boolean.TRUE;
        StringBuilder stringBuilder = new StringBuilder();
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "bizdatacode"))) {
            flag = Boolean.FALSE;
            stringBuilder.append(
                ResManager.loadKDString("【前端业务数据唯一识别码】", "BizDataServiceHelper_0", "swc-hsas-business", new Object[] {}));
        }
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "batchcode"))) {
            flag = Boolean.FALSE;
            stringBuilder
                .append(ResManager.loadKDString("【批次号】", "BizDataServiceHelper_1", "swc-hsas-business", new Object[] {}));
        }
        if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "empposorgrelid"))) {
            flag = Boolean.FALSE;
            stringBuilder.append(ResManager.loadKDString("【计薪人员任职经历】", "BizDataServiceHelper_14", "swc-hsas-business", new Object[] {}));
        }
        if (SWCObjectUtils.isEmpty(MapUtils.getLong(bizDataMap, "bizitemid"))) {
            flag = Boolean.FALSE;
            stringBuilder.append(ResManager.loadKDString("【业务项目】", "BizDataServiceHelper_6", "swc-hsas-business", new Object[] {}));
        }
        if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "value"))) {
            flag = Boolean.FALSE;
            stringBuilder.append(ResManager.loadKDString("【值】", "BizDataServiceHelper_7", "swc-hsas-business", new Object[] {}));
        }

        // startdate is tested on the raw object rather than as a string, so any non-empty value
        // passes here. Its type is only enforced later, by the Date cast in dealRecurBizData.
        if (SWCObjectUtils.isEmpty(bizDataMap.get("startdate"))) {
            flag = Boolean.FALSE;
            stringBuilder
                .append(ResManager.loadKDString("【生效日期】", "BizDataServiceHelper_8", "swc-hsas-business", new Object[] {}));
        }
        if (SWCStringUtils.equals(operate, "1")) {
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "datasources"))) {
                flag = Boolean.FALSE;
                stringBuilder
                    .append(ResManager.loadKDString("【数据来源】", "BizDataServiceHelper_4", "swc-hsas-business", new Object[] {}));
            }
            if (SWCStringUtils.isEmpty(MapUtils.getString(bizDataMap, "srcsystem"))) {
                flag = Boolean.FALSE;
                stringBuilder
                    .append(ResManager.loadKDString("【前端系统】", "BizDataServiceHelper_5", "swc-hsas-business", new Object[] {}));
            }
        }

        // 业务项目属性必录校验
        List<Map<String, Object>> propDataList = (List<Map<String, Object>>)bizDataMap.get("propdatalist");
        // A null or empty propdatalist skips the property checks entirely, so business-item
        // properties are optional as a whole.
        if (propDataList != null && propDataList.size() > 0) {
            boolean isNeedBreak = false;
            for (Map<String, Object> propDataMap : propDataList) {
                if (SWCObjectUtils.isEmpty(MapUtils.getLong(propDataMap, "bizitempropid"))) {
                    flag = Boolean.FALSE;
                    stringBuilder.append(
                        ResManager.loadKDString("【业务项目属性】", "BizDataServiceHelper_11", "swc-hsas-business", new Object[] {}));
                    isNeedBreak = true;
                }
                if (SWCStringUtils.isEmpty(MapUtils.getString(propDataMap, "propvalue"))) {
                    flag = Boolean.FALSE;
                    stringBuilder
                        .append(ResManager.loadKDString("【业务项目属性值】", "BizDataServiceHelper_12", "swc-hsas-business", new Object[] {}));
                    isNeedBreak = true;
                }
                // Stops after the first property entry that lacks either its id or its value.
                // Later entries are not checked, so the log names at most one property problem.
                if (isNeedBreak) {
                    break;
                }
            }
        }
        // String.valueOf turns a missing bizdatacode into the text "null", so the log line is
        // still produced when the code itself is the missing field.
        if (!flag) {
            log.info("must input verification failed, bizDataCode : {}",
                new StringBuilder(String.valueOf(MapUtils.getString(bizDataMap, "bizdatacode"))).append(stringBuilder)
                    .append(" is empty!"));
        }
        return flag;
    }

    /**
     * Validates each map, builds one new record per valid map, and saves them together. Every
     * processed map ends with exactly one result map in dataRsList: a failure map added during
     * validation, or a map added in the finally block. Maps whose bizdatacode is already in
     * errorIdentifyNums are skipped and get no result map here. This method adds new failures to
     * that same set. Operate "2" means modify; any other value is treated as insert.
     */
    private void dealRecurBizData(SWCDataServiceHelper helper, List<Map<String, Object>> bizDataMapList,
        List<Map<String, Object>> dataRsList, String operate, String opsystem, Set<String> errorIdentifyNums,
        Map<Long, DynamicObject> bizItemPropMap, Map<Long, DynamicObject> empPosOrgRelMap) {

        List<DynamicObject> bizDataList = new ArrayList<>(bizDataMapList.size());
        // Keyed by record id and filled only by buildSaveOpErrorMsg when the save operation
        // reports validation errors. Its entries override the batch-wide status for those records.
        Map<Long, Map<String, Object>> errorInfoMap = new HashMap<>(bizDataList.size());

        // 批量预分配业务数据ID
        long[] bizDataIds = DB.genLongIds("hsas_recurbizdata", bizDataMapList.size());

        // 获取数据库现存识别码
        List<String> bizDataCodes = new ArrayList(10);

        // Collects every incoming code, including ones already failed, so a single getBizDataColl
        // call finds every stored record that shares a code with this batch.
        for (Map<String, Object> bizDataMap : bizDataMapList) {
            String identifynumber = MapUtils.getString(bizDataMap, "bizdatacode");
            bizDataCodes.add(identifynumber);

            Long empPosOrgRelId = MapUtils.getLong(bizDataMap, "empposorgrelid");
            if (empPosOrgRelId == null) {
                continue;
            }
            MapUtils.getLong(bizDataMap, "bizitemid");
        }

        // If two stored records share an identify number, the later one in the array replaces the
        // earlier one in the map.
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataCodes, opsystem, true, null);
        Map<String, DynamicObject> identifynumBizdataMap = new HashMap(bizDataColl.length);
        for (DynamicObject bizData : bizDataColl) {
            String identifynum = bizData.getString("identifynumber");
            identifynumBizdataMap.put(identifynum, bizData);
        }

        // Index into bizDataIds. It advances only when a record is actually built, so failed maps
        // use up no IDs. The array, sized to the input count, is always long enough.
        int bizDataIdIndex = 0;

        // 0. 设置动态属性值
        for (Map<String, Object> bizDataMap : bizDataMapList) {

            // Skips maps that failed an earlier check for this set, such as checkBizDataMustInput
            // run by the caller.
            String identifyNum = MapUtils.getString(bizDataMap, "bizdatacode");
            if (errorIdentifyNums.contains(identifyNum)) {
                continue;
            }
            Date startdate = (Date)bizDataMap.get("startdate");
            if (startdate != null) {
                try {
                    startdate = SWCDateTimeUtils.formatDateToDate(startdate, "yyyy-MM-dd");
                    bizDataMap.put("startdate", startdate);
                } catch (ParseException e) {
                    log.info("getBizDataList startdate formatDateToDate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }
            Date enddate = (Date)bizDataMap.get("enddate");
            if (enddate != null) {
                try {
                    enddate = SWCDateTimeUtils.formatDateToDate(enddate, "yyyy-MM-dd");
                    bizDataMap.put("enddate", enddate);
                } catch (ParseException e) {
                    log.info("getBizDataList enddate formatDateToDate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }
            // 构造数结果集map
            // 校验失败的在下面进行赋值，其余在最后进行赋值

            Long empPosOrgRelId = MapUtils.getLong(bizDataMap, "empposorgrelid");
            // The access template id is read under this local name and stored as
            // bizdataaccesstpl_id.
            Long bizItemGroupId = MapUtils.getLong(bizDataMap, "bizdataaccesstplid");
            String batchcode = MapUtils.getString(bizDataMap, "batchcode");
            Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");

            List<Map<String, Object>> propdatalist = (List<Map<String, Object>>)bizDataMap.get("propdatalist");

            // 生成返回结果
            Map<String, Object> rsMap = new HashMap<>(16);
            rsMap.put("bizdatacode", identifyNum);
            rsMap.put("empposorgrelid", empPosOrgRelId);
            rsMap.put("calpayrollid", MapUtils.getLong(bizDataMap, "calpayrollid"));
            // 生效日期大于失效日期
            if (startdate != null && enddate != null && startdate.getTime() > enddate.getTime()) {
                rsMap.put("status", "0");
                rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1060.getCode());
                rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1060.getDesc());
                dataRsList.add(rsMap);
                errorIdentifyNums.add(identifyNum);
                continue;
            }
            // In modify mode the record must already exist (otherwise 1020) and must not have been
            // used yet, meaning usagecount 0 (otherwise 1050). For example, an existing record
            // with usagecount 2 is rejected with 1050 and keeps its stored row.
            if (SWCStringUtils.equals(operate, "2")) {// 修改
                if (!identifynumBizdataMap.containsKey(identifyNum)) {
                    rsMap.put("status", "0");
                    rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                    rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                    dataRsList.add(rsMap);
                    errorIdentifyNums.add(identifyNum);
                    continue;
                } else {
                    // 使用次数控制
                    DynamicObject dyObj = identifynumBizdataMap.get(identifyNum);
                    int usageCount = dyObj.getInt("usagecount");
                    if (usageCount > 0) {
                        rsMap.put("status", "0");
                        rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                        rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                        dataRsList.add(rsMap);
                        errorIdentifyNums.add(identifyNum);
                        continue;
                    }
                }
            } else {// 写入
                // In insert mode an existing record with the same code is rejected with 1010. Two
                // maps in the same batch with one code both pass this check, because neither is
                // stored yet.
                if (identifynumBizdataMap.containsKey(identifyNum)) {
                    rsMap.put("status", "0");
                    rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                    rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1010.getDesc());
                    dataRsList.add(rsMap);
                    errorIdentifyNums.add(identifyNum);
                    continue;
                }
            }

            // Modify also builds a brand-new object with a new id. The stored record is deleted
            // later, so a modify replaces the record rather than updating it.
            DynamicObject bizDataObj = helper.generateEmptyDynamicObject();
            String dataValue = null;
            // The null check comes first so that an absent flag is treated as plain text. Only an
            // explicit true runs the value through Encrypters.decode.
            if (null != bizDataMap.get("isencrypted") && MapUtils.getBoolean(bizDataMap, "isencrypted")) {
                dataValue = Encrypters.decode(MapUtils.getString(bizDataMap, "value"));
            } else {
                dataValue = MapUtils.getString(bizDataMap, "value");
            }

            Long bizDataId = bizDataIds[bizDataIdIndex];
            bizDataObj.set("id", bizDataId);
            bizDataObj.set("identifynumber", identifyNum);
            bizDataObj.set("opsystem", opsystem);
            bizDataObj.set("batchnumber", batchcode);
            bizDataObj.set("bizdataaccesstpl_id", bizItemGroupId);
            bizDataObj.set("empposorgrel_id", empPosOrgRelId);
            bizDataObj.set("assignment_id", MapUtils.getLong(bizDataMap, "assignmentid"));
            bizDataObj.set("bizitem_id", bizItemId);
            bizDataObj.set("currency_id", MapUtils.getLong(bizDataMap, "currencyid"));
            bizDataObj.set("startdate", bizDataMap.get("startdate"));
            // A missing end date becomes the system maximum effective end date from
            // TimelineServiceHelper, so every saved record has a closed range.
            Date endDate = (Date)bizDataMap.get("enddate");
            if (endDate == null) {
                endDate = TimelineServiceHelper.getSysMaxEffEndDate();
            }
            bizDataObj.set("enddate", endDate);

            bizDataObj.set("description",
                MapUtils.getString(bizDataMap, "description"));
            bizDataObj.set("datavalue", dataValue);
            bizDataObj.set("datasources",
                MapUtils.getString(bizDataMap, "datasources"));
            bizDataObj.set("srcsystem", MapUtils.getString(bizDataMap, "srcsystem"));
            // Every newly built record starts as AVAILABLE, whatever the status of the record it
            // replaces.
            bizDataObj.set("status", BizDataNewStatusEnum.AVAILABLE.getCode());
            bizDataObj.set("frequency_id", MapUtils.getLong(bizDataMap, "calfrequencyid"));
            bizDataObj.set("payrollgroup_id",
                MapUtils.getLong(bizDataMap, "calpayrollid"));
            // Creator and modifier are both the current user, even in modify mode, because the
            // saved row is a new object.
            long userId = RequestContext.get().getCurrUserId();
            bizDataObj.set("creator_id", userId);
            bizDataObj.set("modifier_id", userId);

            // 设置业务数据唯一编码
            bizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNum, bizItemId));
            // Change reason and action are copied only when present and non-zero. A zero is
            // treated the same as absent.
            Map<String, Object> personChangeInfo = MapUtils.getMap(bizDataMap, "personchangeinfo");
            if (personChangeInfo != null && personChangeInfo.size() > 0) {
                // 异动原因
                Long salaryadjustrsn = MapUtils.getLong(personChangeInfo, "salaryadjustrsn");
                if (salaryadjustrsn != null && salaryadjustrsn != 0L) {
                    bizDataObj.set("salaryadjustrsn", salaryadjustrsn);
                }

                // 异动事由
                Long action = MapUtils.getLong(personChangeInfo, "action");
                if (action != null && action != 0L) {
                    bizDataObj.set("action", action);
                }
            }

            // Builds the readable property summary. For example, properties A=1 and B=2 give
            // "A：1；B：2". An entry row is added for every property, but only properties found in
            // bizItemPropMap appear in the summary text.
            StringBuilder propSb = new StringBuilder();
            DynamicObjectCollection propValEntry = helper.generateEmptyEntryCollection(bizDataObj, "recurbizpropentry");
            if (propdatalist != null && propdatalist.size() > 0) {
                int size = propdatalist.size();
                for (int i = 0; i < size; i++) {
                    Map<String, Object> propdatamap = propdatalist.get(i);
                    Long bizitempropid = MapUtils.getLong(propdatamap, "bizitempropid");
                    String propvalue = MapUtils.getString(propdatamap, "propvalue");

                    DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
                    propValObj.set("bizitemprop_id", bizitempropid);
                    propValObj.set("propdatavalue", propvalue);
                    propValEntry.add(propValObj);

                    DynamicObject propObj = bizItemPropMap.get(bizitempropid);
                    if (!SWCObjectUtils.isEmpty(propObj)) {
                        // 动态属性 - 描述
                        propSb.append(propObj.getString("name")).append('：').append(propvalue);
                        if (i != (size - 1)) {
                            propSb.append('；');
                        }
                    }
                }
            }
            // The entry collection and the summary are set only when at least one property row was
            // built.
            if (propValEntry.size() > 0) {
                bizDataObj.set("recurbizpropentry", propValEntry);
                bizDataObj.set("propval", propSb.toString());
            }

            // 设置扩展属性值
            commSetExtPropValue(bizDataObj, bizDataMap);

            bizDataList.add(bizDataObj);
            // Advanced only here, after the record is kept, so failed maps do not leave gaps in
            // the ID sequence.
            bizDataIdIndex += 1;
        }

        // Batch-wide outcome, copied into every result map that has no entry in errorInfoMap. It
        // stays "" only if the finally block runs before the try body sets it.
        String status = "";
        String code = null;
        String message = null;
        boolean errorIdNumsNotNull = CollectionUtils.isNotEmpty(errorIdentifyNums);
        // When every map failed validation, no transaction is opened and dataRsList holds only
        // failure maps.
        if (bizDataList.size() > 0) {
            // 1. 删除本次相同识别号数据
            // 2. 保存本次数据
            // 使用独立的事务
            TXHandle txHandle = TX.requiresNew();
            // Runs in a new transaction independent of the caller's, so a rollback here undoes
            // only this batch's delete and save.
            try {
                // 1. 删除本次相同识别号数据
                // 在这里统一删除已经存在的数据、然后一起插入数据库

                // 移除校验失败的
                if (errorIdNumsNotNull) {
                    // Drops built records whose code failed later in the loop. For example, if two
                    // maps share a code and the second has start after end, the first is removed
                    // too and gets no result map.
                    bizDataList = bizDataList.stream()
                        .filter(bizData -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
                        .collect(Collectors.toList());
                }

                // 删除已存在的
                if (bizDataColl.length > 0 && operate.equals("2")) {
                    // Existing records whose code failed validation are not deleted, so a rejected
                    // modify keeps its stored row.
                    if (errorIdNumsNotNull) {
                        List<DynamicObject> bizDataCollNew = Arrays.stream(bizDataColl)
                            .filter(
                                bizData -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
                            .collect(Collectors.toList());
                        bizDataColl = bizDataCollNew.toArray(new DynamicObject[bizDataCollNew.size()]);
                    }
                    // Deletes before the save inside the same transaction. If the save or
                    // retro-event step throws, the rollback restores the deleted rows.
                    helper.delete(bizDataColl);
                }

                // 2. 保存本次数据
                DynamicObject[] bizDataArray = bizDataList
                    .toArray(new DynamicObject[bizDataList.size()]);
                // Loads the referenced base data onto the objects from the entity metadata before
                // the save operation runs on them.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_recurbizdata");
                BusinessDataServiceHelper.loadRefence(bizDataArray, entityType);

                OperateOption operateOption = createOperation();
                OperationServiceImpl opImpl = new OperationServiceImpl();
                // Saves locally through the operation service, using the options from
                // createOperation. A validation failure does not throw; it returns isSuccess
                // false, and the per-record errors are moved into errorInfoMap.
                OperationResult operationResult = opImpl.localInvokeOperation("save", bizDataArray, operateOption);
                boolean isSuccess = operationResult.isSuccess();
                if (!isSuccess) {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    // 构造错误信息
                    buildSaveOpErrorMsg(validateResult, bizDataList, errorInfoMap);
                }
                // Set to "1" even when some records failed save validation. Those records take
                // their own status from errorInfoMap in the finally block.
                status = "1";

                // 检查并新建回溯计算事件
                checkAndCreateRetroEvent(bizDataList, "1");

                log.info("excute save DB success !");
            } catch (Exception exception) {
                status = "0";
                code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
                message = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
                log.error("excute save DB fail !", exception);
                // 标记事务回滚
                txHandle.markRollback();
            } finally {
                // 组装结果数据map
                for (DynamicObject bizDataObj : bizDataList) {
                    Map<String, Object> rsMap = new HashMap<>();
                    rsMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                    rsMap.put("calpayrollid", bizDataObj.getLong("payrollgroup_id"));
                    rsMap.put("empposorgrelid", bizDataObj.getLong("empposorgrel_id"));
                    // A per-record validation error from the save takes priority over the
                    // batch-wide status, code and message.
                    Map<String, Object> errorInfo = errorInfoMap.get(bizDataObj.getLong("id"));
                    if (errorInfo != null && errorInfo.size() > 0) {
                        rsMap.put("status", errorInfo.get("status"));
                        rsMap.put("errorcode", errorInfo.get("errorcode"));
                        rsMap.put("errormsg", errorInfo.get("errormsg"));
                    } else {
                        rsMap.put("status", status);
                        rsMap.put("errorcode", code);
                        rsMap.put("errormsg", message);
                    }
                    dataRsList.add(rsMap);
                }
                // 关闭事务
                txHandle.close();
            }
        }
    }

    /*
     * Turns submitted non-recurring business data maps into hsas_nonrecurbizdata records, and can
     * raise retro calculation events for records that have already been used. dealNonRecurBizData
     * loads existing records by code and checks each entry against the operate value. It builds new
     * objects for passing entries, then deletes and saves inside its own transaction, adding result
     * maps to the caller's list. The caller-owned set errorIdentifyNums holds failed codes; it is read
     * and extended here so those codes are neither deleted nor saved. The retro path chooses records
     * whose business item listens to operation type 3, matches them to salary files by assignment and
     * payroll group, and sends one RetroCalService request per record and file pair.
     */
    /**
     * Maps each validation error back to its submitted record through the error's primary key and
     * writes a failure entry (status 0, code 2021, message prefixed with identifynumber) into
     * errorInfoMap. Errors whose key matches no record in bizDataList are skipped, and a later
     * error for the same key overwrites an earlier one.
     */
    private void buildSaveOpErrorMsg(ValidateResultCollection validateResult, List<DynamicObject> bizDataList,
        Map<Long, Map<String, Object>> errorInfoMap) {
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        if (validateErrors == null || validateErrors.size() == 0) {
            return;
        }
        // Collectors.toMap throws on duplicate keys; the ids here come from DB.genLongIds, which
        // gives each built record a different id.
        Map<Long, DynamicObject> bizDataMap = bizDataList.stream()
            .collect(Collectors.toMap(bizData -> bizData.getLong("id"), bizData -> bizData));
        for (ValidateResult validateObj : validateErrors) {
            List<OperateErrorInfo> operateInfoes = validateObj.getAllErrorInfo();
            for (OperateErrorInfo operateInfo : operateInfoes) {
                // The cast expects a Long primary key; any other key type would raise
                // ClassCastException.
                Long pkValue = (Long)operateInfo.getPkValue();
                String errorMsg = operateInfo.getMessage();
                DynamicObject bizDataObj = bizDataMap.get(pkValue);
                if (SWCObjectUtils.isEmpty(bizDataObj)) {
                    continue;
                }
                Map<String, Object> errorInfo = new HashMap<>(16);
                errorInfo.put("status", "0");
                errorInfo.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_2021.getCode());
                errorInfo.put("errormsg", bizDataObj.get("identifynumber") + "：" + errorMsg);
                errorInfoMap.put(pkValue, errorInfo);
            }
        }
    }

    /**
     * Handles one batch in two passes. The first pass rejects entries, builds objects and records
     * failures in dataRsList and errorIdentifyNums. The second pass runs only if at least one
     * object was built: it deletes old records when operate is "2", saves the new ones and reports
     * a result for every saved object.
     */
    private void dealNonRecurBizData(SWCDataServiceHelper helper, List<Map<String, Object>> bizDataMapList,
        List<Map<String, Object>> dataRsList, String operate, String opsystem, Set<String> errorIdentifyNums) {
        // 组装数据 调用相关的接口 返回执行结果
        List<DynamicObject> bizDataList = new ArrayList<>(bizDataMapList.size());
        Map<Long, Map<String, Object>> errorInfoMap = new HashMap<>(bizDataList.size());
        // One id is reserved per input entry, but an id is used only when an entry reaches object
        // building, so skipped entries leave ids unused. For example, with three entries where the
        // second is rejected, the first gets ids[0] and the third gets ids[1].
        long[] bizDataIds = DB.genLongIds("hsas_nonrecurbizdata", bizDataMapList.size());
        List<String> bizDataCodes = new ArrayList<>(10);
        for (Map<String, Object> bizDataMap : bizDataMapList) {
            String identifynumber = MapUtils.getString(bizDataMap, "bizdatacode");
            bizDataCodes.add(identifynumber);
        }
        // Existing records for all submitted codes are indexed by identifynumber; if two records
        // share a code, the later one wins the map slot.
        DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataCodes, opsystem, false, null);
        Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
        for (DynamicObject bizData : bizDataColl) {
            String identifynum = bizData.getString("identifynumber");
            identifynumBizdataMap.put(identifynum, bizData);
        }
        int bizDataIdIndex = 0;
        for (Map<String, Object> bizDataMap : bizDataMapList) {
            // 非周期数据（identifynumber）
            String identifyNum = MapUtils.getString(bizDataMap, "bizdatacode");
            // 1.已经赋值失败的直接跳过
            if (errorIdentifyNums.contains(identifyNum)) {
                continue;
            }
            // The start date is cut to day precision through a yyyy-MM-dd round trip and written
            // back into the input map, so the later set of startdate reads the normalised value. A
            // ParseException aborts the whole batch before any save.
            Date startdate = (Date)bizDataMap.get("startdate");
            if (startdate != null) {
                try {
                    startdate = SWCDateTimeUtils.formatDateToDate(startdate, "yyyy-MM-dd");
                    bizDataMap.put("startdate", startdate);
                } catch (ParseException e) {
                    log.info("getBizDataList startdate formatDateToDate error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }

            // 职务关系
            Long empPosOrgRelId = MapUtils.getLong(bizDataMap, "empposorgrelid");
            // The access template id from the input is stored as bizdataaccesstpl_id on the new
            // object.
            Long bizItemGroupId = MapUtils.getLong(bizDataMap, "bizdataaccesstplid");
            String batchcode = MapUtils.getString(bizDataMap, "batchcode");
            Long bizItemId = MapUtils.getLong(bizDataMap, "bizitemid");
            Long bizDataRecordId = MapUtils.getLong(bizDataMap, "bizdatarecord");
            List<Map<String, Object>> propdatalist = (List<Map<String, Object>>)bizDataMap.get("propdatalist");

            // 错误结果集封装
            Map<String, Object> rsMap = new HashMap<>(16);
            rsMap.put("bizdatacode", identifyNum);
            rsMap.put("empposorgrelid", empPosOrgRelId);

            // 操作类型为2时：操作的数据在库中不存在
            if (SWCStringUtils.equals(operate, "2")) {
                if (!identifynumBizdataMap.containsKey(identifyNum)) {
                    rsMap.put("status", "0");
                    rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1020.getCode());
                    rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1020.getDesc());
                    dataRsList.add(rsMap);
                    // 记录这个identifyNum赋值失败，不能再次放到最终删除的集合中
                    errorIdentifyNums.add(identifyNum);
                    continue;
                }
                // 2、 使用次数 不为0的话 数据删除失败
                DynamicObject dyObj = identifynumBizdataMap.get(identifyNum);
                // A delete entry passes only if it exists and its usagecount is 0. A passing
                // delete entry still goes on to build a new object, so the batch removes the old
                // record and saves a fresh one under the same code.
                int usageCount = dyObj.getInt("usagecount");
                if (usageCount > 0) {
                    rsMap.put("status", "0");
                    rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1050.getCode());
                    rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1050.getDesc());
                    dataRsList.add(rsMap);
                    // 记录这个identifyNum赋值失败，不能再次放到最终删除的集合中
                    errorIdentifyNums.add(identifyNum);
                    continue;
                }
            } else {
                // Any operate value other than "2" is treated as an add, and an add is rejected
                // with 1010 when a record with that code already exists.
                if (identifynumBizdataMap.containsKey(identifyNum)) {
                    rsMap.put("status", "0");
                    rsMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                    rsMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1010.getDesc());
                    dataRsList.add(rsMap);
                    // 记录这个identifyNum赋值失败，不能再次放到最终删除的集合中
                    errorIdentifyNums.add(identifyNum);
                    continue;
                }
            }
            rsMap.put("calpayrollid", MapUtils.getLong(bizDataMap, "calpayrollid"));
            // 封装数据
            DynamicObject bizDataObj = helper.generateEmptyDynamicObject();
            // 根据是否加密，获取value
            String dataValue = null;
            // The null check stops MapUtils.getBoolean from returning null for a missing flag,
            // which would throw when unboxed. When the flag is true the value is passed through
            // Encrypters.decode before it is stored.
            if (null != bizDataMap.get("isencrypted") && MapUtils.getBoolean(bizDataMap, "isencrypted")) {
                dataValue = Encrypters.decode(MapUtils.getString(bizDataMap, "value"));
            } else {
                dataValue = MapUtils.getString(bizDataMap, "value");
            }

            // 获取预先生成的业务数据ID
            Long bizDataId = bizDataIds[bizDataIdIndex];

            bizDataObj.set("id", bizDataId);
            bizDataObj.set("identifynumber", identifyNum);
            bizDataObj.set("opsystem", opsystem);
            bizDataObj.set("batchnumber", batchcode);
            bizDataObj.set("bizdataaccesstpl_id", bizItemGroupId);
            bizDataObj.set("empposorgrel_id", empPosOrgRelId);
            bizDataObj.set("bizitem_id", bizItemId);
            bizDataObj.set("currency_id", MapUtils.getLong(bizDataMap, "currencyid"));
            bizDataObj.set("startdate", bizDataMap.get("startdate"));
            bizDataObj.set("enddate", bizDataMap.get("enddate"));
            bizDataObj.set("description", MapUtils.getString(bizDataMap, "description"));
            bizDataObj.set("datavalue", dataValue);
            bizDataObj.set("datasources", MapUtils.getString(bizDataMap, "datasources"));
            bizDataObj.set("srcsystem", MapUtils.getString(bizDataMap, "srcsystem"));
            bizDataObj.set("status", BizDataNewStatusEnum.AVAILABLE.getCode());

            // 算薪频度 薪资核算组
            bizDataObj.set("frequency_id", MapUtils.getLong(bizDataMap, "calfrequencyid"));
            bizDataObj.set("payrollgroup_id", MapUtils.getLong(bizDataMap, "calpayrollid"));

            // Creator and modifier are both set to the current request user.
            long userId = RequestContext.get().getCurrUserId();
            bizDataObj.set("creator_id", userId);
            bizDataObj.set("modifier_id", userId);

            // The unique code is derived from the pair identifyNum and bizItemId through
            // BizDataUniqueCodeUtils.
            bizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNum, bizItemId));
            // 当bizdatarecord为空的时候设置为负的业务数据ID，区分正常的业务数据
            if (bizDataRecordId == null) {
                // For example, a generated id of 123456 with no bizdatarecord gives bizdatarecord
                // -123456.
                bizDataObj.set("bizdatarecord", -bizDataId);
            } else {
                bizDataObj.set("bizdatarecord", bizDataRecordId);
            }

            commSetExtPropValue(bizDataObj, bizDataMap);
            bizDataList.add(bizDataObj);
            // The index advances only after an object is built, which keeps ids packed at the
            // front of bizDataIds.
            bizDataIdIndex++;
        }
        String status = "";
        String code = null;
        String message = null;
        // errorIdentifyNums may already hold codes from before this call, so the filters below
        // also drop codes that failed earlier.
        boolean errorIdNumsNotNull = CollectionUtils.isNotEmpty(errorIdentifyNums);
        if (bizDataList.size() > 0) {
            // requiresNew opens a transaction separate from any caller transaction, so a rollback
            // here leaves the caller's work untouched.
            TXHandle txHandle = TX.requiresNew();
            try {
                // 新增，修改数据
                if (errorIdNumsNotNull) {
                    // Only objects whose code is not in the failed set are saved.
                    bizDataList = bizDataList.stream()
                        .filter(bizData -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
                        .collect(Collectors.toList());
                }
                // Only existing records whose code did not fail are deleted. This keeps rejected,
                // already-used records in place.
                if (bizDataColl.length > 0 && operate.equals("2")) {
                    // 删除数据
                    if (errorIdNumsNotNull) {
                        List<DynamicObject> bizDataCollNew =
                            Arrays.stream(bizDataColl).filter(bizData -> !errorIdentifyNums.contains(bizData.getString("identifynumber")))
                                .collect(Collectors.toList());
                        bizDataColl = bizDataCollNew.toArray(new DynamicObject[bizDataCollNew.size()]);
                    }
                    helper.delete(bizDataColl);
                }
                DynamicObject[] bizDataArray = bizDataList.toArray(new DynamicObject[bizDataList.size()]);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("hsas_nonrecurbizdata");
                // loadRefence fills the reference fields from the *_id values set above so the
                // save operation sees complete references.
                BusinessDataServiceHelper.loadRefence(bizDataArray, entityType);
                OperateOption operateOption = createOperation();
                OperationServiceImpl opImpl = new OperationServiceImpl();
                // A failed validation does not throw; it comes back as an unsuccessful
                // OperationResult whose messages are copied into errorInfoMap.
                OperationResult operationResult = opImpl.localInvokeOperation("save", bizDataArray, operateOption);
                boolean isSuccess = operationResult.isSuccess();
                if (!isSuccess) {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    buildSaveOpErrorMsg(validateResult, bizDataList, errorInfoMap);
                }
                // Status becomes "1" once the save and retro calls return without throwing; only
                // an exception in delete, save or the retro step sets "0".
                status = "1";
                checkAndCreateRetroEvent(bizDataList, "1");
                log.info("excute save DB success !");
            } catch (Exception exception) {
                // Any exception marks the transaction for rollback, and every object in
                // bizDataList is then reported with code 2020.
                status = "0";
                code = BizDataFailStatusEnum.FAILSTATUS_2020.getCode();
                message = BizDataFailStatusEnum.FAILSTATUS_2020.getDesc();
                log.error("excute save DB fail !", exception);
                txHandle.markRollback();// 设置事务回滚
            } finally {
                // 添加执行结果
                for (DynamicObject bizDataObj : bizDataList) {
                    Map<String, Object> rsMap = new HashMap<>();
                    rsMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
                    rsMap.put("calpayrollid", bizDataObj.getLong("payrollgroup_id"));
                    rsMap.put("empposorgrelid", bizDataObj.getLong("empposorgrel_id"));
                    rsMap.put("status", status);
                    rsMap.put("errorcode", code);
                    rsMap.put("errormsg", message);
                    dataRsList.add(rsMap);
                }
                // Closing the handle ends the transaction, which either commits or applies the
                // rollback mark set in the catch block.
                txHandle.close();
            }
        }
    }

    /**
     * Builds the save option with ishasright set and the data permission and special data
     * permission checks switched off.
     */
    private OperateOption createOperation() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        return operateOption;
    }

    /**
     * Keeps records whose business item has ischangelisten set, whose listenoptype includes "3"
     * and whose usagecount is above 0, then sends them to retro event creation. An empty result
     * skips that step.
     */
    public static void checkAndCreateRetroEventForAbandon(DynamicObject[] dataEntities) {
        List<DynamicObject> validDyList = new ArrayList<>(10);

        for (DynamicObject dataEntity : dataEntities) {
            boolean isChangeListen = dataEntity.getBoolean("bizitem.ischangelisten");
            int usageCount = dataEntity.getInt("usagecount");
            if (isChangeListen) {
                String listenOpTypeStr = dataEntity.getString("bizitem.listenoptype");
                if (SWCStringUtils.isEmpty(listenOpTypeStr)) {
                    continue;
                }
                // 监听的操作类型包含3且已被使用
                String[] split = listenOpTypeStr.substring(1).split(",");
                List<String> opType = Arrays.asList(split);
                if (opType.contains("3") && usageCount > 0) {
                    validDyList.add(dataEntity);
                }
            }
        }
        if (SWCListUtils.isEmpty(validDyList)) {
            return;
        }
        assembleRequestAndCreateRetroEvent(validDyList);
    }

    /**
     * Builds one retro request per pair of record and matched salary file and sends all of them to
     * RetroCalService in a single call. Records with no matched file produce no request.
     */
    public static void assembleRequestAndCreateRetroEvent(List<DynamicObject> validDyList) {
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        RetroCalService retroCalService = new RetroCalService();
        Map<Long, List<Long>> bizDataSalaryFileMap = assembleBizDataSalaryFileMap(validDyList);
        for (DynamicObject bizDataObj : validDyList) {
            Long bizDataId = bizDataObj.getLong("id");
            List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
            log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
            if (SWCListUtils.isEmpty(salaryFileIdList)) {
                continue;
            }
            for (Long salaryFileId : salaryFileIdList) {
                Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                // The retro date is the record's startdate in yyyy-MM-dd form.
                String retroDateStr = SWCDateTimeUtils.format(bizDataObj.getDate("startdate"), "yyyy-MM-dd");
                CreateRetroEventRequest request = new CreateRetroEventRequest();
                Long itemId = bizDataObj.getLong("bizitem.id");
                request.setBizItemId(itemId);
                request.setSalaryFileId(salaryFileId);
                request.setRetroReasonId(retroReasonId);
                request.setRetroDate(retroDateStr);
                request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                // The union id joins salary file id, retro reason id, retro date and item id with
                // underscores. For example, file 11, reason 22 and item 33 give 11_22_ then the
                // date then _33.
                request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                requestList.add(request);
            }
        }
        retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
    }

    /**
     * Returns, for each record id, the ids of salary files on the record's assignment. It uses the
     * file for the record's payroll group when the group id is above 0, and otherwise all files on
     * that assignment.
     */
    public static Map<Long, List<Long>> assembleBizDataSalaryFileMap(List<DynamicObject> validDyList) {
        Map<Long, List<Long>> bizDataSalaryFileMap = new HashMap<>(validDyList.size());
        Map<Long, Map<Long, Long>> assignGrpFileMap = new HashMap<>(validDyList.size());
        Set<Long> assignmentIdSet = validDyList.stream().map(single -> single.getLong("assignment.id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("assignment.id", "in", assignmentIdSet);
        // Salary files with status E, disabled files and non-current history versions are left
        // out. The last of these is applied through BaseDataHisHelper.addHisCurrFilter.
        filter.and("status", "!=", "E");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection fileObjs = helper.queryOriginalCollection("id,assignment.id,payrollgroup.id", new QFilter[] {filter});
        // If no file matches, the map is empty and the caller skips every record.
        if (SWCListUtils.isEmpty(fileObjs)) {
            log.info("bizDataSalaryFileMap:{}", bizDataSalaryFileMap);
            return bizDataSalaryFileMap;
        }
        for (DynamicObject fileObj : fileObjs) {
            // Files are grouped by assignment, then keyed by payroll group; two files with the
            // same assignment and group keep only the last one read.
            Map<Long, Long> grpFileMap = assignGrpFileMap.computeIfAbsent(fileObj.getLong("assignment.id"), single -> new HashMap<>(16));
            grpFileMap.put(fileObj.getLong("payrollgroup.id"), fileObj.getLong("id"));
        }
        for (DynamicObject validObj : validDyList) {
            Long bizDataId = validObj.getLong("id");
            Long payrollgroupId = validObj.getLong("payrollgroup.id");
            Long assignmentId = validObj.getLong("assignment.id");
            // Every record gets a list, even an empty one, so callers can tell an unmatched record
            // from a missing key only by its size.
            List<Long> fileIdList = bizDataSalaryFileMap.computeIfAbsent(bizDataId, single -> new ArrayList<>(10));
            Map<Long, Long> grpFileMap = assignGrpFileMap.get(assignmentId);
            if (MapUtils.isNotEmpty(grpFileMap)) {
                // For example, if assignment A has file 7 in group 1 and file 8 in group 2, a
                // record in group 2 gets [8] and a record with group 0 gets both files.
                if (payrollgroupId > 0L) {
                    Long fileId = grpFileMap.get(payrollgroupId);
                    if (fileId != null) {
                        fileIdList.add(fileId);
                    }
                } else {
                    // 未指定薪资核算组时，匹配该任职下的所有薪资档案
                    fileIdList.addAll(grpFileMap.values());
                }
            }
        }
        log.info("bizDataSalaryFileMap:{}", bizDataSalaryFileMap);
        return bizDataSalaryFileMap;
    }

    /*
     * Creates retro-calculation events for business data whose business item listens for the given
     * operation type, and holds helpers for loading business data, items and position relations.
     * checkAndCreateRetroEvent loads the items of the incoming records and keeps those passing
     * checkValidBizItem. It then builds one request per record and salary file through
     * assembleCreateRetroEventRequest, and hands the whole batch to RetroCalService in a single call.
     * The remaining private helpers query the data services by id sets and return plain maps or
     * arrays. No state is shared between calls beyond the static logger.
     */
    /**
     * Holds no instance fields, so one instance can be reused across calls.
     */
    /**
     * 检查业务事项，创建溯及事件
     */
    public void checkAndCreateRetroEvent(List<DynamicObject> bizDataList, String opType) {
        // Item ids are gathered as a set so each item is queried once, however many records share
        // it.
        Set<Long> bizItemIdSet = bizDataList.stream().map(single -> single.getLong("bizitem_id")).collect(Collectors.toSet());
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        DynamicObjectCollection bizItemObjs = bizItemHelper.queryOriginalCollection("id,ischangelisten,listenoptype,retroreason.id,consumetasktype", new QFilter[]{filter});
        // No matching items means no record can qualify, so the method stops before building any
        // map or service.
        if (SWCListUtils.isEmpty(bizItemObjs)) {
            return;
        }

        List<DynamicObject> validItemObjList = checkValidBizItem(bizItemObjs, opType);
        if (SWCListUtils.isEmpty(validItemObjList)) {
            return;

        }
        // Keys come from the queried item ids, which are unique, so toMap does not hit a
        // duplicate-key clash here.
        Map<Long, DynamicObject> bizItemObjMap = validItemObjList.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), Function.identity()));
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validItemObjList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validItemObjList.size());
        RetroCalService retroCalService = new RetroCalService();
        Map<Long, List<Long>> bizDataSalaryFileMap = assembleBizDataSalaryFileMap(bizDataList);
        for (DynamicObject bizDataObj : bizDataList) {
            Long bizItemId;
            // Both branches read the same item id; only operation types other than "1" also
            // require a positive usage count, so used-up records are skipped.
            if (SWCStringUtils.equals(opType, "1")) {
                bizItemId = bizDataObj.getLong("bizitem_id");
            } else {
                bizItemId = bizDataObj.getLong("bizitem_id");
                int usageCount = bizDataObj.getInt("usagecount");
                if (usageCount <= 0) {
                    continue;
                }
            }
            DynamicObject bizItemObj = bizItemObjMap.get(bizItemId);
            // Records whose item failed the listen check are absent from the map and produce no
            // request.
            if (bizItemObj == null) {
                continue;
            }
            Long bizDataId = bizDataObj.getLong("id");
            List<Long> salaryFileIdList = bizDataSalaryFileMap.get(bizDataId);
            log.info("bizDataId:{},salaryFileIdList:{}", bizDataId, salaryFileIdList);
            // A record with no salary files yields no request, since requests are built one per
            // salary file.
            if (SWCListUtils.isEmpty(salaryFileIdList)) {
                continue;
            }
            assembleCreateRetroEventRequest(salaryFileIdList, bizDataObj, bizItemObj, bizItemId, requestList);
        }// end for

        // The service is called only when at least one request exists; the result list is passed
        // in empty.
        if (SWCListUtils.isEmpty(requestList)) {
            log.info("checkAndCreateRetroEvent_requestList is empty");
            return;
        }
        retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
    }

    /**
     * Appends to the caller's requestList rather than returning a new list, so requests from every
     * record end up in one batch.
     */
    private static void assembleCreateRetroEventRequest(List<Long> salaryFileIdList, DynamicObject bizDataObj, DynamicObject bizItemObj, Long bizItemId, List<CreateRetroEventRequest> requestList) {
        for (Long salaryFileId : salaryFileIdList) {
            String consumeTaskType = bizItemObj.getString("consumetasktype");
            Long retroReasonId = bizItemObj.getLong("retroreason.id");
            String retroDateStr = SWCDateTimeUtils.format(bizDataObj.getDate("startdate"), "yyyy-MM-dd");
            CreateRetroEventRequest request = new CreateRetroEventRequest();
            request.setBizItemId(bizItemId);
            request.setSalaryFileId(salaryFileId);
            request.setRetroReasonId(retroReasonId);
            request.setRetroDate(retroDateStr);
            request.setConsumeTaskType(consumeTaskType);
            // The union id joins salary file id, retro reason id, start date and item id with
            // underscores. For example, 10, 20 and 30 give 10_20_D_30, where D is the yyyy-MM-dd
            // start date, so requests differing in any of these four get distinct ids.
            request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, bizItemId + ""));
            requestList.add(request);
        }
    }

    /**
     * Returns only items with ischangelisten set whose listen type list contains opType; never
     * returns null, only an empty list when none match.
     */
    @NotNull
    private List<DynamicObject> checkValidBizItem(DynamicObjectCollection bizItemObjs, String opType) {
        List<DynamicObject> validItemObjList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizItemObjs) {
            boolean isChangeListen = bizDataObj.getBoolean("ischangelisten");
            if (isChangeListen) {
                String listenOpTypeStr = bizDataObj.getString("listenoptype");
                log.info("checkValidBizItem_listenOpTypeStr:{}", listenOpTypeStr);
                // An item that listens but has no operation types configured is treated as not
                // listening.
                if (SWCStringUtils.isEmpty(listenOpTypeStr)) {
                    continue;
                }
                // The first character is dropped before splitting on commas. For example, ",1,2"
                // becomes "1,2", giving ["1","2"], so opType "2" matches while "12" does not,
                // because the match is exact.
                String[] split = listenOpTypeStr.substring(1).split(",");
                List<String> opTypes = Arrays.asList(split);
                if (opTypes.contains(opType)) {
                    validItemObjList.add(bizDataObj);
                }
            }
        }
        return validItemObjList;
    }

    /**
     * Fills only blank fields of bizDataObj from bizDataMap and never overwrites a value already
     * present.
     */
    private void commSetExtPropValue(DynamicObject bizDataObj, Map<String, Object> bizDataMap) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizDataObj.getDataEntityType().getName());
        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> field : fieldTypeMap.entrySet()) {
            String propkey = field.getKey();
            Object bizVal = bizDataObj.get(propkey);
            boolean bizValIsNull = bizVal == null;
            // A numeric zero and an empty string count as blank, the same as null, so they can be
            // replaced from the map.
            if (bizVal instanceof Number && ((Number) bizVal).doubleValue() == 0D) {
                bizValIsNull = true;
            }
            if (bizVal instanceof String && SWCStringUtils.isEmpty((String) bizVal)) {
                bizValIsNull = true;
            }
            // Base-data fields are looked up in the map under the field name plus "id" and written
            // through name plus "_id". For example, field org reads orgid and sets org_id.
            if (field.getValue() instanceof BasedataProp) {
                propkey = field.getKey() + "id";
            }
            Object mapVal = bizDataMap.get(propkey);
            if (bizValIsNull && mapVal != null) {
                if (field.getValue() instanceof BasedataProp) {
                    bizDataObj.set(field.getKey() + "_id", mapVal);
                } else {
                    bizDataObj.set(field.getKey(), mapVal);
                }
            }
        }
    }

    /**
     * Filters by identifying number and operation system, plus any extra filter, then loads the
     * full objects.
     */
    private DynamicObject[] getBizDataColl(SWCDataServiceHelper helper, List<String> bizDataCodes, String opsystem, boolean isRecur, QFilter queryFilter) {
        QFilter filter = new QFilter("identifynumber", "in", bizDataCodes);
        filter.and("opsystem", "=", opsystem);
        if (queryFilter != null) {
            filter.and(queryFilter);
        }
        DynamicObject[] bizDataArray;
        if (isRecur) {
            bizDataArray = helper.loadDynamicObjectArray(new QFilter[]{filter});
        } else {
            // 增加非周期性的分表规则
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata", new HintCondition[]{new HintCondition("fidentifynumber", FilterType.in_range, bizDataCodes)})) {
                bizDataArray = helper.loadDynamicObjectArray(new QFilter[]{filter});
            }
        }
        return bizDataArray;
    }

    private void setEarliestAndLastDate(Date earliestBsed, Date lastBsled, Map<String, Object> paramMap) {
        Date startdate = (Date) paramMap.get("startdate");
        Date enddate = (Date) paramMap.get("enddate");
        if (earliestBsed == null || startdate.before(earliestBsed)) {
            earliestBsed = startdate;
        }
        if (lastBsled == null || enddate.after(lastBsled)) {
            lastBsled = enddate;
        }
    }

    /**
     * Only relations not marked deleted are returned, keyed by id; ids with no live relation are
     * simply missing from the map.
     */
    private Map<Long, DynamicObject> getEmpPosOrgRelMap(Set<Long> empPosOrgIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter filter = new QFilter("id", "in", empPosOrgIdSet);
        filter.and("isdeleted", "=", false);
        DynamicObjectCollection empPosOrgRelColl = helper.queryOriginalCollection("id,assignment.id", new QFilter[]{filter});
        if (empPosOrgRelColl == null || empPosOrgRelColl.size() == 0) {
            // An empty map is returned instead of null, so callers can look up ids without a null
            // check.
            return new HashMap<>(0);
        }
        Map<Long, DynamicObject> empPosOrgRelMap = new HashMap<>(empPosOrgRelColl.size());
        for (DynamicObject empPosOrgRel : empPosOrgRelColl) {
            empPosOrgRelMap.put(empPosOrgRel.getLong("id"), empPosOrgRel);
        }
        return empPosOrgRelMap;
    }

    /**
     * Loads items restricted to the classification filter from BizDataHelper, so items outside it
     * are absent from both maps. It maps each id to its cycle flag, and also records the full item
     * in collectBizItemMap when the caller supplies one.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet, Map<Long, DynamicObject> collectBizItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", "in", bizItemSet);
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.loadDynamicObjectArray(new QFilter[]{filter});
        Map<Long, Boolean> bizItemIsRecurMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItem : bizItemColl) {
            Boolean isRecurItem = bizItem.getBoolean("cycle");
            bizItemIsRecurMap.put(bizItem.getLong("id"), isRecurItem);
            if (collectBizItemMap != null) {
                collectBizItemMap.put(bizItem.getLong("id"), bizItem);
            }
        }
        return bizItemIsRecurMap;
    }

    /**
     * Same lookup without collecting the item objects.
     */
    private Map<Long, Boolean> getBizItemMap(Set<Long> bizItemSet) {
        return getBizItemMap(bizItemSet, null);
    }

    /*
     * Validates a batch of imported business-data rows and returns a per-row pass/fail report without
     * throwing for bad rows. The method first collects every referenced business item, currency and
     * payroll-group id, then runs one bulk query per entity so the row loop only does map lookups.
     * Each row is decrypted if flagged, then checked by the branch matching its item's data type, then
     * checked against its property rows. Only the first failing rule is recorded. A failure ends that
     * row's checks, and the loop moves on to the next row.
     */
    /**
     * Holds no fields, so each call works only on its arguments and the data it queries.
     */
    /**
     * 根据导入数据，返回相应的导入执行结果
     *
     * @param params 导入数据，单条或多条
     * @build_params 字段类型
     * (基础字段)bizdatacode 业务编码
     * (基础字段)bizitemid 业务项Id
     * (基础字段)value 业务数据值
     * (基础字段)currencyid 币别Id
     * (基础字段)calpayrollid 算薪方案Id
     * (基础字段)isencrypted 是否加密
     * (基础字段)propdatalist 业务项属性数据集合
     * @param bizItemPropMap 业务项属性Map<业务项属性ID,DynaminObject>
     * @build_return Map<String,Object>{
     * (基础字段)success 是否成功
     * (基础字段)message 错误提示
     * (基础字段)result 操作结果例如：
     * [bizdatacode : xxxx,bizitemid : xxxx,status : xx,errorcode : xxxx,errormsg : xxxx]
     * status,0：失败；1：成功
     * }
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateDataValue(List<Map<String, Object>> params,
        Map<Long, DynamicObject> bizItemPropMap) {
        // These id sets exist so that each entity is queried once for the whole batch rather than
        // once per row; duplicate ids collapse here.
        Set<Long> bizItemIdSet = new HashSet<>(16);
        Set<Long> usedCurrencySet = new HashSet<>(16);
        Set<Long> calPayRollIdSet = new HashSet<>(16);

        // 收集业务项、币别、算薪方案ID，统一查询
        for (Map<String, Object> param : params) {
            // A row without a currency still adds null to usedCurrencySet, because the currency id
            // is added without a null check, unlike the payroll id below.
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            bizItemIdSet.add(bizItemId);

            Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
            usedCurrencySet.add(usedCurrencyId);

            Long calPayRollId = MapUtils.getLong(param, "calpayrollid");
            // Only positive payroll ids are collected; a row with 0 or no id skips the existence
            // check later, because that check also ignores null and 0.
            if (calPayRollId != null && calPayRollId > 0) {
                calPayRollIdSet.add(MapUtils.getLong(param, "calpayrollid"));
            }
        }

        // 根据BizItemId,取出BizItem的字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // The item's data type, length, min/max bounds, scale limit, allowed currencies and
        // property entries are all loaded here, so the later checks need no further queries.
        String selectField =
            "id, datatype,datatype.id, datalength, minvalue, isminvalnull, maxvalue, ismaxvalnull, " + "earliestdate, lastdate, scalelimit, currency,bizitempropentry.bizitemprop";
        // Items that are not in status C, not enabled or outside the classification filter are
        // left out of bizItemMap, so their rows fail below with code 1021.
        QFilter filter = new QFilter("id", "in", bizItemIdSet);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and(BizDataHelper.getClassificationFilter());
        DynamicObject[] bizItemColl = helper.query(selectField, new QFilter[] {filter});
        // Keyed by item id so that each row can look up its item in constant time; sized to the
        // query result.
        Map<Long, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.length);
        for (DynamicObject bizItemObj : bizItemColl) {
            bizItemMap.put(bizItemObj.getLong("id"), bizItemObj);
        }

        // 根据币别ID，取出币别的保留小数位
        helper.setEntityName("bd_currency");
        // Only id and amtprecision are read; useCurrencyMap is later passed to the currency
        // precision check in the currency-required branch.
        String selectFields = "id,amtprecision";
        DynamicObject[] currencyColl =
            helper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", "in", usedCurrencySet)});
        Map<Long, DynamicObject> useCurrencyMap = new HashMap<>(currencyColl.length);
        for (DynamicObject currency : currencyColl) {
            useCurrencyMap.put(currency.getLong("id"), currency);
        }

        // 查询算薪方案是否存在
        Set<Long> existCalPayRollIdSet = new HashSet<>(16);
        // The payroll-group query is skipped when no row carries a positive id, leaving
        // existCalPayRollIdSet empty.
        if (calPayRollIdSet.size() > 0) {
            SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter payRollGrpfilter = new QFilter("id", "in", calPayRollIdSet);
            payRollGrpfilter.and("status", "=", "C");
            payRollGrpfilter.and("enable", "=", "1");
            // A payroll id counts as existing only if its record is in status C, enabled and the
            // current version; any other id fails its row with 1043.
            payRollGrpfilter.and("iscurrentversion", "=", "1");
            DynamicObject[] payRollGrpColl =
                payRollGrpHelper.queryOriginalArray("id", new QFilter[] {payRollGrpfilter});
            if (payRollGrpColl != null && payRollGrpColl.length > 0) {
                for (DynamicObject payRollGrp : payRollGrpColl) {
                    existCalPayRollIdSet.add(payRollGrp.getLong("id"));
                }
            }
        }

        // 逐条校验导入数据
        List<Map<String, Object>> resultList = new ArrayList<>(params.size());
        Map<String, Object> resultMap = null;
        for (Map<String, Object> param : params) {
            String bizDataCode = MapUtils.getString(param, "bizdatacode");
            Long bizItemId = MapUtils.getLong(param, "bizitemid");
            // On success the row map keeps status 1 and errorcode null and never gets an errormsg
            // key; on failure status becomes 0 and all three are set.
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            DynamicObject bizItemObj = bizItemMap.get(bizItemId);
            // 业务项不存在，不可导入
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
                resultList.add(resultMap);
                continue;
            }
            // 算薪方案不存在，不可导入
            Long calPayRollId = MapUtils.getLong(param, "calpayrollid");
            // Checked before any value parsing, so a row with a missing item or a missing payroll
            // group is reported with that code even if its value is also malformed.
            if (calPayRollId != null && calPayRollId != 0 && !existCalPayRollIdSet.contains(calPayRollId)) {
                resultMap.put("status", 0);
                resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1043.getCode());
                resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1043.getDesc());
                resultList.add(resultMap);
                continue;
            }

            // The data-type id chooses one of four branches; an item whose type matches none of
            // them skips value checks and goes straight to the property check.
            long dataTypeId = bizItemObj.getLong("datatype.id");
            String value = MapUtils.getString(param, "value");
            String errorCode = null;
            String errorMsg = null;
            List<Map<String, Object>> propErrorInfo = null;
            // 检验成功标识
            boolean checkResult = true;
            // Rebuilds the row map with the same defaults as above, so the failure paths below
            // write into a fresh map.
            resultMap = new HashMap<>(4);
            resultMap.put("bizdatacode", bizDataCode);
            resultMap.put("bizitemid", bizItemId);
            resultMap.put("status", 1);
            resultMap.put("errorcode", null);
            // Every check below works on dataValue, so for encrypted rows the length, number and
            // date checks apply to the decrypted text, not the stored one.
            String dataValue = value;
            // 解密需要解密的内容
            if (null != param.get("isencrypted") && MapUtils.getBoolean(param, "isencrypted")) {
                try {
                    dataValue = Encrypters.decode(value);
                } catch (Exception e) {
                    resultMap.put("status", 0);
                    resultMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    resultMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    resultList.add(resultMap);
                    continue;
                }
            }
            // In this branch and the next two, any non-null currencyid fails the row with 1088
            // before the value itself is looked at.
            if (dataTypeId == 1030L) {
                // 字符类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    int dataLength = bizItemObj.getInt("datalength");
                    // Length is counted in chars of the decrypted value; for example, with
                    // datalength 10 an 11-character value fails with 1090, and a 10-character one
                    // passes.
                    if (dataValue.length() > dataLength) {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1090.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1090.getDesc();
                        checkResult = false;
                    }
                }

            } else if (dataTypeId == 1010L) {
                // 数字类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    BigDecimal decimalValue = null;
                    boolean flag = true;
                    // The catch only clears the flag and the finally block does all the real work,
                    // so both outcomes run through it; for example, "12.5" parses and goes on to
                    // the checks, while "12a" throws and ends with 1091.
                    try {
                        decimalValue = new BigDecimal(dataValue);
                    } catch (Exception e) {
                        flag = false;
                    } finally {
                        if (flag) {
                            // 数字位数检验
                            checkResult = checkNumScaleLimit(bizItemObj, dataValue);
                            if (checkResult) {
                                // 最大、最小值检验
                                checkResult = checkMaxAndMinValue(bizItemObj, decimalValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1092.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1092.getDesc();
                                }

                                // 值格式合法性检验
                                if (checkResult) {
                                    // Only the raw string is passed here, so this check runs on
                                    // the text rather than on the parsed BigDecimal.
                                    checkResult = checkValueFormate(dataValue);
                                    if (!checkResult) {
                                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1104.getCode();
                                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1104.getDesc();
                                    }
                                }

                            } else {
                                // 小数位数超出业务项设置值
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1096.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1096.getDesc();
                            }

                        } else {
                            // 数字格式合法性校验
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                            checkResult = false;
                        }
                    }
                }

            } else if (dataTypeId == 1050L) {
                // 日期类型，币别字段必须为空
                Long currencyId = MapUtils.getLong(param, "currencyid");
                if (currencyId != null) {
                    // 币别必须为空
                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1088.getCode();
                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1088.getDesc();
                    checkResult = false;
                }

                if (checkResult) {
                    Date dateValue = null;
                    boolean flag = true;
                    try {
                        // The string is first screened by validDateEffecitive and only then parsed
                        // with the yyyy-MM-dd pattern; a failed screen and a ParseException both
                        // end in 1091.
                        if (!SWCDateTimeUtils.validDateEffecitive(dataValue)) {
                            flag = false;
                        } else {
                            dateValue = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
                        }
                    } catch (ParseException e) {
                        flag = false;
                    } finally {
                        if (!flag) {
                            checkResult = false;
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        } else {
                            // Reached only with a parsed dateValue, so the earliest/latest bound
                            // check never receives null from this path; failing it gives 1093.
                            checkResult = checkDateEarlistAndLastValue(bizItemObj, dateValue);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1093.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1093.getDesc();
                            }
                        }
                    }
                }

            } else if (dataTypeId == 1020L) {
                // 币别类型，币别字段必填
                BigDecimal decimalValue = null;
                // Unlike the other typed branches, this one parses the value before looking at the
                // currency, so a non-numeric value reports 1091 even when currencyid is also
                // missing.
                boolean flag = true;
                try {
                    decimalValue = new BigDecimal(dataValue);
                } catch (Exception e) {
                    flag = false;
                } finally {
                    // 数字格式合法性校验
                    if (flag) {
                        // 币别字段必填校验
                        Long usedCurrencyId = MapUtils.getLong(param, "currencyid");
                        // A failed required-currency check gives 1094 and skips both the range and
                        // the precision checks.
                        checkResult = checkCurrencyMustInput(usedCurrencyId);
                        if (!checkResult) {
                            errorCode = BizDataFailStatusEnum.FAILSTATUS_1094.getCode();
                            errorMsg = BizDataFailStatusEnum.FAILSTATUS_1094.getDesc();
                        } else {
                            // The item's allowed currencies are re-keyed by the id of each entry's
                            // fbasedataid, so the range check can test membership of the row's
                            // currency id directly.
                            DynamicObjectCollection currencys = bizItemObj.getDynamicObjectCollection("currency");
                            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
                            for (DynamicObject currencyObj : currencys) {
                                currencyMap.put(currencyObj.getDynamicObject("fbasedataid").getLong("id"),
                                    currencyObj);
                            }
                            // 币别使用范围检验
                            checkResult = checkCurrencyRange(usedCurrencyId, currencyMap);
                            if (!checkResult) {
                                errorCode = BizDataFailStatusEnum.FAILSTATUS_1095.getCode();
                                errorMsg = BizDataFailStatusEnum.FAILSTATUS_1095.getDesc();
                            } else {
                                // 币别设置的小数位数检验
                                checkResult =
                                    checkCurrencyPrecision(dataValue, checkResult, usedCurrencyId, useCurrencyMap);
                                // The precision check receives useCurrencyMap, built from the
                                // bd_currency amtprecision values, so it relies on the currency
                                // query done before the loop; failing it gives 1097.
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1097.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1097.getDesc();
                                }
                            }
                            // 值格式合法性检验
                            if (checkResult) {
                                // Runs only after the currency range and precision checks pass, so
                                // 1104 here means the value passed every currency rule but still
                                // failed the format check.
                                checkResult = checkValueFormate(dataValue);
                                if (!checkResult) {
                                    errorCode = BizDataFailStatusEnum.FAILSTATUS_1104.getCode();
                                    errorMsg = BizDataFailStatusEnum.FAILSTATUS_1104.getDesc();
                                }
                            }
                        }
                    } else {
                        errorCode = BizDataFailStatusEnum.FAILSTATUS_1091.getCode();
                        errorMsg = BizDataFailStatusEnum.FAILSTATUS_1091.getDesc();
                        checkResult = false;
                    }
                }
            }

            // 已完成校验，进行属性校验
            if (checkResult) {
                // Property rows are checked only when every value check passed, so a row never
                // reports a property error together with a value error.
                List<Map<String, Object>> propDataList = (List<Map<String, Object>>)param.get("propdatalist");
                if (propDataList != null && propDataList.size() > 0) {
                    // The returned map carries the pass flag under checkResult and, on failure,
                    // errorCode, errorMsg and the per-property details under propErrorInfo.
                    Map<String, Object> retMap = checkPropDataValue(propDataList, bizItemObj, bizItemPropMap);
                    checkResult = (Boolean)retMap.get("checkResult");
                    if (!checkResult) {
                        errorCode = (String)retMap.get("errorCode");
                        errorMsg = (String)retMap.get("errorMsg");
                        propErrorInfo = (List<Map<String, Object>>)retMap.get("propErrorInfo");
                    }
                }
            }

            // 添加返回信息
            if (!checkResult) {
                // errorCode and errorMsg come from whichever check failed first; propErrorInfo is
                // attached only when the property check failed and returned a non-empty list.
                resultMap.put("status", 0);
                resultMap.put("errorcode", errorCode);
                resultMap.put("errormsg", errorMsg);
                // 添加属性错误信息
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    resultMap.put("propErrorInfo", propErrorInfo);
                }
            }
            // Every row adds exactly one entry, so resultList keeps the order and length of params
            // and callers can match results to rows by position.
            resultList.add(resultMap);
        }

        Map<String, Object> result = new HashMap<>(3);
        // success is always TRUE and message always null here; a failed row shows only through its
        // own status 0, so callers must read each entry of result.
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        result.put("result", resultList);
        return result;
    }

    /*
     * Validates the property values sent for a business item and reports failures in a result map. A
     * caller reads the "checkResult" flag, "errorCode", "errorMsg" and the "propErrorInfo" list from
     * that map. checkPropDataValue runs three stages in order and stops after the first stage that
     * finds errors: unknown or foreign property ids, then repeated property ids, then per-type value
     * checks. The value checks delegate to the date-window, numeric-range and scale helpers. The
     * helpers are boolean tests on a property definition, a currency map or a numeric string, and none
     * of them keeps state.
     */
    /**
     * Holds no fields, so each method's result depends only on its arguments and the objects it reads.
     */
    /**
     * Expects each entry of propDataList to carry a Long under "bizitempropid" and the raw value
     * under "propvalue". Expects bizItemPropMap to map property ids to their definitions. Returns
     * early with checkResult TRUE when the item has no property entries, so in that case no value
     * is checked at all.
     */
    private Map<String, Object> checkPropDataValue(List<Map<String, Object>> propDataList, DynamicObject bizItemObj,
                                                   Map<Long, DynamicObject> bizItemPropMap) {
        Map<String, Object> retMap = new HashMap<>(2);
        // Starts as a pass; only the blocks at the end of each stage overwrite it with FALSE and
        // the error details.
        retMap.put("checkResult", Boolean.TRUE);

        DynamicObjectCollection entryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
        // 业务项没有属性分录时不做校验
        if (entryColl == null || entryColl.size() == 0) {
            return retMap;
        }

        // 记录业务项属性错误信息
        List<Map<String, Object>> propErrorList;

        /*
         * 0、检查是否存在多余的字段 校验数据是否都存在于业务项属性分录内
         *
         * 业务项所有的属性分录id
         */
        Set<Long> entryPoroIdSet = new HashSet<>(entryColl.size());
        // Entries whose bizitemprop reference is empty are skipped, so they add no allowed id.
        for (DynamicObject entryObj : entryColl) {
            // 业务项引用的业务项分录id
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (!SWCObjectUtils.isEmpty(bizItemPropObj)) {
                entryPoroIdSet.add(bizItemPropObj.getLong("id"));
            }
        }

        // 数据里不存在于业务项属性里的属性
        propErrorList = new ArrayList<>(propDataList.size());
        // Stage 0 reports two kinds of error. An id with no definition in bizItemPropMap is
        // reported by id alone, since there is no name or number to add. A known property that is
        // not among this item's entries is reported with its name and number.
        for (Map<String, Object> propDataMap : propDataList) {

            Long bizitempropid = (Long) propDataMap.get("bizitempropid");

            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                // 业务项属性中不存在当前的属性id
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorList.add(propErrorMap);
                // Skips the membership test below, which would otherwise report the same unknown
                // id a second time.
                continue;
            }

            // 多余的字段
            if (!entryPoroIdSet.contains(bizitempropid)) {
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                propErrorList.add(propErrorMap);
            }
        }

        // 若存在非业务项属性内的属性
        if (propErrorList.size() > 0) {
            // Stage-0 entries carry no per-entry error code; the single top-level 1102 code covers
            // all of them.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1102.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1102.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }

        /*
         * 1、同一业务项，不能有相同属性业务项
         */
        Set<Long> bizItemPropIdSet = new HashSet<>(propDataList.size());
        // Stage 0 returned on any unknown id, so every lookup from here on finds a definition and
        // the getString calls have an object to read.
        for (Map<String, Object> propDataMap : propDataList) {

            Long bizitempropid = (Long) propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);

            // The first occurrence of an id is accepted and each later one is reported, so an id
            // sent three times yields two error entries.
            if (!bizItemPropIdSet.contains(bizitempropid)) {
                bizItemPropIdSet.add(bizitempropid);
            } else {
                Map<String, Object> propErrorMap = new HashMap<>(16);
                propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1085.getCode());
                propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1085.getDesc());

                propErrorMap.put("bizitempropid", bizitempropid);
                propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));

                propErrorList.add(propErrorMap);
            }
        }

        // 属性重复业务项
        if (propErrorList.size() > 0) {
            // Duplicate errors and value errors share the top-level 1098 code; only the per-entry
            // "errorcode" (1085 here) tells them apart.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
            return retMap;
        }

        /*
         * 2、业务项属性数据类型 日期、数字长度校验
         */
        for (Map<String, Object> propDataMap : propDataList) {

            // Unlike the earlier stages, this loop does not stop at the first bad property. Every
            // property is checked and all failures are collected before the single verdict at the
            // end. Data types other than the three handled branches get no check.
            Long bizitempropid = (Long) propDataMap.get("bizitempropid");
            DynamicObject bizItemPropObj = bizItemPropMap.get(bizitempropid);

            // The type id chooses the branch: 1030 for text, 1050 for date and 1010 for number, as
            // the branch comments label them.
            long dataTypeId = bizItemPropObj.getLong("datatype.id");

            // 属性值
            String propValue = MapUtils.getString(propDataMap, "propvalue");
            // 若属性类型为文本类型
            if (dataTypeId == 1030L) {
                // 限制长度
                int dataLength = bizItemPropObj.getInt("datalength");
                // Length is counted in Java chars: with datalength 5, "abcdef" fails with 1090
                // while "abcde" passes.
                if (propValue.length() > dataLength) {
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1090.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1090.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            } else if (dataTypeId == 1050L) {
                // 若属性类型为日期类型
                boolean checkResult;

                Date dateValue = null;
                try {
                    // The value is parsed with the "yyyy-MM-dd" pattern only after
                    // validDateEffecitive accepts it. A rejection and a ParseException both map to
                    // 1091. The continue skips the window check, which needs a parsed date.
                    checkResult = SWCDateTimeUtils.validDateEffecitive(propValue);
                    if (!checkResult) {
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                        continue;
                    } else {
                        dateValue = SWCDateTimeUtils.parseDate(propValue,"yyyy-MM-dd");
                    }
                } catch (ParseException e) {
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                    continue;
                }

                // 最早日期、最迟日期判断
                checkResult = checkDateEarlistAndLastValue(bizItemPropObj, dateValue);

                // Reached only with a parsed dateValue; a date outside the property's
                // earliest/last window is reported as 1093.
                if (!checkResult) {
                    // 不在日期区间之内
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1093.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1093.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            } else if (dataTypeId == 1010L) {
                // 若属性类型为数字类型
                boolean checkResult;

                // 数字类型
                BigDecimal decimalValue;
                try {
                    // Any exception from the constructor, such as for "12a" or a null value, is
                    // reported as 1091, the same code used for an invalid date.
                    decimalValue = new BigDecimal(propValue);
                } catch (Exception e) {
                    // 不是合法的数字
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1091.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1091.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                    continue;
                }
                // 2.1、校验长度
                checkResult = checkNumScaleLimit(bizItemPropObj, propValue);
                // The range is tested only when the scale limit passes, so each numeric property
                // gets at most one error: 1096 for a scale failure, 1092 for an out-of-range
                // value.
                if (checkResult) {
                    //2.2、校验是否在区间内
                    checkResult = checkMaxAndMinValue(bizItemPropObj, decimalValue);
                    if (!checkResult) {
                        Map<String, Object> propErrorMap = new HashMap<>(16);
                        propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1092.getCode());
                        propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1092.getDesc());
                        propErrorMap.put("bizitempropid", bizitempropid);
                        propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                        propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                        propErrorList.add(propErrorMap);
                    }
                }else{
                    Map<String, Object> propErrorMap = new HashMap<>(16);
                    propErrorMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1096.getCode());
                    propErrorMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1096.getDesc());
                    propErrorMap.put("bizitempropid", bizitempropid);
                    propErrorMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propErrorMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propErrorList.add(propErrorMap);
                }
            }
        }

        // 属性错误
        if (propErrorList.size() > 0) {
            // Only value-stage errors reach this block, because both earlier stages return on
            // their own. If the list is empty, the map keeps its initial TRUE.
            retMap.put("checkResult", Boolean.FALSE);
            retMap.put("errorCode", BizDataFailStatusEnum.FAILSTATUS_1098.getCode());
            retMap.put("errorMsg", BizDataFailStatusEnum.FAILSTATUS_1098.getDesc());
            retMap.put("propErrorInfo", propErrorList);
        }

        return retMap;
    }

    /**
     * Returns the incoming checkResult untouched when the currency id is not in useCurrencyMap;
     * otherwise it can only turn that result false, never true. The decimal count is the length of
     * the text after the first '.': "12.345" against amtprecision 2 gives precision 3 and fails,
     * while "12.34" passes. A value without a dot, or one starting with '.', counts as 0 decimals
     * because of the indexOf > 0 test.
     */
    private boolean checkCurrencyPrecision(String value, boolean checkResult, Long usedCurrencyId,
                                           Map<Long, DynamicObject> useCurrencyMap) {
        // 金额精度 默认10
        int amtPrecision = 10;
        // 校验该币别精度
        DynamicObject useCurrency = useCurrencyMap.get(usedCurrencyId);
        if (SWCObjectUtils.isEmpty(useCurrency)) {
            return checkResult;
        }
        amtPrecision = useCurrency.getInt("amtprecision");
        int indexOf = value.indexOf('.');
        int precision = 0;
        if (indexOf > 0) {
            precision = value.substring(indexOf + 1, value.length()).length();
        }
        if (amtPrecision < precision) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * An empty currencyMap means no restriction and always passes; otherwise the used currency id
     * must be one of its keys.
     */
    private boolean checkCurrencyRange(Long usedCurrencyId,
                                       Map<Long, DynamicObject> currencyMap) {
        boolean checkResult = true;
        if (currencyMap.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrencyId);
            if (!isMatch) {
                checkResult = false;
            }
        }
        return checkResult;
    }

    /**
     * Passes unless SWCObjectUtils.isEmpty reports the id as empty.
     */
    private boolean checkCurrencyMustInput(Long usedCurrencyId) {
        boolean checkResult = true;
        if (SWCObjectUtils.isEmpty(usedCurrencyId)) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * Bounds are inclusive at both ends: a date equal to earliestdate or lastdate passes because
     * the tests use !after and !before. A null bound leaves that side open, and with both bounds
     * null any date passes.
     */
    private boolean checkDateEarlistAndLastValue(DynamicObject bizItemObj, Date dateValue) {
        boolean checkResult;
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");

        if (earliestDate == null && lastDate == null) {// 没有限制
            checkResult = true;
        } else if (earliestDate == null) {// 最早日期为空
            // 填入的值不能大于最迟日期
            checkResult = !lastDate.before(dateValue);
        } else if (lastDate == null) {// 最迟日期为空
            // 填入的值不能小于最早日期
            checkResult = !earliestDate.after(dateValue);
        } else {// 都不为空
            checkResult = !lastDate.before(dateValue) && !earliestDate.after(dateValue);
        }

        return checkResult;
    }

    /**
     * Whether a bound applies is decided by the isminvalnull and ismaxvalnull flags, not by
     * whether the BigDecimal values are null. Bounds are inclusive: with min 0 and max 100, a
     * value of 100 passes (compareTo returns 0) and 100.01 fails. Because compareTo ignores scale,
     * 100.00 also passes.
     */
    private boolean checkMaxAndMinValue(DynamicObject bizItemObj, BigDecimal decimalValue) {
        boolean checkResult;
        BigDecimal minValue = bizItemObj.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemObj.getBigDecimal("maxvalue");

        // 判断是否为空
        Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");

        if (isMinValNull && isMaxValNull) {// 都为空 无范围限制
            checkResult = true;
        } else if (isMinValNull) {// 最小值为空
            // 填入值不能大于最大值
            checkResult = maxValue.compareTo(decimalValue) >= 0;
        } else if (isMaxValNull) {// 最大值为空
            // 填入值不能小于最小值
            checkResult = minValue.compareTo(decimalValue) <= 0;
        } else { // 都不为空
            checkResult = minValue.compareTo(decimalValue) <= 0 && maxValue.compareTo(decimalValue) >= 0;
        }
        return checkResult;
    }

    /**
     *  <br>数字格式要求（可带负号）：</br>
     *  <br>•	整数位最长13位，小数位最长10位</br>
     *  <br>•	例：1234567890.123456789</br>
     */
    private static boolean checkValueFormate(String dataValue) {

        // Null or empty input is rejected before any splitting. A single leading minus is then
        // stripped, so the sign does not count toward the 13-character integer limit.
        if (dataValue == null || dataValue.isEmpty()) {
            return false;
        }

        // 去掉可能存在的负号
        String str = dataValue.startsWith("-") ? dataValue.substring(1) : dataValue;

        // 分割整数部分和小数部分
        String[] parts = str.split("\\.", -1);

        // 校验分割结果是否符合要求
        if (parts.length > 2) {
            // The -1 limit keeps trailing empty strings, so "12." splits into "12" and "" and
            // passes, while "1.2.3" gives three parts and is rejected here.
            return false;
        }

        // 整数部分
        String intPart = parts[0];
        // 小数部分（如不存在则为空）
        String decPart = parts.length == 2 ? parts[1] : "";

        // 校验整数部分的长度
        if (intPart.length() > 13) {
            // A 14-character integer part such as "12345678901234" fails here. Only lengths are
            // compared; this method does not inspect the characters themselves.
            return false;
        }

        // 校验小数部分的长度
        if (decPart.length() > 10) {
            return false;
        }

        // For the header example "1234567890.123456789", the integer part has 10 characters and
        // the decimal part 9, both within 13 and 10, so it passes.
        return true;
    }

    /*
     * Reads salary business-item definitions and related records, and turns them into plain maps and
     * lookup tables for callers that validate or save business data. Business items are fetched by
     * number and flattened into one map each, with nested lists of currencies and properties. Item
     * properties are gathered from incoming data rows, and base-data numbers are mapped to ids.
     * Private helpers check decimal places and collect per-record validation errors. The only state
     * the methods share is the static logger; each method builds its own SWCDataServiceHelper and
     * query, so they can be called in any order.
     */
    /**
     * 检查数字精度
     * 
     * @param bizItemObj
     * @param value
     * @return
     */
    private boolean checkNumScaleLimit(DynamicObject bizItemObj, String value) {
        boolean checkResult = true;
        // Precision is the count of characters after the first dot. For "12.345" indexOf is 2 and
        // the substring is "345", so precision is 3; trailing zeros count, so "1.50" gives 2.
        int indexOf = value.indexOf('.');
        int precision = 0;
        if (indexOf > 0) {
            precision = value.substring(indexOf + 1, value.length()).length();
        }
        String scaleLimit = bizItemObj.getString("scalelimit");
        int scale = 10;// 未设置精度时默认为10位
        if (!SWCStringUtils.isEmpty(scaleLimit)) {
            // A non-numeric scalelimit makes Integer.parseInt throw NumberFormatException instead
            // of returning false.
            scale = Integer.parseInt(scaleLimit);
        }
        // The value fails only when it has more decimals than allowed. With scalelimit "2",
        // "12.345" (precision 3) fails and "12.3" passes.
        if (scale < precision) {
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 逐数据获取校验结果
     * @param validateResult
     * @param propErrorMap
     * @param errorMsgMap
     * @return
     */
    private Map<String, String> fetchErrorCode(Map<String, Object> validateResult, Map<String, Object> propErrorMap,
        Map<String, String> errorMsgMap) {
        // The validation result must hold a "result" list whose entries carry an Integer "status"
        // plus "bizdatacode", "errorcode", "errormsg" and an optional "propErrorInfo" list.
        List<Map<String, Object>> result = (List<Map<String, Object>>)validateResult.get("result");
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(result.size());
        for (Map<String, Object> oneData : result) {
            int status = (int)oneData.get("status");
            if (status == 0) {// 校验未通过
                String bizDataCode = (String)oneData.get("bizdatacode");
                String errorCode = (String)oneData.get("errorcode");
                // putIfAbsent keeps the first failure seen for a code, so a later failed entry
                // with the same code never replaces its error code or message; errorMsgMap is
                // filled in place as a second output.
                resultMap.putIfAbsent(bizDataCode, errorCode);
                errorMsgMap.putIfAbsent(bizDataCode, (String)oneData.get("errormsg"));

                List<Map<String, Object>> propErrorInfo = (List<Map<String, Object>>)oneData.get("propErrorInfo");
                if (propErrorInfo != null && propErrorInfo.size() > 0) {
                    // Unlike the two maps above, put lets a later failed entry with a non-empty
                    // property error list replace an earlier one for the same code.
                    propErrorMap.put(bizDataCode, propErrorInfo);
                }
            }
        }
        // Only codes whose status was 0 appear here; passing records are left out.
        return resultMap;
    }

    /**
     * 根据业务数据编码，直接获取业务数据
     * @param bizDataCodes
     * @return
     */
    private DynamicObject[] getBizDataRecordColl(List<String> bizDataCodes, String opsystem) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");
        // Matches on identifynumber, so each business-data code is looked up against that field of
        // hsas_bizdatarecord.
        QFilter filter = new QFilter("identifynumber", QCP.in, bizDataCodes);
        DynamicObject[] qusultColl = helper.loadDynamicObjectArray(new QFilter[] {filter});
        return qusultColl;
    }
    
    /**
    * 批量获取业务项属性信息
    * @param dataList
    * 要校验的业务数据
    * @return
    */
    public Map<Long, DynamicObject> getBizItemProp(List<Map<String, Object>> dataList) {
        // 1.把要校验的业务数据中的业务项属性id，存放到set
        Set<Long> bizItemPropIdSet = new HashSet<Long>(16);
        // Property ids are gathered into a set so that an id used by many rows is queried only
        // once.
        for (Map<String, Object> dataMap : dataList) {
            List<Map<String, Object>> propDataList = (List<Map<String, Object>>)dataMap.get("propdatalist");
            if (propDataList == null || propDataList.size() == 0) {
                continue;
            }
            for (Map<String, Object> propDataMap : propDataList) {
                // MapUtils.getLong accepts a Number or a parsable String and gives null when the
                // key is missing or cannot be converted, so such entries are skipped.
                Long propId = MapUtils.getLong(propDataMap, "bizitempropid");
                if (!(propId == null)) {
                    bizItemPropIdSet.add(propId);
                }
            }
        }
        // Returning early avoids running an IN query with an empty id set.
        if (bizItemPropIdSet.size() == 0) {
            // 业务数据中的业务项没有属性
            return new HashMap<Long, DynamicObject>(16);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
        String field = "id,name,number,datatype.id,datatype.storagetype,datalength,scalelimit,isminvalnull,minvalue,ismaxvalnull,maxvalue,earliestdate,lastdate";
        QFilter filter = new QFilter("id", QCP.in, bizItemPropIdSet);
        filter.and("enable", QCP.equals, "1");
        // Properties that are disabled or not in status C are left out of the result, so a caller
        // looking up their id gets null.
        filter.and("status", QCP.equals, "C");// 只查询状态为C的可用数据
        DynamicObjectCollection propColl = helper.queryOriginalCollection(field, new QFilter[] {filter});
        if (propColl == null || propColl.size() == 0) {
            // 属性已禁用或者已废弃或者被删除
            return new HashMap<Long, DynamicObject>(16);
        }
        Map<Long, DynamicObject> retMap = new HashMap<Long, DynamicObject>(propColl.size());
        for (DynamicObject propObj : propColl) {
            // Keyed by property id so callers can match each "bizitempropid" in their data to its
            // definition directly.
            retMap.put(propObj.getLong("id"), propObj);
        }
        return retMap;
    }

    /**
     * 根据业务项编码字符串，查询并组装业务项信息
     * @param bizItemNumbers
     * @return
     */
    public List<Map<String, Object>> getBizItemInfoByNumbers(String bizItemNumbers) {
        // Numbers are split on commas without trimming, so "A, B" looks up " B"; trailing empty
        // pieces are dropped by String.split.
        String[] bizItemNumberArray = bizItemNumbers.split(",");
        List<Map<String, Object>> retBizItemImfoList = new ArrayList<Map<String, Object>>(bizItemNumberArray.length);
        // The list is filled in place; its order follows the query result rather than the input,
        // and unknown numbers add no entry.
        batchGetBizItemInfo(Arrays.asList(bizItemNumberArray), retBizItemImfoList);
        return retBizItemImfoList;
    }

    /**
     * 批量查询业务项信息
     * @param bizItemNumberList
     * @param retBizItemImfoList
     */
    private void batchGetBizItemInfo(List<String> bizItemNumberList, List<Map<String, Object>> retBizItemImfoList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        String field = "id,number,name,createorg.id,createorg.number,createorg.name,ctrlstrategy,areatype,country.id,country.number,country.name,"
            + "bizitemcategory.id,bizitemcategory.number,bizitemcategory.name,"
            + "datatype.id,datatype.number,datatype.name,"
            + "cycle,bizitempropentry,bizitempropentry.bizitemprop,bizitempropentry.bizitemprop.id,bizitempropentry.bizitemprop.number,bizitempropentry.bizitemprop.name,"
            + "multipleinput,maxinputtime,datalength,scalelimit,minvalue,maxvalue,earliestdate,lastdate,currency.fbasedataid.id,currency.fbasedataid.number,currency.fbasedataid.name,consumemethod,oneoffconsume,islistgenerate,status,enable";
        QFilter filter = new QFilter("number", QCP.in, bizItemNumberList);
        // No enable or status filter is applied here, so disabled items are returned too and their
        // "status" and "enable" values are copied into the map.
        DynamicObject[] queryBizItemInfos = helper.query(field, new QFilter[] {filter});
        if (queryBizItemInfos == null || queryBizItemInfos.length == 0) {
            return;
        }
        for (DynamicObject bizItemObj : queryBizItemInfos) {
            Map<String, Object> bizItemMap = new HashMap<String, Object>(30);
            bizItemMap.put("bizitemid", bizItemObj.getLong("id"));
            bizItemMap.put("bizitemnumber", bizItemObj.getString("number"));
            bizItemMap.put("bizitemname", bizItemObj.getString("name"));
            bizItemMap.put("createorgid", bizItemObj.getLong("createorg.id"));
            bizItemMap.put("createorgnumber", bizItemObj.getString("createorg.number"));
            bizItemMap.put("createorgname", bizItemObj.getString("createorg.name"));
            bizItemMap.put("ctrlstrategy", bizItemObj.getString("ctrlstrategy"));
            bizItemMap.put("areatype", bizItemObj.getString("areatype"));
            bizItemMap.put("countryid", bizItemObj.getLong("country.id"));
            bizItemMap.put("countrynumber", bizItemObj.getString("country.number"));
            bizItemMap.put("countryname", bizItemObj.getString("country.name"));
            bizItemMap.put("bizitemcategoryid", bizItemObj.getLong("bizitemcategory.id"));
            bizItemMap.put("bizitemcategorynumber", bizItemObj.getString("bizitemcategory.number"));
            bizItemMap.put("bizitemcategoryname", bizItemObj.getString("bizitemcategory.name"));
            bizItemMap.put("datatypeid", bizItemObj.getLong("datatype.id"));
            bizItemMap.put("datatypenumber", bizItemObj.getString("datatype.number"));
            bizItemMap.put("datatypename", bizItemObj.getString("datatype.name"));
            String cycle = bizItemObj.getString("cycle");
            // Only the exact string "0" means non-cyclic; any other value, including null, is
            // mapped to true.
            if (SWCStringUtils.equals(cycle, "0")) {
                bizItemMap.put("cycle", false);// 非循环
            } else {
                bizItemMap.put("cycle", true);// 循环
            }
            bizItemMap.put("multipleinput", bizItemObj.getString("multipleinput"));
            bizItemMap.put("maxinputtime", bizItemObj.getInt("maxinputtime"));
            // 组装无单位属性数值的业务项属性
            bizItemMap.put("datalength", bizItemObj.getInt("datalength"));
            String scalelimit = bizItemObj.getString("scalelimit");
            // The input min and max are written only when the item has a scale limit, so an item
            // with a minvalue but no scalelimit gets no "inputminval" entry.
            if (SWCStringUtils.isNotEmpty(scalelimit)) {
                int scale = Integer.parseInt(scalelimit);
                Object minValObj = bizItemObj.get("minvalue");
                if (minValObj != null) {
                    BigDecimal minVal = (BigDecimal)minValObj;
                    // Rounds half up to the item's scale: with scalelimit 2 a minvalue of 1.005
                    // becomes 1.01 and 3 becomes 3.00.
                    bizItemMap.put("inputminval", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
                }
                Object maxValObj = bizItemObj.get("maxvalue");
                if (maxValObj != null) {
                    BigDecimal maxVal = (BigDecimal)maxValObj;
                    bizItemMap.put("inputmaxval", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP));
                }
            }
            Date earliestdate = bizItemObj.getDate("earliestdate");
            if (earliestdate != null) {
                // Dates are passed on as "yyyy-MM-dd" strings, not Date objects, and the key is
                // absent when no date is set.
                bizItemMap.put("earliestdate", SWCDateTimeUtils.format(earliestdate, "yyyy-MM-dd"));
            }
            Date lastdate = bizItemObj.getDate("lastdate");
            if (lastdate != null) {
                bizItemMap.put("lastdate", SWCDateTimeUtils.format(lastdate, "yyyy-MM-dd"));
            }
            bizItemMap.put("consumemethod", bizItemObj.getString("consumemethod"));
            bizItemMap.put("oneoffconsume", bizItemObj.getString("oneoffconsume"));
            bizItemMap.put("islistgenerate", bizItemObj.getString("islistgenerate"));
            bizItemMap.put("status", bizItemObj.getString("status"));
            bizItemMap.put("enable", bizItemObj.getString("enable"));
            // 获取业务项币别集合
            DynamicObjectCollection currencyColl = bizItemObj.getDynamicObjectCollection("currency");
            if (currencyColl != null && currencyColl.size() > 0) {
                List<Map<String, Object>> currencyList = new ArrayList<Map<String, Object>>(currencyColl.size());
                for (DynamicObject currencyObj : currencyColl) {
                    Map<String, Object> currencyMap = new HashMap<String, Object>(5);
                    currencyMap.put("currencyid", currencyObj.getLong("fbasedataid.id"));
                    currencyMap.put("currencynumber", currencyObj.getString("fbasedataid.number"));
                    currencyMap.put("currencyname", currencyObj.getString("fbasedataid.name"));
                    currencyList.add(currencyMap);
                }
                bizItemMap.put("currencylist", currencyList);
            }
            // 获取业务项关联属性集合
            DynamicObjectCollection propEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
            if (propEntryColl != null && propEntryColl.size() > 0) {
                List<Map<String, Object>> propList = new ArrayList<Map<String, Object>>(propEntryColl.size());
                for (DynamicObject propEntryObj : propEntryColl) {
                    DynamicObject bizItemPropObj = propEntryObj.getDynamicObject("bizitemprop");
                    // Entry rows with no linked property are skipped, so "bizitemproplist" can be
                    // shorter than the entry collection or even empty.
                    if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                        continue;
                    }
                    Map<String, Object> propMap = new HashMap<String, Object>(5);
                    propMap.put("bizitempropid", bizItemPropObj.getLong("id"));
                    propMap.put("bizitempropnumber", bizItemPropObj.getString("number"));
                    propMap.put("bizitempropname", bizItemPropObj.getString("name"));
                    propList.add(propMap);
                }
                bizItemMap.put("bizitemproplist", propList);
            }
            retBizItemImfoList.add(bizItemMap);
        }
    }

    /**
     * Returns a number-to-id map for any entity with id and number fields; the extra filters are
     * added to the same query beside the number IN filter.
     */
    public Map<String, Long> buildBaseDataIdAndNumberRelation(String entityName,List<String> numberList, List<QFilter> filterList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String field = "id,number";
        List<QFilter> queryList = new ArrayList<QFilter>(10);
        QFilter filter = new QFilter("number", QCP.in, numberList);
        queryList.add(filter);
        if (filterList != null && filterList.size() > 0) {
            queryList.addAll(filterList);
        }
        Map<String, Long> retMap = new HashMap<String, Long>(16);
        QFilter[] filters = new QFilter[queryList.size()];
        queryList.toArray(filters);
        DynamicObjectCollection dataColl = helper.queryOriginalCollection(field, filters);
        if (dataColl == null || dataColl.size() == 0) {
            // An empty map, never null, is returned when nothing matches.
            return retMap;
        }
        for (DynamicObject dataObj : dataColl) {
            Long id = dataObj.getLong("id");
            String number = dataObj.getString("number");
            // If several rows share a number, the last one read decides the id kept for it.
            retMap.put(number, id);
        }
        return retMap;
    }

    /**
     * Only the entities that BizDataModifyRecHelper.getValidDyList returns for this operation type
     * go on to retro-event creation; if none remain, nothing is done.
     */
    public static void checkAndCreateRetroEventForSaveBizData(DynamicObject[] dataEntities, String opTypeStr) {
        List<DynamicObject> validDyList = BizDataModifyRecHelper.getValidDyList(dataEntities, opTypeStr);
        if(SWCListUtils.isEmpty(validDyList)){
            return;
        }
        try {
            assembleRequestAndCreateRetroEvent(validDyList);
        } catch (Exception exception) {
            log.error("checkAndCreateRetroEventForSaveBizData error",exception);
            throw new KDBizException(
                ResManager.loadKDString("生成回溯事件发生异常，请联系管理员。", "BizDataNewServiceHelper_0", "swc-hsas-business", new Object[0]));
        }
    }
}
