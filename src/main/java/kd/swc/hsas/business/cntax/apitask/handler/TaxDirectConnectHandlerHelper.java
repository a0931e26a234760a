/*
 * Static helpers for tax direct-connect API tasks. They read a task's JSON bizdataparams into a
 * map, resolve the affected calc-person IDs from it, and route a failure down one of two paths.
 * The rollback path writes failed hsas_caldetail rows and a progress cache entry in its own
 * transaction. The non-rollback path hands an error map to the hscs handleTaxDirectCalError
 * service on a pool thread. Query helpers supply tax person records, area IDs, tax units, latest
 * accept IDs and calc persons, and updateTaskStatus closes a task. Apart from the logger no state
 * is shared, and each helper builds its own SWCDataServiceHelper.
 */
package kd.swc.hsas.business.cntax.apitask.handler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 直联接口任务处理辅助类
 *
 */
public class TaxDirectConnectHandlerHelper {

    private static final Log logger = LogFactory.getLog(TaxDirectConnectHandlerHelper.class);

    /**
     * 计算状态-个税计算失败
     */
    public static final String CALSTATUS_TAXCAL_FAIL = "16";

    /**
     * 私有构造函数，防止实例化
     */
    private TaxDirectConnectHandlerHelper() {
    }

    /**
     * 处理回库失败
     *
     * @param task     任务实体
     * @param errorMsg 错误信息
     */
    public static void handleRollBackFailure(DynamicObject task, String errorMsg) {
        // Everything this method needs comes from the task's bizdataparams JSON; when that map is
        // null no report rows are written.
        Map<String, Object> bizDataParams = parseBizDataParams(task);
        if (bizDataParams == null) {
            return;
        }
        // Only persons listed in canRollBackIdList are marked failed; a missing or empty list
        // means the method does nothing.
        List<Long> canRollBackIdList = (List<Long>) bizDataParams.get("canRollBackIdList");
        if (canRollBackIdList == null || canRollBackIdList.isEmpty()) {
            return;
        }
        // Every person gets the same errorMsg, so the report shows one reason for the whole batch.
        Map<Long, String> hasFailMap = new HashMap<>(canRollBackIdList.size());
        for (Long calPersonId : canRollBackIdList) {
            hasFailMap.put(calPersonId, errorMsg);
        }
        // parseLongParam accepts either a Number or a numeric string from the JSON, and a null
        // result is passed through unchanged.
        Long calTaskId = parseLongParam(bizDataParams, "calTaskId");
        Long calRecordId = parseLongParam(bizDataParams, "calRecordId");
        String cancelType = (String) bizDataParams.get("cancelType");
        // The work runs on a one-off pool thread, so the caller does not wait for it. Because the
        // success list is empty, handleRollBackResult only records the failures and never reaches
        // the cancelCal call.
        ThreadPools.executeOnce("TAX_DIRECT_ROLLBACK_FAIL",
                () -> handleRollBackResult(hasFailMap, new ArrayList<>(), calTaskId, calRecordId, cancelType));
    }

    /**
     * The two branches are independent. Failures are written to the report first, then the
     * successful IDs are sent to the hscs cancelCal service, and both can run in a single call.
     */
    public static void handleRollBackResult(Map<Long, String> hasFailMap, List<Long> successIdList, Long calTaskId,
                                            Long calRecordId, String cancelType) {
        // 更新算税报告和进度条
        if (hasFailMap != null && !hasFailMap.isEmpty()) {
            updateCalReportAndProgress(calRecordId, hasFailMap);
        }
        if (successIdList != null && !successIdList.isEmpty()) {
            // 调用hscs服务取消计算
            SWCMServiceUtils.invokeSWCService("hscs",
                    "IHSCSService", "cancelCal", new Object[]{calTaskId, calRecordId, successIdList, cancelType});
        }
    }

    /**
     * 更新算税报告和进度条
     *
     * @param calRecordId 算薪记录ID
     * @param errorMap    错误信息Map，key为算薪人员ID，value为错误信息
     */
    public static void updateCalReportAndProgress(Long calRecordId, Map<Long, String> errorMap) {
        // New hsas_caldetail instances are built rather than loaded, one per map entry, so a call
        // with two entries saves two fresh rows for the record.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            Long calPersonId = entry.getKey();
            String errorMsg = entry.getValue();
            // Messages are cut to their first 900 characters; for example, a 1200-character
            // message is stored as its first 900.
            if (errorMsg != null && errorMsg.length() > 900) {
                errorMsg = errorMsg.substring(0, 900);
            }
            DynamicObject detailObj = (DynamicObject) type.createInstance();
            detailObj.set("calpersonid", calPersonId);
            detailObj.set("failmsg", errorMsg);
            detailObj.set("record", calRecordId);
            // Status and failure type are fixed to FAIL and CANCELCAL_FAIL whatever the message
            // says.
            detailObj.set("calstatus", CalStatusEnum.FAIL.getCode());
            detailObj.set("failtype", FailureTypeEnum.CANCELCAL_FAIL.getCode());
            // Creator and modifier are both the current request user, and each timestamp comes
            // from its own new Date() call.
            detailObj.set("creator", RequestContext.get().getCurrUserId());
            detailObj.set("createtime", new Date());
            detailObj.set("modifier", RequestContext.get().getCurrUserId());
            detailObj.set("modifytime", new Date());
            calDetailList.add(detailObj);
        }
        // requiresNew lets the save commit or roll back on its own, apart from any transaction the
        // caller holds. Any exception only marks this transaction for rollback and is logged,
        // never rethrown, so callers cannot tell that the report write failed.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
            ISWCAppCache progressAppCache = SWCAppCache.get("SWC_CAL");
            // String.valueOf keeps MessageFormat from formatting the ID as a grouped number;
            // record 1001 gives the key tax_record_progress_1001 rather than one containing 1,001.
            String cacheKey = MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId));
            Map<String, Object> result = new HashMap<>(2);
            // Only failcount is written, set to the number of entries in this call's error map.
            result.put("failcount", errorMap.size());
            progressAppCache.put(cacheKey, result);
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("updateCalReportAndProgress error.", ex);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 处理计算失败列表（非回库场景）
     *
     * @param task     任务实体
     * @param errorMsg 错误信息
     */
    public static void handleCalTaskFailList(DynamicObject task, String errorMsg) {
        // This is the non-rollback counterpart of handleRollBackFailure. It builds the same
        // one-message-per-person map but passes it to handleFailList instead of writing report
        // rows here.
        Map<String, Object> bizDataParams = parseBizDataParams(task);
        if (bizDataParams == null) {
            return;
        }
        Long calTaskId = parseLongParam(bizDataParams, "calTaskId");
        Long calRecordId = parseLongParam(bizDataParams, "calRecordId");
        Long calBatchId = parseLongParam(bizDataParams, "calBatchId");
        // Task and record IDs are required, while calBatchId may be null and is still passed on to
        // handleFailList.
        if (calTaskId == null || calRecordId == null) {
            return;
        }
        // 获取失败的算薪人员ID列表
        List<Long> calPersonIdList = getCalPersonIdsFromBizData(bizDataParams, task);
        // A null list means neither canRollBackIdList nor a batch and tax unit pair was available.
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            return;
        }
        // Each person maps to the same errorMsg, and a duplicate ID in the list collapses to one
        // entry.
        Map<Long, String> errorMap = new HashMap<>(calPersonIdList.size());
        for (Long calPersonId : calPersonIdList) {
            errorMap.put(calPersonId, errorMsg);
        }
        // 处理失败列表
        handleFailList(errorMap, calTaskId, calRecordId, calBatchId);
    }

    /**
     * 从业务数据参数中获取算薪人员ID列表
     */
    private static List<Long> getCalPersonIdsFromBizData(Map<String, Object> bizDataParams, DynamicObject task) {
        // 优先从canRollBackIdList获取
        Object canRollBackObj = bizDataParams.get("canRollBackIdList");
        // Any List under canRollBackIdList wins, even an empty one. An empty list therefore never
        // falls back to the batch query, and the caller then returns early.
        if (canRollBackObj instanceof List) {
            return (List<Long>) canRollBackObj;
        }
        // 根据批次和报税单位查询
        Long calBatchId = parseLongParam(bizDataParams, "calBatchId");
        Long taxUnitId = task.getLong("taxunit_id");
        if (calBatchId != null && taxUnitId != null) {
            // Only the id field is selected because only IDs are collected below.
            List<DynamicObject> calPersonList = queryCalPersonListByBatchAndTaxUnit(calBatchId, taxUnitId, "id");
            List<Long> idList = new ArrayList<>(calPersonList.size());
            for (DynamicObject calPerson : calPersonList) {
                idList.add(calPerson.getLong("id"));
            }
            return idList;
        }
        return null;
    }

    /**
     * 解析参数为Long类型
     */
    private static Long parseLongParam(Map<String, Object> params, String key) {
        // A Number is narrowed with longValue, so 123 gives 123 and 12.7 gives 12. The string
        // "456" gives 456, while "null" or an empty string gives null, and a non-numeric string
        // makes Long.valueOf throw NumberFormatException.
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        // 如果已经是Number类型，直接转换
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // 如果是String类型，尝试解析
        String str = String.valueOf(value);
        if ("null".equals(str) || str.isEmpty()) {
            return null;
        }
        return Long.valueOf(str);
    }

    /**
     * 查询税务人员档案记录
     *
     * @param bizData    算薪人员列表
     * @param belongPeriod 所属期
     * @return 算薪人员ID对应的税务人员档案记录Map
     */
    public static Map<Long, DynamicObject> queryTaxPersonRecords(
            List<DynamicObject> bizData, String belongPeriod) {
        // The composite key is employeeId_taxUnitId, so employee 88 under tax unit 5 maps to key
        // 88_5 and then to that calc person's id.
        Set<Long> employeeIdSet = new HashSet<>(bizData.size());
        Set<Long> taxUnitIdSet = new HashSet<>(bizData.size());
        Map<String, Long> employeeTaxUnitToCalPersonMap = new HashMap<>(bizData.size());
        for (DynamicObject calPerson : bizData) {
            long employeeId = calPerson.getLong("employee.id");
            long taxUnitId = calPerson.getLong("taxunit.id");
            employeeIdSet.add(employeeId);
            taxUnitIdSet.add(taxUnitId);
            // When two calc persons share an employee and tax unit pair, the later one overwrites
            // the earlier.
            employeeTaxUnitToCalPersonMap.put(employeeId + "_" + taxUnitId, calPerson.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // The filter matches any employee against any tax unit in the two sets, so it can return
        // records for pairs that no input row holds; the key lookup below drops those.
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and("taxunit.id", "in", taxUnitIdSet);
        filter.and("belongperiod", "=", belongPeriod);
        DynamicObject[] records = helper.queryOriginalArray(
                "id,employee.id,employee.name,cardtype,cardno,taxunit.id", new QFilter[]{filter});
        Map<Long, DynamicObject> resultMap = new HashMap<>(records.length);
        for (DynamicObject record : records) {
            String key = record.getLong("employee.id") + "_" + record.getLong("taxunit.id");
            Long calPersonId = employeeTaxUnitToCalPersonMap.get(key);
            if (calPersonId != null) {
                // When several records share one key for the period, the last one returned wins.
                resultMap.put(calPersonId, record);
            }
        }
        return resultMap;
    }

    /**
     * 查询地区ID映射
     * 步骤：
     * 1. 查询bd_admindivision表，获取longnumber字段（逗号分隔，取第一个number）
     * 2. 再查询bd_admindivision表，获取name字段
     * 3. 根据name查询hsbs_taxbasicdatamap表的number字段（这是区域id）
     *
     * @param adminDivIdSet 行政区划ID集合
     * @return 行政区划ID对应的地区ID映射
     */
    public static Map<Long, String> queryAreaIdMap(Set<Long> adminDivIdSet) {
        // A null or empty input returns an empty map without querying.
        if (adminDivIdSet == null || adminDivIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // 第一步：查询bd_admindivision表，获取longnumber字段
        SWCDataServiceHelper adminDivHelper = new SWCDataServiceHelper("bd_admindivision");
        QFilter adminDivFilter = new QFilter("id", "in", adminDivIdSet);
        // The first query reads longnumber for each requested division.
        DynamicObject[] adminDivArr = adminDivHelper.queryOriginalArray("id,longnumber", new QFilter[]{adminDivFilter});
        if (adminDivArr == null || adminDivArr.length == 0) {
            return new HashMap<>(0);
        }
        // 从longnumber中提取第一个number（逗号分隔）
        Map<Long, String> adminDivToProvinceCodeMap = new HashMap<>(adminDivArr.length);
        Set<String> provinceCodeSet = new HashSet<>(adminDivArr.length);
        for (DynamicObject adminDiv : adminDivArr) {
            String longNumber = adminDiv.getString("longnumber");
            if (longNumber != null && !longNumber.isEmpty()) {
                // Only the segment before the first comma is kept, so a longnumber of X,Y,Z yields
                // X. Divisions with an empty longnumber are skipped and will be absent from the
                // result.
                String provinceCode = longNumber.split(",")[0];
                adminDivToProvinceCodeMap.put(adminDiv.getLong("id"), provinceCode);
                provinceCodeSet.add(provinceCode);
            }
        }
        if (provinceCodeSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // 第二步：再查询bd_admindivision表，根据provinceCode查询name字段
        QFilter provinceFilter = new QFilter("number", "in", provinceCodeSet);
        DynamicObject[] provinceArr = adminDivHelper.queryOriginalArray("number,name", new QFilter[]{provinceFilter});
        Map<String, String> provinceCodeToNameMap = new HashMap<>(provinceArr.length);
        for (DynamicObject province : provinceArr) {
            provinceCodeToNameMap.put(province.getString("number"), province.getString("name"));
        }
        // 第三步：根据name查询hsbs_taxbasicdatamap表的number字段（这是区域id）
        Set<String> provinceNameSet = new HashSet<>(provinceCodeToNameMap.values());
        if (provinceNameSet.isEmpty()) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper mapHelper = new SWCDataServiceHelper("hsbs_taxbasicdatamap");
        QFilter mapFilter = new QFilter("name", "in", provinceNameSet);
        // Only mapping rows of type bd_admindivision are read, and their number is the area ID
        // returned.
        mapFilter.and("type", "=", "bd_admindivision");
        DynamicObject[] dataMapArr = mapHelper.queryOriginalArray("number,name", new QFilter[]{mapFilter});
        Map<String, String> provinceNameToAreaIdMap = new HashMap<>(dataMapArr.length);
        for (DynamicObject dataMap : dataMapArr) {
            // When two mapping rows share a name, the last one read wins.
            provinceNameToAreaIdMap.put(dataMap.getString("name"), dataMap.getString("number"));
        }
        // 第四步：组装结果
        Map<Long, String> resultMap = new HashMap<>(adminDivIdSet.size());
        // Each ID must pass the chain division ID to code, code to name, and name to area ID. A
        // break at any link leaves that ID out instead of mapping it to null.
        for (Long adminDivId : adminDivIdSet) {
            String provinceCode = adminDivToProvinceCodeMap.get(adminDivId);
            if (provinceCode == null) {
                continue;
            }
            String provinceName = provinceCodeToNameMap.get(provinceCode);
            if (provinceName == null) {
                continue;
            }
            String areaId = provinceNameToAreaIdMap.get(provinceName);
            if (areaId != null) {
                resultMap.put(adminDivId, areaId);
            }
        }
        return resultMap;
    }

    /**
     * 查询税务单位信息
     *
     * @param taxUnitIdSet 税务单位ID集合
     * @return 税务单位ID对应的DynamicObject映射
     */
    public static Map<Long, DynamicObject> queryTaxUnits(Set<Long> taxUnitIdSet) {
        // The result is keyed by tax unit id; IDs with no matching row are simply absent.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_taxunit");
        QFilter filter = new QFilter("id", "in", taxUnitIdSet);
        DynamicObject[] taxUnits = helper.queryOriginalArray(
                "id,name,taxpayernum,admindivision.id,declarepwd,taxoffices.id,taxoffices.registnumber",
                new QFilter[]{filter});
        Map<Long, DynamicObject> map = new HashMap<>(taxUnits.length);
        for (DynamicObject taxUnit : taxUnits) {
            map.put(taxUnit.getLong("id"), taxUnit);
        }
        return map;
    }

    /**
     * 查询每个税务单位最新的个人申报接口任务记录中的acceptId
     *
     * @param taxUnitIds 税务单位ID集合
     * @return 税务单位ID对应的申报受理号Map，key为税务单位ID，value为申报受理号
     */
    public static Map<Long, String> queryLatestPersonReportAcceptIds(Set<Long> taxUnitIds) {
        // A null or empty set returns an empty map without querying.
        if (taxUnitIds == null || taxUnitIds.isEmpty()) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        QFilter filter = new QFilter("taxunit.id", "in", taxUnitIds);
        filter.and("tasktype.number", "=", TaxApiTaskTypeEnum.PERSON_REPORT.getCode());
        // Rows whose acceptid equals a single space are excluded by this filter.
        filter.and("acceptid", "!=", " "); // 过滤掉acceptid为空的数据
        DynamicObjectCollection tasks = helper.queryOriginalCollection(
                "taxunit.id,acceptid,createtime", new QFilter[]{filter}, "createtime desc");
        Map<Long, String> resultMap = new HashMap<>(taxUnitIds.size());
        for (DynamicObject task : tasks) {
            long taxUnitId = task.getLong("taxunit.id");
            // 每个税务单位只取最新的一条记录
            if (!resultMap.containsKey(taxUnitId)) {
                resultMap.put(taxUnitId, task.getString("acceptid"));
            }
        }
        return resultMap;
    }

    /**
     * 查询算薪任务
     *
     * @param calTaskId 算薪任务ID
     * @return 算薪任务DynamicObject
     */
    public static DynamicObject queryCalTask(Long calTaskId) {
        // Only the ID, tax start and end dates and task status are selected.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne(
                "id,taxstartdate,taxenddate,taskstatus",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
    }

    /**
     * 处理失败列表
     *
     * @param errorMap    错误信息Map
     * @param calTaskId   算薪任务ID
     * @param recordId    算薪记录ID
     * @param calBatchId  算薪批次ID
     */
    public static void handleFailList(Map<Long, String> errorMap, Long calTaskId, Long recordId,
            Long calBatchId) {
        // A null or empty map is a no-op, so no thread is started.
        if (errorMap == null || errorMap.isEmpty()) {
            return;
        }
        logger.info("handleFailList start, failCount={}, calTaskId={}, recordId={}, batchId={}",
                errorMap.size(), calTaskId, recordId, calBatchId);
        // The hscs call runs on a one-off pool thread with the tag taxCal. The end log below fires
        // right after scheduling, not when the service finishes.
        ThreadPools.executeOnce("TAX_DIRECT_HANDLE_FAIL",
                () -> SWCMServiceUtils.invokeSWCService("hscs",
                        "IHSCSService", "handleTaxDirectCalError",
                        new Object[]{calTaskId, recordId, calBatchId, errorMap, "taxCal"}));
        logger.info("handleFailList end, failCount={}", errorMap.size());
    }

    /**
     * 查询任务及其参数
     *
     * @param taskId 任务ID
     * @return 任务DynamicObject
     */
    public static DynamicObject queryTaskWithParams(String taskId) {
        // Long.parseLong throws NumberFormatException for a non-numeric taskId. Only the fields
        // that other helpers here read are selected: taxunit, yearmonth and the two param blobs.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        DynamicObject task = taskHelper.queryOriginalOne("id,taxunit.id,yearmonth,bizdataparams,queryresparams",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(taskId))});
        return task;
    }

    /**
     * 更新任务状态
     *
     * @param taskId 任务ID
     * @param statusCode 状态码
     * @param message 消息
     */
    public static void updateTaskStatus(String taskId, String statusCode, String message) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // The task is loaded with loadOne rather than queryOriginalOne because it is modified and
        // written back with updateOne below.
        DynamicObject task = taskHelper.loadOne("id,status,modifytime,statuscode,message",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(taskId))});
        if (task == null) {
            return;
        }
        // Status is always set to END, whatever statusCode says; success or failure is carried
        // only by statuscode and message.
        task.set("status", TaxCalApiTaskStatusEnum.END.getCode());
        task.set("modifytime", new Date());
        task.set("statuscode", statusCode);
        // Messages are cut to 255 characters, so a 300-character message keeps its first 255.
        if (message != null && message.length() > 255) {
            message = message.substring(0, 255);
        }
        task.set("message", message);
        // The update runs in its own new transaction. A failure is rolled back and logged but not
        // rethrown, so the task can stay unchanged without the caller knowing.
        TXHandle txHandle = TX.requiresNew();
        try {
            taskHelper.updateOne(task);
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("updateTaskStatus error, taskId={}", taskId, ex);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据批次ID和报税单位ID查询算薪人员列表
     *
     * @param calBatchId 算薪批次ID
     * @param taxUnitId  报税单位ID
     * @param fields     查询字段
     * @return 算薪人员列表
     */
    public static List<DynamicObject> queryCalPersonListByBatchAndTaxUnit(Long calBatchId, Long taxUnitId,
            String fields) {
        // This is a two-step lookup: batch detail rows give the calc-person IDs, then
        // hsas_calperson narrows them to the given tax unit.
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter detailFilter = new QFilter("batch.id", "=", calBatchId);
        DynamicObject[] details = detailHelper.queryOriginalArray("calpersonid",
                new QFilter[]{detailFilter});
        // A batch with no detail rows returns an empty list and skips the second query.
        if (details == null || details.length == 0) {
            return new ArrayList<>(0);
        }
        // 获取算薪人员ID列表
        Set<Long> calPersonIdSet = new HashSet<>(details.length);
        for (DynamicObject detail : details) {
            // The set removes persons that appear on several detail rows.
            calPersonIdSet.add(detail.getLong("calpersonid"));
        }
        // 查询算薪人员
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdSet);
        calPersonFilter.and("taxunit.id", "=", taxUnitId);
        DynamicObject[] calPersonArray = calPersonHelper.queryOriginalArray(fields, new QFilter[]{calPersonFilter});
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(calPersonArray);
    }

    /**
     * 根据算薪人员ID字符串查询算薪人员列表
     *
     * @param calPersonIdStr 算薪人员ID字符串（逗号分隔）
     * @param taxUnitId      报税单位ID
     * @param fields         查询字段
     * @return 算薪人员列表
     */
    public static List<DynamicObject> queryCalPersonListByIds(String calPersonIdStr, Long taxUnitId, String fields) {
        // A blank input returns an empty list. Otherwise the string is split on commas, each part
        // is trimmed and empty parts are dropped, so " 12, ,34" becomes [12, 34]; a non-numeric
        // part makes Long.valueOf throw NumberFormatException.
        if (SWCObjectUtils.isEmpty(calPersonIdStr)) {
            return new ArrayList<>(0);
        }
        // 解析算薪人员ID列表
        List<Long> calPersonIdList = Arrays.stream(calPersonIdStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
        // 查询算薪人员
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        // Only IDs under the given tax unit are returned, and listed IDs that belong to another
        // unit are silently dropped.
        calPersonFilter.and("taxunit.id", "=", taxUnitId);
        DynamicObject[] calPersonArr = calPersonHelper.queryOriginalArray(fields, new QFilter[]{calPersonFilter});
        return Arrays.asList(calPersonArr);
    }

    /**
     * 查询员工的税务人员档案记录
     *
     * @param employeeIdSet 员工ID集合
     * @param taxUnitId     报税单位ID
     * @param sdyf          所属月份
     * @param fields        查询字段
     * @return 税务人员档案记录数组
     */
    public static DynamicObject[] queryTaxPersonRecordsByEmployee(Set<Long> employeeIdSet, Long taxUnitId, String sdyf,
            String fields) {
        // Unlike queryTaxPersonRecords, this covers a single tax unit and uses load with the
        // caller's field list.
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter recordFilter = new QFilter("employee.id", "in", employeeIdSet);
        recordFilter.and("taxunit.id", "=", taxUnitId);
        recordFilter.and("belongperiod", "=", sdyf);
        return recordHelper.load(fields, new QFilter[]{recordFilter});
    }

    /**
     * 获取申报所属期
     *
     * @param task 任务实体
     * @return 所属期字符串（格式：yyyy-MM）
     */
    public static String getTaxPeriod(DynamicObject task) {
        // The task's yearmonth date is rendered as year and month only, so any day part is
        // dropped.
        return SWCDateTimeUtils.format(task.getDate("yearmonth"), "yyyy-MM");
    }

    /**
     * 解析业务数据参数
     *
     * @param task 任务实体
     * @return 业务数据参数Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseBizDataParams(DynamicObject task) {
        // The map holds whatever the JSON held, which is why numeric values read from it go
        // through parseLongParam instead of a direct cast.
        return (Map<String, Object>) SerializationUtils.fromJsonString(task.getString("bizdataparams"), Map.class);
    }

    /**
     * 构建处理结果
     *
     * @param success 是否成功
     * @param message 消息
     * @return 处理结果Map
     */
    public static Map<String, Object> buildResult(boolean success, String message) {
        // The capacity of 4 holds the two entries without resizing.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("message", message);
        return resultMap;
    }

}
