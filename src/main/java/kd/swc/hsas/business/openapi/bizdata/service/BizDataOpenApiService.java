/*
 * Exposes the payroll business-data open API: it adds business data for employee position and
 * organisation records, hands out business data codes, changes the start and end dates or the
 * payroll group of recurring business data, and deletes business data. Each public method checks
 * the batch size, then turns business numbers into database ids through
 * BizDataNewServiceHelper.buildBaseDataIdAndNumberRelation. It sends the resolved records to a
 * matching helper method as a map of plain keys and converts the helper's result maps into
 * response models. The add path is a chain of six checks, each taking the previous stage's
 * surviving list, adding rejected records to a shared failList and filling a number-to-id cache
 * map that the request builder later reads. Apart from the logger and two limits, the class keeps
 * no state, and every call creates its own helper.
 */
package kd.swc.hsas.business.openapi.bizdata.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.service.BizDataNewServiceHelper;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataDeleteMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataEmpPosOrgRelMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataEmpPosOrgRelMapModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizDataExtFieldModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.BizItemPropDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.PersonChangeModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdatePayRollGrpDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdatePayRollGrpMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdateStartEndDateDataModel;
import kd.swc.hsas.business.openapi.bizdata.model.request.RecurUpdateStartEndDateMainModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataCommonResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizDataDeleteResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.BizItemPropErrorResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.RecurUpdatePayRollGrpResponseModel;
import kd.swc.hsas.business.openapi.bizdata.model.response.RecurUpdateStartEndDateResponseModel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据 OpenAPIService
 *
 */
public class BizDataOpenApiService {
    /**
     * Logs, at info level, each raw result map returned by the helper or the remote code service,
     * so the logged content is exactly what was later turned into the response.
     */
    private static final Log logger = LogFactory.getLog(BizDataOpenApiService.class);
    /**
     * 申请业务数据编码数量最大值
     */
    private static final int BIZDATACODE_MAXCOUNT = 10000;
    /**
     * 单次处理业务数据条数最大值
     */
    private static final int BIZDATA_MAXCOUNT = 500;

    /**
     * 人事业务主题-新增人员异动（人员信息）及归属信息业务数据
     * 
     * @param bizDataMap
     *            请求参数
     * @return CustomApiResult<List<BizDataCommonResponseModel>>
     */
    public CustomApiResult<List<BizDataCommonResponseModel>>
        synBizDataByEmpPosOrgRel(BizDataEmpPosOrgRelMainModel bizDataMap) {

        // The request's data list must be non-null, because size() is called on it directly; an
        // empty list passes every stage unchanged and reaches the helper with an empty data list.
        List<BizDataEmpPosOrgRelMapModel> empPosOrgRelModelList = bizDataMap.getData();
        int dataMapLen = empPosOrgRelModelList.size();
        // The size limit is checked before any database lookup, so a 501-record batch is rejected
        // as a whole with code 1024 and nothing is validated. MessageFormat fills the limit into
        // the enum's message text; under a locale that groups digits it renders 10000 as 10,000,
        // though 500 is unaffected.
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<BizDataCommonResponseModel>> fail = CustomApiResult.fail(errorCode,
                MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }
        // One helper instance serves every validation query and the final synBizData call, so all
        // lookups for this request go through the same object.
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        // Collects one map per rejected record across all six checks, each with bizdatacode,
        // status "0", errorcode and errormsg. buildFailErrorInfo reads exactly these keys when a
        // stage leaves nothing to process.
        List<Map<String, Object>> failList = new ArrayList<>(10);
        // 1.校验业务项目
        Map<String, Long> cacheBizItemMap = new HashMap<>(16);
        // The business item check must run first: every later stage only sees records whose
        // business item resolved, and the request builder reads bizitemid from this cache without
        // a null check.
        List<BizDataEmpPosOrgRelMapModel> bizItemSuccList =
            bizItemEmpPosOrgRelCheck(empPosOrgRelModelList, helper, failList, cacheBizItemMap);
        // When a stage leaves no records, the accumulated failures are returned as a successful
        // API result whose data lists every rejected record; the helper is never called. For
        // example, with three records where one has an unknown business item and the other two an
        // unknown frequency, the result holds three entries, one with code 1021 and two with 1042.
        if (bizItemSuccList == null || bizItemSuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 2.校验周期
        Map<String, Long> cacheFrequencyMap = new HashMap<>(16);
        // The frequency check runs before the payroll group check, which differs from the order in
        // the method's documentation. A record rejected here never reaches the payroll group
        // query, so it gets only this stage's error code.
        List<BizDataEmpPosOrgRelMapModel> frequencySuccList =
            frequencyEmpPosOrgRelCheck(bizItemSuccList, helper, failList, cacheFrequencyMap);
        if (frequencySuccList == null || frequencySuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 3.校验薪酬核算组
        Map<String, Long> cachePayrollGroupMap = new HashMap<>(16);
        // Records with no payroll group number pass through; only a non-empty number that fails to
        // resolve rejects the record, with code 1043.
        List<BizDataEmpPosOrgRelMapModel> payrollGroupSuccList =
            payRollGrpEmpPosOrgRelCheck(frequencySuccList, helper, failList, cachePayrollGroupMap);
        if (payrollGroupSuccList == null || payrollGroupSuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 4.校验币种
        Map<String, Long> cacheCurrencyMap = new HashMap<>(16);
        // Currency numbers are resolved against bd_currency; an unresolved non-empty number
        // rejects the record with code 1089.
        List<BizDataEmpPosOrgRelMapModel> currencySuccList =
            currencyEmpPosOrgRelCheck(payrollGroupSuccList, helper, failList, cacheCurrencyMap);
        if (currencySuccList == null || currencySuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 5.校验属性
        Map<String, Long> cacheBizItemPropMap = new HashMap<>(16);
        // A record is rejected with code 1025 as soon as one of its non-empty property numbers is
        // unresolved, even if its other properties resolve.
        List<BizDataEmpPosOrgRelMapModel> bizItemPropSuccList =
            bizItemPropEmpPosOrgRelCheck(currencySuccList, helper, failList, cacheBizItemPropMap);
        if (bizItemPropSuccList == null || bizItemPropSuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 6.校验事务项目
        Map<String, Long> cacheActionMap = new HashMap<>(16);
        // Only records carrying personchangeinfo with a non-empty action number are checked; an
        // unresolved action number rejects the record with code 1026.
        List<BizDataEmpPosOrgRelMapModel> actionSuccList =
            actionEmpPosOrgRelCheck(bizItemPropSuccList, helper, failList, cacheActionMap);
        if (actionSuccList == null || actionSuccList.size() == 0) {
            CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
            return success;
        }
        // 构建请求参数
        Map<String, Object> paramMap = buildBizDataByEmpPosOrgRel(bizDataMap, cacheBizItemMap, cacheFrequencyMap,
            cacheCurrencyMap, cacheBizItemPropMap, cacheActionMap, cachePayrollGroupMap, actionSuccList);
        // 调用helper开始处理
        Map<String, Object> result = helper.synBizData(paramMap);
        // The helper's map is logged before conversion; addBizDataCommonSuccess reads its "result"
        // list, and the failList gathered above is put before its rows in this response.
        logger.info("synBizData result is: {}.", result);
        // 构建返回信息
        CustomApiResult<List<BizDataCommonResponseModel>> success = buildFailErrorInfo(failList);
        List<BizDataCommonResponseModel> helperRetList = addBizDataCommonSuccess(result).getData();
        if (helperRetList != null) {
            success.getData().addAll(helperRetList);
        }
        return success;
    }

    /**
     * 申请业务数据编码
     * 
     * @param codeprefix
     *            业务编码前缀
     * @param count
     *            申请编码数量
     * @return CustomApiResult<List<String>>
     */
    public CustomApiResult<List<String>> getBizDataCodes(String codeprefix, Integer count) {
        // Serves as the return value on both paths: a fail result with an empty list, or a success
        // result holding the codes.
        CustomApiResult<List<String>> success;
        // Accepts 1 to 10000 codes inclusive; 0 or 10001 yields a fail result with code 1023,
        // whose data is set to an empty list so callers still get a non-null list. The count is
        // unboxed here, so it must not be null.
        if (count < 1 || count > BIZDATACODE_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1023.getCode();
            String errorMessage = BizDataFailStatusEnum.getDesc(errorCode);
            success = CustomApiResult.fail(errorCode, MessageFormat.format(errorMessage, BIZDATACODE_MAXCOUNT));
            // An empty list rather than null is set, so a rejected request still carries a list in
            // its data.
            success.setData(new ArrayList<>(0));
            return success;
        }
        // Code generation runs in the hsbs service through SWCMServiceUtils.invokeSWCService with
        // the prefix and count as arguments; the returned object is cast unchecked to a list of
        // strings and passed to the caller as is.
        List<String> bizDataCodes =
            (List<String>)SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                new Object[] {codeprefix, count});
        logger.info("getBizDataCodes result is: {}.", bizDataCodes);
        // 构建返回结果
        success = CustomApiResult.success(null);
        success.setData(bizDataCodes);
        return success;
    }

    /**
     * 批量维护周期型业务数据开始结束日期
     * 
     * @param bizDataMap
     *            请求参数
     * @return CustomApiResult<List<RecurUpdateStartEndDateResponseModel>>
     */
    public CustomApiResult<List<RecurUpdateStartEndDateResponseModel>>
        updateRecurStartDateAndEndDate(RecurUpdateStartEndDateMainModel bizDataMap) {
        // Same 500-record limit and code 1024 as the add path; the check happens before any
        // lookup.
        List<RecurUpdateStartEndDateDataModel> dataModelList = bizDataMap.getData();
        int dataMapLen = dataModelList.size();
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<RecurUpdateStartEndDateResponseModel>> fail =
                CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }
        // Business item numbers are collected with duplicates kept; the helper resolves them in
        // one query with no extra filter, unlike the add path, which also requires status "C" and
        // enable "1".
        List<String> bizItemNumberList = new ArrayList<>(dataMapLen);
        for (RecurUpdateStartEndDateDataModel dataModel : dataModelList) {
            bizItemNumberList.add(dataModel.getBizitemnumber());
        }
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        Map<String, Long> relationMap =
            helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, null);
        // Holds the response entries: first those for records whose business item did not resolve,
        // then those built from the helper's result rows, in that order.
        List<RecurUpdateStartEndDateResponseModel> retList = new ArrayList<>(10);
        // 构建请求参数
        Map<String, Object> params = new HashMap<>(16);
        // opsystem and opreason are taken from the request header and apply to every record in the
        // batch, as do the start and end dates set after the loop.
        params.put("opsystem", bizDataMap.getOpsystem());
        params.put("opreason", bizDataMap.getOpreason());
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // Only resolved records enter dataList, each as bizdatacode plus bizitemid; unresolved
        // ones become response entries at once and are never sent to the helper.
        for (RecurUpdateStartEndDateDataModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long cacheBizItemId = relationMap.get(bizItemNumber);
            // 校验业务项目
            if (cacheBizItemId == null) {
                // This response entry carries only the error code 1021 and its message, with
                // bizdatacode and status left unset.
                RecurUpdateStartEndDateResponseModel retModel = new RecurUpdateStartEndDateResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                retList.add(retModel);
                continue;
            }
            // The key names bizdatacode and bizitemid are what
            // helper.updateRecurStartDateAndEndDate reads from each entry of the "data" list.
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("bizdatacode", dataModel.getBizdatacode());
            dataMap.put("bizitemid", cacheBizItemId);
            dataList.add(dataMap);
        }
        // The dates are passed through as given, including null; no check that the start date is
        // before the end date is made here.
        params.put("startdate", bizDataMap.getStartdate());
        params.put("enddate", bizDataMap.getEnddate());
        CustomApiResult<List<RecurUpdateStartEndDateResponseModel>> success = CustomApiResult.success(null);
        // When every record failed the business item lookup, the helper is skipped and a success
        // result is returned whose data holds only those 1021 entries.
        if (dataList != null && dataList.size() > 0) {
            params.put("data", dataList);
            // 调用helper开始处理
            Map<String, Object> updateMap = helper.updateRecurStartDateAndEndDate(params);
            // The helper answers with a map whose "result" list holds one row per processed
            // record, plus "success", "code" and "message" used when that list is empty.
            logger.info("updateRecurStartDateAndEndDate result is: {}.", updateMap);
            // 获取结果参数
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)updateMap.get("result");
            // An empty result list has two cases: if the helper's "success" flag is false, its
            // code and message become a fail result and the local 1021 entries are dropped;
            // otherwise the local entries are returned as a success. The flag is unboxed, so the
            // helper must always set it in this case.
            if (resultList == null || resultList.size() == 0) {
                // 可能出现未查询到该数据
                Boolean isSuccess = (Boolean)updateMap.get("success");
                if (!isSuccess) {
                    CustomApiResult<List<RecurUpdateStartEndDateResponseModel>> fail =
                        CustomApiResult.fail((String)updateMap.get("code"), (String)updateMap.get("message"));
                    return fail;
                }
                success.setData(retList);
                return success;
            }
            // Each helper row maps to one response entry with its bizdatacode and status; error
            // fields are copied only when errorcode is non-empty, so successful rows carry no
            // error message even if the helper sent one.
            for (Map<String, Object> resultMap : resultList) {
                RecurUpdateStartEndDateResponseModel resultModel = new RecurUpdateStartEndDateResponseModel();
                resultModel.setBizdatacode((String)resultMap.get("bizdatacode"));
                resultModel.setStatus((String)resultMap.get("status"));
                String errorCode = (String)resultMap.get("errorcode");
                String errorMsg = (String)resultMap.get("errormsg");
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    resultModel.setErrorcode(errorCode);
                    resultModel.setErrormsg(errorMsg);
                }
                retList.add(resultModel);
            }
        }
        success.setData(retList);
        return success;
    }

    /**
     * 批量维护周期型业务数据薪酬核算组
     * 
     * @param bizDataMap
     *            请求参数
     * @return CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>>
     */
    public CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>>
        updateRecurBizDataPayRollGrp(RecurUpdatePayRollGrpMainModel bizDataMap) {
        // Same structure as the date update: size limit, business item resolution, then per-record
        // data entries, with the target payroll group added as one shared id.
        List<RecurUpdatePayRollGrpDataModel> dataModelList = bizDataMap.getData();
        int dataMapLen = dataModelList.size();
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>> fail =
                CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }
        // The business item lookup passes no filter list, so any business item with the number
        // resolves here whatever its status.
        List<String> bizItemNumberList = new ArrayList<>(dataMapLen);
        for (RecurUpdatePayRollGrpDataModel dataModel : dataModelList) {
            bizItemNumberList.add(dataModel.getBizitemnumber());
        }
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        // Unresolved records become 1021 entries in retList below and are left out of the helper
        // call.
        Map<String, Long> relationMap =
            helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, null);
        List<RecurUpdatePayRollGrpResponseModel> retList = new ArrayList<>(10);
        // 构建请求参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("opsystem", bizDataMap.getOpsystem());
        params.put("opreason", bizDataMap.getOpreason());
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (RecurUpdatePayRollGrpDataModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long cacheBizItemId = relationMap.get(bizItemNumber);
            // 校验业务项目
            if (cacheBizItemId == null) {
                RecurUpdatePayRollGrpResponseModel retModel = new RecurUpdatePayRollGrpResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                retList.add(retModel);
                continue;
            }
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("bizdatacode", dataModel.getBizdatacode());
            dataMap.put("bizitemid", cacheBizItemId);
            dataList.add(dataMap);
        }
        // The target payroll group is looked up only after dataList is built, so every record's
        // business item has already been resolved by the time the group is checked.
        SWCDataServiceHelper payRollHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // The group must match the number and be enabled, in status "C" and the current version,
        // the same conditions the add path uses for payroll groups; only its id is selected.
        QFilter filter = new QFilter("number", "=", bizDataMap.getPayrollgroupnumber());
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject payRollGrpObj = payRollHelper.queryOriginalOne("id", new QFilter[] {filter});
        // A missing group fails the whole request with code 1043, and the 1021 entries already
        // collected for unknown business items are not returned.
        if (SWCObjectUtils.isEmpty(payRollGrpObj)) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1043.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>> fail = CustomApiResult.fail(errorCode, errorMsg);
            return fail;
        }
        // One group id is applied to every record in the batch; the helper receives it as
        // payrollgroupid next to the data list.
        params.put("payrollgroupid", payRollGrpObj.getLong("id"));
        CustomApiResult<List<RecurUpdatePayRollGrpResponseModel>> success = CustomApiResult.success(null);
        // As with the date update, when all records failed the business item lookup, no helper
        // call is made and only those entries are returned.
        if (dataList != null && dataList.size() > 0) {
            params.put("data", dataList);
            // 调用helper开始处理
            Map<String, Object> updateMap = helper.updateRecurBizDataPayRollGrp(params);
            logger.info("updateRecurBizDataPayRollGrp result is: {}.", updateMap);
            // 获取结果参数
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)updateMap.get("result");
            // Unlike the date update, an empty result list never produces a fail result here; the
            // helper's success flag is not read, and the local entries are returned as a success.
            if (resultList == null || resultList.size() == 0) {
                // 可能出现未查询到数据
                success.setData(retList);
                return success;
            }
            // Result rows are converted the same way as in the date update: error code and message
            // are copied as the helper sent them, and only when the code is non-empty.
            for (Map<String, Object> resultMap : resultList) {
                RecurUpdatePayRollGrpResponseModel resultModel = new RecurUpdatePayRollGrpResponseModel();
                resultModel.setBizdatacode((String)resultMap.get("bizdatacode"));
                resultModel.setStatus((String)resultMap.get("status"));
                String errorCode = (String)resultMap.get("errorcode");
                String errorMsg = (String)resultMap.get("errormsg");
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    resultModel.setErrorcode(errorCode);
                    resultModel.setErrormsg(errorMsg);
                }
                retList.add(resultModel);
            }
        }
        success.setData(retList);
        return success;
    }

    /**
     * 删除业务数据
     * 
     * @param bizDataMap
     *            请求参数
     * @return CustomApiResult<List<BizDataDeleteResponseModel>>
     */
    public CustomApiResult<List<BizDataDeleteResponseModel>> delBizData(BizDataDeleteMainModel bizDataMap) {
        // The operate value is checked before the size limit, so a request with an unsupported
        // operate and 600 records reports code 1051, not 1024.
        String operate = bizDataMap.getOperate();
        // Only the exact strings "E", "LD" and "LDE" are accepted; any other value, including
        // different letter case, fails the request with code 1051.
        if (!SWCStringUtils.equals(operate, "E") && !SWCStringUtils.equals(operate, "LD")
            && !SWCStringUtils.equals(operate, "LDE")) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1051.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<BizDataDeleteResponseModel>> fail = CustomApiResult.fail(errorCode, errorMsg);
            return fail;
        }
        // After the operate check, the same 500-record limit and code 1024 as the other batch
        // methods apply.
        List<BizDataDeleteDataModel> dataModelList = bizDataMap.getData();
        int dataMapLen = dataModelList.size();
        if (dataMapLen > BIZDATA_MAXCOUNT) {
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1024.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            CustomApiResult<List<BizDataDeleteResponseModel>> fail =
                CustomApiResult.fail(errorCode, MessageFormat.format(errorMsg, BIZDATA_MAXCOUNT));
            return fail;
        }
        List<String> bizItemNumberList = new ArrayList<>(dataMapLen);
        for (BizDataDeleteDataModel dataModel : dataModelList) {
            bizItemNumberList.add(dataModel.getBizitemnumber());
        }
        // Business items are resolved without filters, as in the two update methods; unknown
        // numbers produce 1021 entries that are never sent to the helper.
        BizDataNewServiceHelper helper = new BizDataNewServiceHelper();
        Map<String, Long> relationMap =
            helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem", bizItemNumberList, null);
        List<BizDataDeleteResponseModel> retList = new ArrayList<>(10);
        // 构建请求参数
        Map<String, Object> params = new HashMap<>(16);
        // operate applies to the whole batch, while opreason, unlike in the update methods, is
        // taken from each data record and sent per entry.
        params.put("opsystem", bizDataMap.getOpsystem());
        params.put("operate", bizDataMap.getOperate());
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (BizDataDeleteDataModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long cacheBizItemId = relationMap.get(bizItemNumber);
            // 校验业务项目
            if (cacheBizItemId == null) {
                BizDataDeleteResponseModel retModel = new BizDataDeleteResponseModel();
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                retModel.setErrorcode(errorCode);
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                retList.add(retModel);
                continue;
            }
            // Each entry sent to the helper holds bizdatacode, bizitemid and that record's own
            // opreason.
            Map<String, Object> dataMap = new HashMap<>(5);
            dataMap.put("bizdatacode", dataModel.getBizdatacode());
            dataMap.put("bizitemid", cacheBizItemId);
            dataMap.put("opreason", dataModel.getOpreason());
            dataList.add(dataMap);
        }
        // When no record's business item resolved, the helper is not called and the success result
        // holds only the 1021 entries.
        CustomApiResult<List<BizDataDeleteResponseModel>> success = CustomApiResult.success(null);
        if (dataList != null && dataList.size() > 0) {
            params.put("data", dataList);
            // 调用helper开始处理
            Map<String, Object> updateMap = helper.delBizData(params);
            logger.info("delBizData result is: {}.", updateMap);
            // 获取结果参数
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)updateMap.get("result");
            // An empty result list from the helper is treated as success, returning only the
            // locally built entries.
            if (resultList == null || resultList.size() == 0) {
                // 可能出现未查询到数据
                success.setData(retList);
                return success;
            }
            // Each result row keeps the operate value the helper reports for it, next to
            // bizdatacode and status.
            for (Map<String, Object> resultMap : resultList) {
                BizDataDeleteResponseModel resultModel = new BizDataDeleteResponseModel();
                resultModel.setBizdatacode((String)resultMap.get("bizdatacode"));
                resultModel.setStatus((String)resultMap.get("status"));
                resultModel.setOperate((String)resultMap.get("operate"));
                String errorCode = (String)resultMap.get("errorcode");
                // Here the error message always comes from BizDataFailStatusEnum for the returned
                // code, and any errormsg the helper put in the row is ignored.
                if (SWCStringUtils.isNotEmpty(errorCode)) {
                    resultModel.setErrorcode(errorCode);
                    resultModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
                }
                retList.add(resultModel);
            }
        }
        success.setData(retList);
        return success;
    }

    /**
     * 构建调用helper的参数
     * 
     * @param bizDataMap
     *            请求参数
     * @param cacheBizItemMap
     *            业务项目缓存
     * @param cacheFrequencyMap
     *            周期缓存
     * @param cacheCurrencyMap
     *            币种缓存
     * @param cacheBizItemPropMap
     *            业务项目属性缓存
     * @param cacheActionMap
     *            事务项目缓存
     * @param cachePayrollGroupMap
     *            薪酬核算组缓存
     * @param checkSuccList
     *            校验通过记录
     */
    private Map<String, Object> buildBizDataByEmpPosOrgRel(BizDataEmpPosOrgRelMainModel bizDataMap,
        Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap,
        Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap,
        Map<String, Long> cachePayrollGroupMap, List<BizDataEmpPosOrgRelMapModel> checkSuccList) {
        // Builds the single request map for helper.synBizData: header values at top level and one
        // entry map per validated record under "data".
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("opsystem", bizDataMap.getOpsystem());
        // The operate value "1" is fixed for this entry point and does not come from the request.
        paramMap.put("operate", "1");
        // Only records that passed all six checks are included, in their original request order.
        List<Map<String, Object>> data = new ArrayList<>(checkSuccList.size());
        for (BizDataEmpPosOrgRelMapModel dataModel : checkSuccList) {
            Map<String, Object> dataMap = new HashMap<>(16);
            // The employee position and organisation relation id is the only field specific to
            // this entry point; all other fields come from the shared builder below.
            dataMap.put("empposorgrelid", dataModel.getEmpposorgrelid());
            buildBizEmpPosOrgRelCommonData(dataModel, dataMap, cacheBizItemMap, cacheFrequencyMap, cacheCurrencyMap,
                cacheBizItemPropMap, cacheActionMap, cachePayrollGroupMap);
            data.add(dataMap);
        }
        paramMap.put("data", data);
        return paramMap;
    }

    /**
     * 构建业务数据公共属性
     * 
     * @param dataModel
     *            输入数据
     * @param dataMap
     *            输出数据
     * @param cacheBizItemMap
     *            业务项目缓存
     * @param cacheFrequencyMap
     *            周期缓存
     * @param cacheCurrencyMap
     *            货币缓存
     * @param cacheBizItemPropMap
     *            业务项目属性缓存
     * @param cacheActionMap
     *            事务项目缓存
     */
    private void buildBizEmpPosOrgRelCommonData(BizDataEmpPosOrgRelMapModel dataModel, Map<String, Object> dataMap,
        Map<String, Long> cacheBizItemMap, Map<String, Long> cacheFrequencyMap, Map<String, Long> cacheCurrencyMap,
        Map<String, Long> cacheBizItemPropMap, Map<String, Long> cacheActionMap,
        Map<String, Long> cachePayrollGroupMap) {
        // Every lookup here reads the caches filled during validation; since only records that
        // passed all checks arrive, each non-empty number used below has a resolved id.
        dataMap.put("bizdatacode", dataModel.getBizdatacode());
        dataMap.put("batchcode", dataModel.getBatchcode());
        // datasources is always "2" for records built here, whatever the request holds.
        dataMap.put("datasources", "2");
        dataMap.put("srcsystem", dataModel.getSrcsystem());
        // bizitemid is always set, because the first validation stage rejected any record whose
        // business item did not resolve to a non-zero id.
        dataMap.put("bizitemid", cacheBizItemMap.get(dataModel.getBizitemnumber()));
        String calfrequencynumber = dataModel.getCalfrequencynumber();
        // Optional fields are added only when present, so the helper can tell an absent key from a
        // given value; calfrequencyid, currencyid and calpayrollid follow this rule.
        if (SWCStringUtils.isNotEmpty(calfrequencynumber)) {
            dataMap.put("calfrequencyid", cacheFrequencyMap.get(calfrequencynumber));
        }
        String currencynumber = dataModel.getCurrencynumber();
        if (SWCStringUtils.isNotEmpty(currencynumber)) {
            dataMap.put("currencyid", cacheCurrencyMap.get(currencynumber));
        }
        // The automatic payroll group flag is passed only when the request set it; a null flag
        // leaves the key out entirely.
        Boolean isautomatchpayrollgrp = dataModel.getIsautomatchpayrollgrp();
        if (isautomatchpayrollgrp != null) {
            dataMap.put("isautomatchpayrollgrp", isautomatchpayrollgrp);
        }
        // The payroll group id comes from the cache filled in payRollGrpEmpPosOrgRelCheck, keyed
        // by the same number.
        String calpayrollnumber = dataModel.getCalpayrollnumber();
        if (SWCStringUtils.isNotEmpty(calpayrollnumber)) {
            dataMap.put("calpayrollid", cachePayrollGroupMap.get(calpayrollnumber));
        }
        // value and startdate are always put, even when null, while enddate and description are
        // added only when present.
        dataMap.put("value", dataModel.getValue());
        dataMap.put("startdate", dataModel.getStartdate());
        Date endDate = dataModel.getEnddate();
        if (endDate != null) {
            dataMap.put("enddate", endDate);
        }
        String description = dataModel.getDescription();
        if (SWCStringUtils.isNotEmpty(description)) {
            dataMap.put("description", description);
        }
        // Each property becomes a map of bizitempropid and propvalue. Property entries with an
        // empty number were skipped during validation, so their id here is whatever the cache
        // lookup gives for that number.
        List<BizItemPropDataModel> propModelList = dataModel.getPropdatalist();
        if (propModelList != null && propModelList.size() > 0) {
            List<Map<String, Object>> propdatalist = new ArrayList<>(propModelList.size());
            for (BizItemPropDataModel propModel : propModelList) {
                Map<String, Object> propMap = new HashMap<>(2);
                String bizitempropnumber = propModel.getBizitempropnumber();
                propMap.put("bizitempropid", cacheBizItemPropMap.get(bizitempropnumber));
                propMap.put("propvalue", propModel.getPropvalue());
                propdatalist.add(propMap);
            }
            dataMap.put("propdatalist", propdatalist);
        }
        // When personchangeinfo is present, it is always sent as a map, even an empty one when the
        // action number is blank; only a non-empty action number adds the resolved action id.
        PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
        if (personChangeModel != null) {
            Map<String, Object> personchangeinfo = new HashMap<>(2);
            String actionnumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isNotEmpty(actionnumber)) {
                personchangeinfo.put("action", cacheActionMap.get(actionnumber));
            }
            dataMap.put("personchangeinfo", personchangeinfo);
        }
        // 获取并设置扩展字段数据
        List<BizDataExtFieldModel> bizDataExtFieldModelList = dataModel.getBizdataextfieldlist();
        // Extension fields are written straight into the record map under their own codes, last of
        // all, so a code equal to a key set above, such as value, replaces that value.
        if (bizDataExtFieldModelList != null && bizDataExtFieldModelList.size() > 0) {
            for (BizDataExtFieldModel bizDataExtFieldModel : bizDataExtFieldModelList) {
                String extFieldCode = bizDataExtFieldModel.getExtfieldcode();
                String extFieldVal = bizDataExtFieldModel.getExtfieldval();
                dataMap.put(extFieldCode, extFieldVal);
            }
        }
    }

    /**
     * 构建公共返回成功信息
     * 
     * @param result
     *            返回信息
     * @return CustomApiResult<List<BizDataCommonResponseModel>>
     */
    private CustomApiResult<List<BizDataCommonResponseModel>>
        addBizDataCommonSuccess(Map<String, Object> result) {
        // Built with null data; when the helper returns no result rows, the result stays a success
        // with null data rather than an empty list.
        CustomApiResult<List<BizDataCommonResponseModel>> success = CustomApiResult.success(null);
        List<Map<String, Object>> retList = (List<Map<String, Object>>)result.get("result");
        // Reads the helper's "result" list; each row becomes one BizDataCommonResponseModel in the
        // same order.
        if (retList == null || retList.size() == 0) {
            return success;
        }
        List<BizDataCommonResponseModel> retModelList = new ArrayList<>(retList.size());
        for (Map<String, Object> retMap : retList) {
            BizDataCommonResponseModel retModel = new BizDataCommonResponseModel();
            buildCommonAddResponse(retModel, retMap);
            retModelList.add(retModel);
        }
        success.setData(retModelList);
        return success;
    }

    /**
     * 构建公共返回信息
     * 
     * @param retModel
     *            返回对象
     * @param retMap
     *            map
     */
    private void buildCommonAddResponse(BizDataCommonResponseModel retModel, Map<String, Object> retMap) {
        // Copies bizdatacode, status and errorcode as given; the error code is set even when
        // empty, but a message is added only for a non-empty code.
        String bizdatacode = (String)retMap.get("bizdatacode");
        retModel.setBizdatacode(bizdatacode);
        String status = (String)retMap.get("status");
        retModel.setStatus(status);
        String errorCode = (String)retMap.get("errorcode");
        retModel.setErrorcode(errorCode);
        // A non-empty message from the helper is kept; when it is empty, the text for the code
        // from BizDataFailStatusEnum is used instead.
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            String errorMsg = (String)retMap.get("errormsg");
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                retModel.setErrormsg(errorMsg);
            } else {
                retModel.setErrormsg(BizDataFailStatusEnum.getDesc(errorCode));
            }
        }
        // 设置薪资档案id和薪酬核算组id
        Long calpayrollid = (Long)retMap.get("calpayrollid");
        // The payroll group id and salary file id are copied as Long values without checks, so the
        // helper must put them as Long or leave them out.
        retModel.setCalpayrollid(calpayrollid);
        Long salaryfileid = (Long)retMap.get("salaryfileid");
        retModel.setSalaryfileid(salaryfileid);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> bzItemPropErrorList = (List<Map<String, Object>>)retMap.get("properrorinfo");
        if (bzItemPropErrorList != null && bzItemPropErrorList.size() > 0) {
            List<BizItemPropErrorResponseModel> propRetModelList = new ArrayList<>(bzItemPropErrorList.size());
            for (Map<String, Object> map : bzItemPropErrorList) {
                BizItemPropErrorResponseModel propRetModel = new BizItemPropErrorResponseModel();
                // Property id, number and name are taken as sent; the message comes only from the
                // enum for the code, never from the row.
                propRetModel.setBizitempropid((Long)map.get("bizitempropid"));
                propRetModel.setBizitempropnumber((String)map.get("bizitempropnumber"));
                propRetModel.setBizitempropname((String)map.get("bizitempropname"));
                String propErrorCode = (String)map.get("errorcode");
                propRetModel.setErrorcode(propErrorCode);
                if (SWCStringUtils.isNotEmpty(propErrorCode)) {
                    propRetModel.setErrormsg(BizDataFailStatusEnum.getDesc(propErrorCode));
                }
                propRetModelList.add(propRetModel);
            }
            retModel.setProperrorinfo(propRetModelList);
        }
    }

    /**
     * 批量处理人员异动及归属信息业务项目校验
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cacheBizItemMap
     *            业务项目缓存
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> bizItemEmpPosOrgRelCheck(List<BizDataEmpPosOrgRelMapModel> dataModelList,
        BizDataNewServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheBizItemMap) {
        // Collecting numbers into a set means each distinct business item is queried once, however
        // many records share it.
        Set<String> cacheBizItemSet = new HashSet<>(dataModelList.size());
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            cacheBizItemSet.add(bizItemNumber);
        }
        // 业务项目主表
        List<QFilter> bizItemFilterList = new ArrayList<>(3);
        // Only business items in status "C" and enabled with "1" resolve; others are missing from
        // the returned map and fail below.
        bizItemFilterList.add(new QFilter("status", "=", "C"));
        bizItemFilterList.add(new QFilter("enable", "=", "1"));
        // The helper returns a number-to-id map for the distinct numbers; it is copied into the
        // caller's cache so the request builder can read the ids later.
        Map<String, Long> bizItemMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitem",
            new ArrayList<>(cacheBizItemSet), bizItemFilterList);
        cacheBizItemMap.putAll(bizItemMap);
        // 校验业务项目是否可用
        List<BizDataEmpPosOrgRelMapModel> bizItemSuccList = new ArrayList<>(10);
        // The second pass keeps request order: each record either joins the success list or adds
        // one failure map, never both.
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            String bizItemNumber = dataModel.getBizitemnumber();
            Long bizItemId = cacheBizItemMap.get(bizItemNumber);
            // A null or zero id both mean unresolved; the Long is unboxed for the comparison with
            // 0, which is safe only after the null test.
            if (bizItemId == null || bizItemId == 0) {
                Map<String, Object> failMap = new HashMap<>(6);
                failMap.put("bizdatacode", dataModel.getBizdatacode());
                failMap.put("status", "0");
                String errorCode = BizDataFailStatusEnum.FAILSTATUS_1021.getCode();
                failMap.put("errorcode", errorCode);
                failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                // The failure map uses the keys bizdatacode, status "0", errorcode and errormsg,
                // which buildFailErrorInfo reads when the chain stops.
                failList.add(failMap);
                continue;
            }
            bizItemSuccList.add(dataModel);
        }
        return bizItemSuccList;
    }

    /**
     * 批量处理人员异动及归属信息薪酬核算组
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cachePayrollGroupMap
     *            薪酬核算组缓存
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> payRollGrpEmpPosOrgRelCheck(
        List<BizDataEmpPosOrgRelMapModel> dataModelList, BizDataNewServiceHelper helper,
        List<Map<String, Object>> failList, Map<String, Long> cachePayrollGroupMap) {
        // Only non-empty payroll group numbers are collected; records without one never cause a
        // query.
        Set<String> cacheCalPayRollSet = new HashSet<>(dataModelList.size());
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            String calpayrollnumber = dataModel.getCalpayrollnumber();
            if (SWCStringUtils.isEmpty(calpayrollnumber)) {
                continue;
            }
            cacheCalPayRollSet.add(calpayrollnumber);
        }
        // Sized to the input list; it holds passing records in request order and is replaced by
        // the input list itself when no record names a group.
        List<BizDataEmpPosOrgRelMapModel> calPayRollSuccList = new ArrayList<>(dataModelList.size());
        // The query runs only if at least one record named a group; when none did, every record
        // passes unchanged.
        if (cacheCalPayRollSet.size() > 0) {
            // 查询主表-薪酬核算组
            List<QFilter> calPayRollFilterList = new ArrayList<>(3);
            calPayRollFilterList.add(new QFilter("status", "=", "C"));
            calPayRollFilterList.add(new QFilter("enable", "=", "1"));
            // A group must also be the current version, on top of status "C" and enable "1", to
            // resolve.
            calPayRollFilterList.add(new QFilter("iscurrentversion", "=", "1"));
            // Resolves the distinct payroll group numbers against hsas_payrollgrp and copies the
            // pairs into the cache used later for calpayrollid.
            Map<String, Long> calPayRollMap = helper.buildBaseDataIdAndNumberRelation("hsas_payrollgrp",
                new ArrayList<>(cacheCalPayRollSet), calPayRollFilterList);
            cachePayrollGroupMap.putAll(calPayRollMap);
            // 校验薪酬核算组是否可用
            for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
                String calpayrollnumber = dataModel.getCalpayrollnumber();
                // A record without a payroll group number passes this stage; only a named group
                // must resolve.
                if (SWCStringUtils.isEmpty(calpayrollnumber)) {
                    calPayRollSuccList.add(dataModel);
                    continue;
                }
                Long calPayRollId = cachePayrollGroupMap.get(calpayrollnumber);
                // For example, with records naming groups G1 and G2 where only G1 resolves, the G2
                // records fail with code 1043 and the rest continue.
                if (calPayRollId == null || calPayRollId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    // Failure code 1043 is the same code the batch payroll group update returns
                    // when its target group is not found.
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1043.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                calPayRollSuccList.add(dataModel);
            }
        } else {
            // The returned list is the same object as the input, not a copy, when no payroll group
            // numbers were present.
            calPayRollSuccList = dataModelList;
        }
        return calPayRollSuccList;
    }

    /**
     * 批量处理人员异动及归属信息周期
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cacheFrequencyMap
     *            周期缓存Map
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> frequencyEmpPosOrgRelCheck(List<BizDataEmpPosOrgRelMapModel> dataModelList,
        BizDataNewServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheFrequencyMap) {
        // Blank frequency numbers are ignored, so only records that name a frequency take part in
        // the lookup.
        Set<String> cacheFrequencySet = new HashSet<>(dataModelList.size());
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            String calfrequencynumber = dataModel.getCalfrequencynumber();
            if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                continue;
            }
            cacheFrequencySet.add(calfrequencynumber);
        }
        List<BizDataEmpPosOrgRelMapModel> frequencySuccList = new ArrayList<>(dataModelList.size());
        // With no frequency numbers at all, the query is skipped and the input list is returned as
        // is.
        if (cacheFrequencySet.size() > 0) {
            // 周期
            List<QFilter> frequencyFilterList = new ArrayList<>(3);
            frequencyFilterList.add(new QFilter("status", "=", "C"));
            frequencyFilterList.add(new QFilter("enable", "=", "1"));
            // Frequencies resolve against hsbs_calfrequency with status "C" and enable "1".
            Map<String, Long> frequencyMap = helper.buildBaseDataIdAndNumberRelation("hsbs_calfrequency",
                new ArrayList<>(cacheFrequencySet), frequencyFilterList);
            cacheFrequencyMap.putAll(frequencyMap);
            // 校验周期是否可用
            for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
                String calfrequencynumber = dataModel.getCalfrequencynumber();
                // Records without a frequency number pass this stage without any lookup.
                if (SWCStringUtils.isEmpty(calfrequencynumber)) {
                    frequencySuccList.add(dataModel);
                    continue;
                }
                Long frequencyId = cacheFrequencyMap.get(calfrequencynumber);
                // A record whose non-empty frequency number did not resolve, or resolved to 0, is
                // rejected with code 1042 and goes no further in the chain.
                if (frequencyId == null || frequencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1042.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                frequencySuccList.add(dataModel);
            }
        } else {
            // The same list object as the input is returned when no record named a frequency.
            frequencySuccList = dataModelList;
        }
        return frequencySuccList;
    }

    /**
     * 批量处理人员异动及归属信息币种
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cacheCurrencyMap
     *            币种缓存Map
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> currencyEmpPosOrgRelCheck(List<BizDataEmpPosOrgRelMapModel> dataModelList,
        BizDataNewServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheCurrencyMap) {
        // Distinct non-empty currency numbers are gathered so that each is queried once.
        Set<String> cacheCurrencySet = new HashSet<>(dataModelList.size());
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            String currencynumber = dataModel.getCurrencynumber();
            if (SWCStringUtils.isEmpty(currencynumber)) {
                continue;
            }
            cacheCurrencySet.add(currencynumber);
        }
        List<BizDataEmpPosOrgRelMapModel> currencySuccList = new ArrayList<>(dataModelList.size());
        if (cacheCurrencySet.size() > 0) {
            // 币种
            List<QFilter> currencyFilterList = new ArrayList<>(3);
            currencyFilterList.add(new QFilter("status", "=", "C"));
            currencyFilterList.add(new QFilter("enable", "=", "1"));
            // Currencies resolve from bd_currency with the same status "C" and enable "1"
            // conditions as the other lookups.
            Map<String, Long> currencyMap = helper.buildBaseDataIdAndNumberRelation("bd_currency",
                new ArrayList<>(cacheCurrencySet), currencyFilterList);
            cacheCurrencyMap.putAll(currencyMap);
            // 校验币种是否可用
            for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
                String currencynumber = dataModel.getCurrencynumber();
                if (SWCStringUtils.isEmpty(currencynumber)) {
                    currencySuccList.add(dataModel);
                    continue;
                }
                Long currencyId = cacheCurrencyMap.get(currencynumber);
                // A null or zero currency id rejects the record with code 1089; records without a
                // currency number were added to the success list before this test.
                if (currencyId == null || currencyId == 0) {
                    Map<String, Object> failMap = new HashMap<>(6);
                    failMap.put("bizdatacode", dataModel.getBizdatacode());
                    failMap.put("status", "0");
                    String errorCode = BizDataFailStatusEnum.FAILSTATUS_1089.getCode();
                    failMap.put("errorcode", errorCode);
                    failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                    failList.add(failMap);
                    continue;
                }
                currencySuccList.add(dataModel);
            }
        } else {
            // With no currency numbers present, every record passes and the input list is returned
            // itself.
            currencySuccList = dataModelList;
        }
        return currencySuccList;
    }

    /**
     * 批量处理人员异动及归属信息属性
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cacheBizItemPropMap
     *            业务项目属性缓存
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> bizItemPropEmpPosOrgRelCheck(
        List<BizDataEmpPosOrgRelMapModel> dataModelList, BizDataNewServiceHelper helper,
        List<Map<String, Object>> failList, Map<String, Long> cacheBizItemPropMap) {
        // Property numbers from all records are pooled into one set, so a single query covers
        // every property in the batch.
        Set<String> bizItemPropSet = new HashSet<>(16);
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
            if (propdatalist == null || propdatalist.size() == 0) {
                continue;
            }
            // Empty property numbers are skipped here and in the check below, so such entries
            // never reject a record.
            for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                String propNumber = bizItemPropDataModel.getBizitempropnumber();
                if (SWCStringUtils.isEmpty(propNumber)) {
                    continue;
                }
                bizItemPropSet.add(propNumber);
            }
        }
        List<BizDataEmpPosOrgRelMapModel> propSuccList = new ArrayList<>(dataModelList.size());
        // If no record carries a non-empty property number, the query is skipped and all records
        // pass.
        if (bizItemPropSet.size() > 0) {
            // 属性
            List<QFilter> propFilterList = new ArrayList<>(3);
            propFilterList.add(new QFilter("status", "=", "C"));
            propFilterList.add(new QFilter("enable", "=", "1"));
            // Properties resolve from hsbs_bizitemprop with status "C" and enable "1"; the pairs
            // fill the cache the request builder uses for bizitempropid.
            Map<String, Long> bizItemPropMap = helper.buildBaseDataIdAndNumberRelation("hsbs_bizitemprop",
                new ArrayList<>(bizItemPropSet), propFilterList);
            cacheBizItemPropMap.putAll(bizItemPropMap);
            // 校验属性是否可用
            for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
                List<BizItemPropDataModel> propdatalist = dataModel.getPropdatalist();
                if (propdatalist == null || propdatalist.size() == 0) {
                    propSuccList.add(dataModel);
                    continue;
                }
                // Marks a record as rejected, so it adds at most one failure map however many of
                // its properties are unknown.
                boolean isStop = false;
                for (BizItemPropDataModel bizItemPropDataModel : propdatalist) {
                    String propNumber = bizItemPropDataModel.getBizitempropnumber();
                    // This negated isNotEmpty skips blank property numbers in the same way isEmpty
                    // does in the collecting loop.
                    if (!SWCStringUtils.isNotEmpty(propNumber)) {
                        continue;
                    }
                    Long propId = cacheBizItemPropMap.get(propNumber);
                    // For example, a record with properties P1 and P2 where only P2 is unknown
                    // gets one 1025 failure for P2 and is left out of the success list.
                    if (propId == null || propId == 0) {
                        Map<String, Object> failMap = new HashMap<>(6);
                        failMap.put("bizdatacode", dataModel.getBizdatacode());
                        failMap.put("status", "0");
                        String errorCode = BizDataFailStatusEnum.FAILSTATUS_1025.getCode();
                        failMap.put("errorcode", errorCode);
                        failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                        failList.add(failMap);
                        isStop = true;
                        // Stopping at the first unknown property keeps one failure entry per
                        // record and skips lookups that can no longer change the outcome.
                        break;
                    }
                }
                if (isStop) {
                    continue;
                }
                propSuccList.add(dataModel);
            }
        } else {
            // The input list is returned unchanged when no properties need checking.
            propSuccList = dataModelList;
        }
        return propSuccList;
    }

    /**
     * 批量处理人员异动及归属信息事务
     * 
     * @param dataModelList
     *            人员异动及归属信息参数列表
     * @param helper
     *            helper
     * @param failList
     *            返回失败结果
     * @param cacheActionMap
     *            事务项目缓存
     * @return List<BizDataEmpPosOrgRelMapModel>
     */
    private List<BizDataEmpPosOrgRelMapModel> actionEmpPosOrgRelCheck(List<BizDataEmpPosOrgRelMapModel> dataModelList,
        BizDataNewServiceHelper helper, List<Map<String, Object>> failList, Map<String, Long> cacheActionMap) {
        // Action numbers are taken only from records with personchangeinfo and a non-empty action
        // number.
        Set<String> actionSet = new HashSet<>(16);
        for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
            PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
            if (personChangeModel == null) {
                continue;
            }
            String actionNumber = personChangeModel.getActionnumber();
            if (SWCStringUtils.isEmpty(actionNumber)) {
                continue;
            }
            actionSet.add(actionNumber);
        }
        List<BizDataEmpPosOrgRelMapModel> actionSuccList = new ArrayList<>(dataModelList.size());
        // With no action numbers in the batch, no query runs and all records pass.
        if (actionSet.size() > 0) {
            // 事务项目
            List<QFilter> actionFilterList = new ArrayList<>(3);
            actionFilterList.add(new QFilter("status", "=", "C"));
            actionFilterList.add(new QFilter("enable", "=", "1"));
            // Actions resolve from hbss_action with status "C" and enable "1".
            Map<String, Long> actionMap = helper.buildBaseDataIdAndNumberRelation("hbss_action",
                new ArrayList<>(actionSet), actionFilterList);
            cacheActionMap.putAll(actionMap);
            // 校验事务项目是否可用
            for (BizDataEmpPosOrgRelMapModel dataModel : dataModelList) {
                PersonChangeModel personChangeModel = dataModel.getPersonchangeinfo();
                // Records without personchangeinfo pass; those with it but a blank action number
                // also pass, through the fall-through below.
                if (personChangeModel == null) {
                    actionSuccList.add(dataModel);
                    continue;
                }
                String actionNumber = personChangeModel.getActionnumber();
                if (SWCStringUtils.isNotEmpty(actionNumber)) {
                    Long actionId = cacheActionMap.get(actionNumber);
                    // A non-empty action number with a null or zero id rejects the record with
                    // code 1026.
                    if (actionId == null || actionId == 0) {
                        Map<String, Object> failMap = new HashMap<>(6);
                        failMap.put("bizdatacode", dataModel.getBizdatacode());
                        failMap.put("status", "0");
                        String errorCode = BizDataFailStatusEnum.FAILSTATUS_1026.getCode();
                        failMap.put("errorcode", errorCode);
                        failMap.put("errormsg", BizDataFailStatusEnum.getDesc(errorCode));
                        failList.add(failMap);
                        continue;
                    }
                }
                actionSuccList.add(dataModel);
            }
        } else {
            // The same list object as the input is returned when no record names an action.
            actionSuccList = dataModelList;
        }
        return actionSuccList;
    }

    /**
     * 构建校验业务属性返回(业务项目、周期、薪酬核算组、币种、属性、事务等校验不通过信息)
     * 
     * @param failList
     *            返回失败结果
     * @return CustomApiResult<List<BizDataCommonResponseModel>>
     */
    private CustomApiResult<List<BizDataCommonResponseModel>>
        buildFailErrorInfo(List<Map<String, Object>> failList) {
        // The result is a success even though every entry reports a failure; callers read each
        // entry's status and error code.
        CustomApiResult<List<BizDataCommonResponseModel>> success = CustomApiResult.success(null);
        // One response entry per failure map, in the order the failures were found, so records
        // appear grouped by the stage that rejected them.
        List<BizDataCommonResponseModel> retList = new ArrayList<>(failList.size());
        for (Map<String, Object> failMap : failList) {
            BizDataCommonResponseModel retModel = new BizDataCommonResponseModel();
            retModel.setBizdatacode((String)failMap.get("bizdatacode"));
            retModel.setStatus((String)failMap.get("status"));
            retModel.setErrorcode((String)failMap.get("errorcode"));
            retModel.setErrormsg((String)failMap.get("errormsg"));
            retList.add(retModel);
        }
        success.setData(retList);
        return success;
    }
}
