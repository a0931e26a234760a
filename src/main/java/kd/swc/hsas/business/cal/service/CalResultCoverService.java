/*
 * Reads payroll task, calculation rule version and salary item data through SWCDataServiceHelper
 * queries, and packs it into string maps used when calculation results are overwritten. The main
 * path starts from a task id and goes to its rule version entries, then to the salary item master
 * data, merging both into one map per item. getAndFilterResultCoverItemByCalTplId narrows that map
 * using a result template, and assembleCoverSalaryItemMap builds a similar map keyed by item id
 * for a given rule version. Other methods load the selected person rows, build the calculation
 * parameter map, read task header fields and work out sort columns from the task's list view. The
 * class keeps no state besides its logger, so its methods can be called in any order.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 覆盖计算结果服务: 主要负责封装参数，任务id，薪资项目参数等信息
 */
public class CalResultCoverService {

    /**
     * Only getTaskRuleSalaryItemInfo writes to this logger, to record what the extension point
     * returns and any failure it throws.
     */
    private static final Log logger = LogFactory.getLog(CalResultCoverService.class);

    /**
     * 获取待覆盖计算结果的人员信息
     * 
     * @param selectedRowIdList,前端传入的参数
     * @return 待覆盖计算结果的人员信息
     */
    public DynamicObject[] getCalPersonData(List<Long> selectedRowIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields =
            "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber," + "salaryfile.id,caltask.country.id";
        // An "in" filter on the selected row ids, so the rows come back in query order and not in
        // the order of the list.
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        return calPersonHelper.query(fields, new QFilter[] {idCondition});
    }

    /**
     * 通过计薪任务id获取其计薪方案中的薪资项目信息
     * 
     * @param taskId,计薪任务id
     * @return 薪资项目信息
     */
    public Map<String, Map<String, String>> getTaskRuleSalaryItemInfo(long taskId) {

        // 扩展点返回的excludeItemIdList里面的项目需过滤掉
        List<Long> excludeItemIdList = new ArrayList<>(0);

        // 前者薪资项目名称（允许重名时为编码+分隔符+名称），后者薪资项目信息map
        Map<String, Map<String, String>> salaryItemMap = new LinkedHashMap<>(16);

        // 通过计薪任务id获取计薪方案版本id
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // The task refers to a rule version here; if that reference is missing or its id is not
        // positive, an empty map is returned instead of failing.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        if (calRuleHisObj == null || calRuleHisObj.getLong("id") <= 0) {
            return salaryItemMap;

        }
        // 查询计薪方案版本数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleHisObj.getLong("id"));

        // 计薪方案为空，或计薪方案没有薪资项目
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }

        try {
            // The extension point may return item ids that must be dropped. If it throws, the
            // error is logged and the empty list stays in place, so no item is excluded and the
            // method carries on.
            excludeItemIdList = CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(taskId);
            logger.info("excludeItemIdList:{}", excludeItemIdList);
        } catch (Exception exception) {
            logger.error("invokeResultCoverSalaryItemExtPoint error", exception);
        }

        // This parameter decides the map key format for both loops below, so the two loops build
        // their keys the same way.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        // The separator is read only when duplicate names are allowed; otherwise it stays null,
        // but it is never used because a key is only joined when allowDuplicateName is true.
        String separator = allowDuplicateName ? SWCSalaryParameterServiceHelper.getDuplicateNameSeparator() : null;

        // 遍历计薪方案版本薪资项目信息，获得薪资项目id；如存在相同名称的薪资项目，取最后面的这个薪资项目的计算结果
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        List<Long> itemIdList = new ArrayList<>(10);
        // The LinkedHashMap keeps entries in rule order. If two entries produce the same key,
        // getOrDefault returns the existing map and its values are overwritten, so the last entry
        // wins, but both ids still go into itemIdList.
        for (DynamicObject item : calRuleItemEntry) {
            String itemName = item.getString("salaryitem.name");
            if (SWCStringUtils.isEmpty(itemName)) {
                continue;
            }
            long itemId = item.getLong("salaryitem.id");

            if (!SWCListUtils.isEmpty(excludeItemIdList) && excludeItemIdList.contains(itemId)) {
                continue;
            }

            String itemNumber = item.getString("salaryitem.number");
            String mapKey = itemName;
            if (allowDuplicateName && SWCStringUtils.isNotEmpty(itemNumber)) {
                // For example, number "A01", name "Base" and separator "#" give the key
                // "A01#Base". When the number is empty, the name alone is the key even if
                // duplicates are allowed.
                mapKey = itemNumber + separator + itemName;
            }

            Map<String, String> itemMap = salaryItemMap.getOrDefault(mapKey, new HashMap<>(16));
            itemMap.put("itemname", itemName);
            itemMap.put("itemid", String.valueOf(itemId));
            itemMap.put("itemnumber", itemNumber);
            itemMap.put("allowresultcover", item.getString("allowresultcover"));

            salaryItemMap.put(mapKey, itemMap);
            itemIdList.add(itemId);
        }

        // 根据查询的薪资项目id获取薪资项目信息
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields =
            "id,name,number,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround,outputcurrency.amtprecision,uniquecode";
        // Master data is fetched only for the item ids that passed the name and exclusion checks
        // above.
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection dynamicObjects = salaryItemHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            // If nothing is found, the map is returned with only the rule-level fields: itemname,
            // itemid, itemnumber and allowresultcover.
            return salaryItemMap;
        }

        for (DynamicObject obj : dynamicObjects) {
            String objName = obj.getString("name");
            String objNumber = obj.getString("number");
            // The key is rebuilt from the master record's own name and number using the same rule
            // as the first loop. If these differ from the values seen through the rule entry, the
            // lookup misses and that item keeps only its rule-level fields.
            String lookupKey = objName;
            if (allowDuplicateName && SWCStringUtils.isNotEmpty(objNumber)) {
                lookupKey = objNumber + separator + objName;
            }

            Map<String, String> itemMap = salaryItemMap.get(lookupKey);
            if (itemMap == null || !String.valueOf(obj.getLong("id")).equals(itemMap.get("itemid"))) {
                continue;
            }

            // The output precision comes from the item's output currency and is stored as a
            // string, like every other value in the map.
            int outScale = obj.getInt("outputcurrency.amtprecision");
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("outscale", outScale + "");
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround"));
            // uniquecode is what getAndFilterResultCoverItemByCalTplId uses to match template rows
            // against these items.
            itemMap.put("uniquecode", obj.getString("uniquecode"));
        }

        return salaryItemMap;
    }

    /**
     * Returns the rule's salary items that appear as "SL" rows in the result template, using the
     * same keys as getTaskRuleSalaryItemInfo but in template row order. A null or zero template
     * id, a missing template or an empty result list gives back the full unfiltered map.
     */
    public Map<String, Map<String, String>> getAndFilterResultCoverItemByCalTplId(Long calTplId, long taskId) {
        // item名称为key，薪资项目信息为value
        Map<String, Map<String, String>> salaryItemMap = getTaskRuleSalaryItemInfo(taskId);
        if (salaryItemMap.isEmpty()) {
            return salaryItemMap;
        }
        if (calTplId == null || calTplId == 0) {
            return salaryItemMap;
        }

        // 查询计算结果模板
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("id", "=", calTplId);
        String fields = "resultlist.itemunicodeid,resultlist.itemcategory";
        DynamicObject[] calTplItemArray = helper.load(fields, new QFilter[] {filter});
        if (calTplItemArray == null || calTplItemArray.length == 0) {
            return salaryItemMap;
        }
        DynamicObject calTplData = calTplItemArray[0];
        DynamicObjectCollection calTplItemList = calTplData.getDynamicObjectCollection("resultlist");
        if (calTplItemList == null || calTplItemList.size() == 0) {
            return salaryItemMap;
        }
        // 将薪资项信息以唯一编码为key放入map
        Map<String, Map<String, String>> exportSlItemMap = new LinkedHashMap<>(16);
        // Indexes the item maps by uniquecode; if two items share a code, the merge function keeps
        // the first one.
        Map<String, Map<String, String>> tempItemMap = salaryItemMap.values().stream().collect(
            Collectors.toMap(obj -> obj.get("uniquecode"), obj -> obj, (k1, k2) -> k1));

        // Maps each uniquecode back to its original key. Here put overwrites, so if two items
        // share a code, the later key is the one kept.
        Map<String, String> uniqueCodeToKeyMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : salaryItemMap.entrySet()) {
            uniqueCodeToKeyMap.put(mapEntry.getValue().get("uniquecode"), mapEntry.getKey());
        }

        Map<String, String> tempMap = null;
        for (DynamicObject obj : calTplItemList) {
            // Template rows of any category other than "SL" are skipped.
            if (!"SL".equals(obj.getString("itemcategory"))) {
                continue;
            }
            tempMap = tempItemMap.get(obj.getString("itemunicodeid"));
            if (tempMap == null) {
                continue;
            }
            String mapKey = uniqueCodeToKeyMap.get(obj.getString("itemunicodeid"));
            // Output order follows the template rows. A template row that repeats a code writes to
            // the same key again.
            exportSlItemMap.put(mapKey, tempMap);
        }
        return exportSlItemMap;
    }


    /**
     * 组装计算任务参数
     * 
     * @param calType，计算类型
     * @return 计算任务参数
     */
    public Map<String, Object> assembleCalParamMap(String calType, List<Long> personIdList, Long calPayRollTaskId) {
        // 最后返回值参数
        Map<String, Object> calParamMap = new HashMap<>(16);
        // 计薪任务参数
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTaskId);
        // The rule version id is read from the task and is used both to filter the query and for
        // the calRuleHisId parameter.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // 查询所有薪资项目
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] {qFilter});
        qFilter.and("calruleitementry.salaryitem.calblock", "=", "0");
        // 以系统级日期类型的格式输出日期
        String calTaskStartDate = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask", "STARTDATE", task.getDate("STARTDATE"));
        String calTaskEndDate = HRInteDateTimeUtil.formatDate("hsas_calpayrolltask", "ENDDATE", task.getDate("ENDDATE"));
        // 是否按日折算
        Boolean isHandleProration = task.getBoolean("ishandleproration");

        // 计算任务参数封装
        calParamMap.put("calTaskId", calPayRollTaskId);
        // Every passed person counts as both total and to-calculate, and unCalCount is fixed at 0;
        // for example, 25 ids give 25, 0 and 25.
        calParamMap.put("totalCount", personIdList.size());
        calParamMap.put("unCalCount", 0);
        calParamMap.put("calCount", personIdList.size());
        // The count is the number of rows returned by the query that selects calruleitementry.id
        // for this rule version.
        calParamMap.put("salaryItemCount", calRuleData.size());
        calParamMap.put("calRuleHisId", calRuleHisObj.getLong("id"));
        calParamMap.put("startdate", calTaskStartDate);
        calParamMap.put("enddate", calTaskEndDate);
        calParamMap.put("calType", calType);
        calParamMap.put("ishandleproration", isHandleProration);
        // The tax item scheme version id is stored as a string.
        calParamMap.put("taxitemschemev", String.valueOf(task.getLong("taxitemschemev.id")));

        return calParamMap;
    }

    /**
     * 获取计算任务信息
     * 
     * @param calTaskId，计算任务id
     * @return 计算任务信息
     */
    public DynamicObject getCalTaskInfo(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,name,period.name";
        // Loads only the task's id, number, name and period name, by primary key.
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * 通过计薪方案id获取薪资项目信息
     * @param calRuleVid,计薪方案id
     * @return 薪资项目信息
     */
    public Map<Long, Map<String, String>> assembleCoverSalaryItemMap(Long calRuleVid) {
        // 前者薪资项目id，后者薪资项目信息map
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(16);
        // 查询计薪方案版本数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        // 计薪方案为空，或计薪方案没有薪资项目
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }
        // 遍历计薪方案版本薪资项目信息，获得薪资项目id
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            // Only entries whose allowresultcover equals "1" are kept, and entries without a
            // salary item id are skipped.
            if (!SWCStringUtils.equals("1", item.getString("allowresultcover"))) {
                continue;
            }
            long itemId = item.getLong("salaryitem.id");
            if (itemId == 0L) {
                continue;
            }
            Map<String, String> itemMap = salaryItemMap.getOrDefault(itemId, new HashMap<>(16));
            itemMap.put("itemname", item.getString("salaryitem.name"));
            itemMap.put("itemid", String.valueOf(itemId));
            salaryItemMap.put(itemId, itemMap);
        }

        // 根据查询的薪资项目id获取薪资项目信息
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        // Master data is queried for the kept item ids only. Here the rounding value is read as
        // dataround.id, while getTaskRuleSalaryItemInfo reads dataround.
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects =
            salaryItemHelper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return salaryItemMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
        return salaryItemMap;
    }

    /**
     * 获取计算任务信息面板中的排序列信息
     * @param calTaskId
     * @return 排序字段信息：key->字段优先级， value->字段信息和排序方式（升序：asc，降序：desc）
     */
    public Map<String, String> getPersonSortColumnInfo(Long calTaskId) {
        // Keys are sort priorities as strings and values take the form "field|asc" or
        // "field|desc"; the map has no order of its own, so callers order by the key.
        Map<String, String> sortMap = new HashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calTaskId);
        String fields =
            "id," + "callistviewv.columnentryentity.field," + "callistviewv.columnentryentity.sort,"
                + "callistviewv.columnentryentity.sortpriority";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return sortMap;
        }
        // Columns with a priority of 0 or below do not take part in sorting.
        List<DynamicObject> objectList = dynamicObjects.stream().filter(
            obj -> obj.getInt("callistviewv.columnentryentity.sortpriority") > 0).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(objectList)) {
            return sortMap;
        }
        for (DynamicObject dyObj : objectList) {
            String field = dyObj.getString("callistviewv.columnentryentity.field");
            int sort = dyObj.getInt("callistviewv.columnentryentity.sort");
            String sortPriority = dyObj.getString("callistviewv.columnentryentity.sortpriority");
            // A sort value of 1 means ascending and 2 means descending; any other value adds
            // nothing. For example, priority 2, field "empnumber" and sort 1 give "2" mapped to
            // "empnumber|asc", and a later row with the same priority overwrites it.
            if (sort == 1) {
                sortMap.put(sortPriority, field + "|asc");
            } else if (sort == 2) {
                sortMap.put(sortPriority, field + "|desc");
            }
        }
        return sortMap;
    }
}
