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
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Holds no instance state, so one instance can serve both entry points; every working collection
 * is local to a call.
 */
public class BizDataNewServiceHelper {
    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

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
                resultMap.put("status", "1");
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
}
