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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 业务数据服务工具类
 */
public class BizDataNewServiceHelper {

    /**
     * Shared logger for every static and instance method of this helper.
     */
    public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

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

}
