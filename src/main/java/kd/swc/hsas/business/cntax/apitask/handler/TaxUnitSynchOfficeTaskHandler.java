/*
 * Turns tax-unit records into API tasks that ask the tax bureau for each unit's tax office, then
 * parses the bureau's stored reply into tax-office records. generate builds one task per distinct
 * unit id and saves them all in one batch. It returns only the tasks eligible to be sent, while
 * each ineligible unit gets a failed task plus a failed task record. queryResultCallback later
 * reloads a task by id, updates its status from the saved reply, and routes a successful reply to
 * either the list parser or the single-object parser. Both parsers replace existing tax offices by
 * registration number and mark the matching task record completed inside one new transaction.
 */
package kd.swc.hsas.business.cntax.apitask.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.business.internal.spi.impl.AbstractTaxApiTaskHandler;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDirectTaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Title: 纳税单位同步主管税务所
 * @Description: 纳税单位同步主管税务所
 */
public class TaxUnitSynchOfficeTaskHandler extends AbstractTaxApiTaskHandler {

    private static final Log logger = LogFactory.getLog(TaxUnitSynchOfficeTaskHandler.class);

    /**
     * 任务实体标识
     */
    private static final String ENTITY_TASK = "hsas_taxcalapitask";
    /**
     * Only a reply whose "code" equals this value is parsed into tax offices; any other code still
     * ends with success true and an empty message.
     */
    private static final String SUCCESS_CODE = "0000";

    /**
     * Returns a map whose keys are the eligible tasks, each paired with an empty list; a null or
     * empty bizData returns an empty map and saves nothing.
     */
    @Override
    public Map<DynamicObject, List<DynamicObject>> generate(DynamicObject taskType, List<DynamicObject> bizData, Map<String, Object> param) {
        // 生成接力任务
        if (bizData == null || bizData.isEmpty()) {
            return Collections.emptyMap();
        }

        // Keyed by unit id, so duplicate ids in bizData collapse: ids 5, 5, 7 give two entries,
        // the later record for 5 wins, and that count fixes how many ids and tasks are made below.
        Map<Long, DynamicObject> taxUnitGroupMap = new HashMap<>(16);
        for (DynamicObject biz : bizData) {
            long taxUnitId = biz.getLong("id");
            taxUnitGroupMap.put(taxUnitId, biz);
        }

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(ENTITY_TASK);

        Map<DynamicObject, List<DynamicObject>> result = new LinkedHashMap<>(taxUnitGroupMap.size());

        // 获取行政区划关联的区域id
        Set<Long> adminDivIdSet = new HashSet<>(taxUnitGroupMap.size());

        // Collects distinct nonzero division ids so the area lookup runs once for all units; a
        // unit with id 0 is skipped here and later gets an empty area id.
        for (DynamicObject taxUnitObj : taxUnitGroupMap.values()) {
            long adminDivId = taxUnitObj.getLong("admindivision.id");

            if (adminDivId != 0) {
                adminDivIdSet.add(adminDivId);
            }

        }

        // Maps division id to area id; it is read once per unit when its request parameters are
        // built.
        Map<Long, String> areaIdMap = TaxDirectConnectHandlerHelper.queryAreaIdMap(adminDivIdSet);

        // 所有任务一起生成，一次保存
        DynamicObject[] taskArray = new DynamicObject[taxUnitGroupMap.size()];

        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // One pre-generated id per task; index i walks this array in step with the map loop, so
        // each task's id is known before saving and can be written into its failure record.
        long[] taxApiTaskIdArr = DB.genLongIds("t_hsas_taxcalapitask", taxUnitGroupMap.size());
        String message = ResManager.loadKDString("只有纳税单位的数据状态为已审核，使用状态为可用才允许同步税局。",
                "TaxUnitSynchOfficeTaskHandler_0", "swc-hsas-business", new Object[0]);

        int i = 0;
        TaxDirectTaskRecordEntity taxLog = null;
        List<TaxDirectTaskRecordEntity> taxLogList = new ArrayList<>(10);
        for (Map.Entry<Long, DynamicObject> entry : taxUnitGroupMap.entrySet()) {
            long taxUnitId = entry.getKey();
            long taskId = taxApiTaskIdArr[i];
            DynamicObject taxUnitObj = entry.getValue();
            // Each task starts as an empty object of the task entity and gets status CREATE, which
            // the eligibility check below may overwrite with FAILED.
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("id", taskId);
            task.set("taxunit_id", taxUnitId);
            task.set("tasktype_id", taskType.getLong("id"));
            // 创建请求参数
            String paramStr = buildCreateReqParams(taxUnitObj, currentDate, areaIdMap);
            task.set("createreqparams", paramStr);
            task.set("bizdataparams", paramStr);
            // 所属期
            task.set("yearmonth", currentDate);
            // 默认状态为新建
            task.set("status", TaxCalApiTaskStatusEnum.CREATE.getCode());
            task.set("creator_id", userId);
            task.set("modifier_id", userId);
            task.set("createtime", currentDate);
            task.set("modifytime", currentDate);

            // 数据状态为已审核，使用状态为可用，才能同步
            if (!"C".equals(taxUnitObj.getString("status")) || !"1".equals(taxUnitObj.getString("enable"))) {
                task.set("status", TaxCalApiTaskStatusEnum.FAILED.getCode());
                task.set("message", message);
                // 构建申报流水实体
                taxLog = new TaxDirectTaskRecordEntity();
                taxLog.setTaskStatus(TaxDirectTaskStatusEnum.FAILED.getCode());
                taxLog.setTaskType("1");
                taxLog.setDescription(message);
                taxLog.setTaskId(taskId);
                taxLog.setTaxUnitId(taxUnitId);
                taxLog.setBelongPeriod(SWCDateTimeUtils.format(new Date(), "yyyyMM"));
                taxLog.setStartTime(new Date());
                taxLog.setReciveId(null);
                taxLog.setEndTime(new Date());
                taxLogList.add(taxLog);
            } else {
                // 添加任务
                result.put(task, new ArrayList<>());
            }
            taskArray[i] = task;
            i++;
        }
        // All tasks, failed ones included, are saved in a single call before any task record is
        // written.
        taskHelper.save(taskArray);
        if (!taxLogList.isEmpty()) {
            // 记录申报流水信息
            TaxDirectTaskRecordHelper.saveTaxDirectTaskRecord(taxLogList);
        }
        return result;
    }

    /**
     * Works from the reply already stored in the task's queryresparams; the returned map always
     * carries "success" and "message".
     */
    @Override
    public Map<String, Object> queryResultCallback(String taskId, String acceptId) {
        logger.info("TaxUnitSynchOfficeTaskHandler queryResultCallback start,taskId = {},acceptId = {}", taskId, acceptId);
        Map<String, Object> result = new HashMap<>(16);
        // 根据taskId获取任务
        DynamicObject taxApiTask = getTaxCalApiTask(taskId);
        String queryresparams = taxApiTask.getString("queryresparams");
        Map<String, Object> responseMap = SerializationUtils.fromJsonString(queryresparams, Map.class);
        String code = responseMap != null ? (String) responseMap.get("code") : null;
        String message = responseMap != null ? (String) responseMap.get("msg") : null;
        // 更新任务状态
        TaxDirectConnectHandlerHelper.updateTaskStatus(taskId, code, message);
        // An empty stored reply counts as success, and no tax offices are saved.
        if (SWCStringUtils.isEmpty(queryresparams)) {
            result.put("success", true);
            result.put("message", "");
            return result;
        }
        JSONObject response = JSONObject.parseObject(queryresparams);
        // 解析返回参数，保存税局主管税务所数据
        buildTaxOfficesByResponse(response, result, taskId, acceptId);
        return result;
    }

    /**
     * Each early exit here reports success true with an empty message; only a failure during the
     * parsers' write step reports false.
     */
    private void buildTaxOfficesByResponse(JSONObject response,
                                           Map<String, Object> result,
                                           String taskId,
                                           String acceptId) {
        if (response == null || response.size() == 0) {
            result.put("success", true);
            result.put("message", "");
            return;
        }
        String code = response.getString("code");
        if (!SWCStringUtils.equals(code, SUCCESS_CODE)) {
            result.put("success", true);
            result.put("message", "");
            return;
        }
        JSONObject dataObj = response.getJSONObject("data");
        logger.info("buildTaxOfficesByResponse dataObj is:{}", dataObj != null ? dataObj.toJSONString() : null);
        if (dataObj == null || dataObj.size() == 0) {
            result.put("success", true);
            result.put("message", "");
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_taxoffices");
        // 返回数据中若包含了"qylb"则按照"企业列表"中的数据进行解析
        JSONArray qylbArray = dataObj.getJSONArray("qylb");
        // A non-empty "qylb" list takes priority; otherwise dataObj's own fields are read as one
        // record, so a reply holding both saves only the list.
        if ((qylbArray != null) && (qylbArray.size() != 0)) {
            buildTaxOfficesByQylb(helper, qylbArray, result, taskId, acceptId);
        } else {
            // "dataObj"对象中的数据（其实是除去"qylb"字段之外的数据）
            buildTaxOfficesByMainData(helper, dataObj, result, taskId, acceptId);
        }
    }

    /**
     * Builds one tax-office record per list element, then in one new transaction deletes old
     * offices whose registration numbers appear in the list, marks the task record completed, and
     * saves the new records.
     */
    private void buildTaxOfficesByQylb(SWCDataServiceHelper helper,
                                       JSONArray qylbArray,
                                       Map<String, Object> result,
                                       String taskId,
                                       String acceptId) {
        int size = qylbArray.size();
        DynamicObject[] taxOfficeArray = new DynamicObject[size];
        // 需要先根据注册号把原来的删除
        Set<String> registNumberSet = new HashSet<>(16);
        for (int i = 0; i < size; i++) {
            JSONObject qylbObj = qylbArray.getJSONObject(i);
            DynamicObject taxOfficeObj = helper.generateEmptyDynamicObject();
            taxOfficeObj.set("officesname", qylbObj.getString("zgswjmc"));
            taxOfficeObj.set("taxpayernum", qylbObj.getString("nsrsbh"));
            String registNumber = qylbObj.getString("djxh");
            taxOfficeObj.set("registnumber", registNumber);//该字段属于独有的，先收集再删除
            registNumberSet.add(registNumber);
            taxOfficeObj.set("phonenumber", qylbObj.getString("lxdh"));
            taxOfficeObj.set("address", qylbObj.getString("lxdz"));
            String registerDateStr = qylbObj.getString("djrq");
            // A non-empty "djrq" must match yyyy-MM-dd; a parse failure aborts the callback with a
            // KDBizException before any deletion, while an empty value leaves registdate unset.
            if (SWCStringUtils.isNotEmpty(registerDateStr)) {
                try {
                    taxOfficeObj.set("registdate", SWCDateTimeUtils.parseDate(registerDateStr, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    logger.error("buildTaxOfficesByQylb parse date error!");
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }
            taxOfficeArray[i] = taxOfficeObj;
        }
        // The record is loaded and changed in memory now and written only inside the transaction
        // below.
        DynamicObject taxTaskLog = getTaxDirectTaskRecord(taskId, acceptId, "2");
        // requiresNew gives these writes their own transaction, so the delete, the record update
        // and the save commit or roll back together.
        TXHandle tx = TX.requiresNew();
        try {
            //根据注册号先把原有的税局数据删除再进行保存
            if (registNumberSet != null && registNumberSet.size() > 0) {
                QFilter filter = new QFilter("registnumber", "in", registNumberSet);
                helper.deleteByFilter(filter.toArray());
            }
            // When no matching task record exists, the offices are still replaced.
            if (!SWCObjectUtils.isEmpty(taxTaskLog)) {
                SWCDataServiceHelper taskRecordHelper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
                taskRecordHelper.updateOne(taxTaskLog);
            }
            helper.save(taxOfficeArray);
            result.put("success", true);
            result.put("message", "");
        } catch (Exception e) {
            logger.error("buildTaxOfficesByMainData fail", e);
            result.put("success", false);
            result.put("message", e.getMessage());
            tx.markRollback();
        } finally {
            // close ends the transaction on every path; whether it commits depends on whether
            // markRollback ran.
            tx.close();
        }
    }

    /**
     * Same flow as the list parser, for a single record read from dataObj's own keys, replacing
     * old offices that match one registration number by equality.
     */
    private void buildTaxOfficesByMainData(SWCDataServiceHelper helper, JSONObject dataObj, Map<String, Object> result,String taskId,String acceptId) {
        DynamicObject taxOfficeObj = helper.generateEmptyDynamicObject();
        taxOfficeObj.set("officesname", dataObj.getString("zgswjg"));
        taxOfficeObj.set("taxpayernum", dataObj.getString("kjywrbm"));
        String registNumber = dataObj.getString("djxhid");
        taxOfficeObj.set("registnumber", registNumber);
        taxOfficeObj.set("companytype", dataObj.getString("hymc"));
        taxOfficeObj.set("phonenumber", dataObj.getString("lxdh"));
        taxOfficeObj.set("address", dataObj.getString("lxdz"));
        // An empty "bsyyqq" leaves registdate unset; a value not in yyyy-MM-dd throws before the
        // transaction starts.
        String registDateStr = dataObj.getString("bsyyqq");
        if (SWCStringUtils.isNotEmpty(registDateStr)) {
            try {
                taxOfficeObj.set("registdate", SWCDateTimeUtils.parseDate(registDateStr, "yyyy-MM-dd"));
            } catch (ParseException e) {
                logger.error("buildTaxOfficesByResponse parse date error!");
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        DynamicObject taxTaskLog = getTaxDirectTaskRecord(taskId, acceptId, "2");
        TXHandle tx = TX.requiresNew();
        try {
            //根据注册号先把原有的税局数据删除再进行保存
            if (SWCStringUtils.isNotEmpty(registNumber)) {
                QFilter filter = new QFilter("registnumber", "=", registNumber);
                helper.deleteByFilter(filter.toArray());
            }
            if (!SWCObjectUtils.isEmpty(taxTaskLog)) {
                SWCDataServiceHelper taskRecordHelper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
                taskRecordHelper.updateOne(taxTaskLog);
            }
            helper.saveOne(taxOfficeObj);
            result.put("success", true);
            result.put("message", "");
        } catch (Exception e) {
            logger.error("buildTaxOfficesByMainData fail", e);
            result.put("success", false);
            result.put("message", e.getMessage());
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    /**
     * Finds the task record matching this task id, acceptId as receive id, and the given task
     * type, then sets it completed with modify and end times of now; nothing is saved here, and
     * null comes back when no record matches. A non-numeric taskId makes Long.valueOf throw
     * NumberFormatException.
     */
    private DynamicObject getTaxDirectTaskRecord(String taskId,String acceptId,String taskType){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", "=", Long.valueOf(taskId));
        filter.and(new QFilter("reciveid", "=", acceptId));
        filter.and(new QFilter("tasktype", "=", taskType));
        // Loads only the id and the three fields set below.
        DynamicObject taxTaskLog = helper.loadOne("id,taskstatus,modifytime,endtime", new QFilter[]{filter});
        if (taxTaskLog != null) {
            taxTaskLog.set("taskstatus", TaxDirectTaskStatusEnum.COMPLETED.getCode());
            //完成时间
            taxTaskLog.set("modifytime", new Date());
            taxTaskLog.set("endtime", new Date());
        }
        return taxTaskLog;
    }

    /**
     * Loads one task by its numeric id with only the listed fields; queryResultCallback reads
     * queryresparams from it.
     */
    private DynamicObject getTaxCalApiTask(String taskId) {
        String fields = "id,bizdataparams,taxunit,yearmonth,queryresparams,secretkey,status,modifytime";
        return new SWCDataServiceHelper(ENTITY_TASK).loadOne(fields, new QFilter[]{new QFilter("id", "=",
                Long.valueOf(taskId))});
    }

    /**
     * Builds one unit's request JSON: taxpayer number, area id from the division lookup, the
     * current year-month as "sdyf", a fixed "ver", and the unit's "declarepwd".
     */
    private String buildCreateReqParams(DynamicObject taxUnitObj,
                                        Date currentDate,
                                        Map<Long, String> areaIdMap) {
        JSONObject reqParamObj = new JSONObject();
        reqParamObj.put("nsrsbh", taxUnitObj.getString("taxpayernum"));
        // A unit whose division id is 0 or missing from areaIdMap gets an empty string, not null.
        reqParamObj.put("areaid", areaIdMap.getOrDefault(Long.valueOf(taxUnitObj.getLong("admindivision.id")), ""));
        reqParamObj.put("sdyf", SWCDateTimeUtils.format(currentDate, "yyyyMM"));
        reqParamObj.put("ver", "V2.0.000");
        reqParamObj.put("sbmm", taxUnitObj.getString("declarepwd"));
        return reqParamObj.toJSONString();
    }
}
