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
package kd.swc.hsas.business.bizdata.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class BizDataNewServiceHelper {

    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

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

}
