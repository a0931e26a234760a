/*
 * Supports covering calculated payroll results by hand for one calculation task. Stored cover
 * values are read per calculation person and salary item, and unsaved edits from a per-task app
 * cache are laid over them. Calculation persons are queried under the caller's data-permission
 * rules, and person or proration rows are paged. Cover values pass from the query in
 * assembleCoverResultMap through getItemCoverValue into a person-to-item map, and
 * assembleItemDataMap then writes the cached changeData over it. The sum, memo, proration and
 * pending-delete edits share one cache region per task, keyed by task id and personPageId, so
 * readers and writers must build those keys the same way.
 */
package kd.swc.hsas.business.cal.helper;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless static utilities; the logger is the only field.
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * Builds the person-to-item value map for the grid. Every id in personIdList starts with an
     * empty map. Entries from coverResultMap then replace those whole inner maps rather than
     * merging. Each person in changeData, whose keys are person ids as strings, finally has its
     * edited items written over. The inner maps from coverResultMap are put in by reference, so
     * the writes below also change the caller's maps.
     */
    public static Map<Long, Map<Long, Object>> assembleItemDataMap(List<Long> personIdList, Map<String, Map<String, Object>> changeData,
                                                                   Map<Long, Map<Long, Object>> coverResultMap) {
        Map<Long, Map<Long, Object>> dataMap = new LinkedHashMap<>(16);
        for (Long personId : personIdList) {
            dataMap.put(personId, new HashMap<>(16));
        }
        dataMap.putAll(coverResultMap);
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            Long personId = Long.valueOf(entry.getKey());
            Map<String, Object> value = entry.getValue();
            // A person found only in changeData gets a fresh map and is added at the end of the
            // LinkedHashMap order.
            Map<Long, Object> coverValueMap = dataMap.getOrDefault(personId, new HashMap<>(16));
            for (Map.Entry<String, Object> valueEntry : value.entrySet()) {
                String itemKey = valueEntry.getKey();
                // the item id follows a 4-character prefix in the key
                coverValueMap.put(Long.valueOf(itemKey.substring(4)), valueEntry.getValue());
            }
            // Needed only for a fresh map from getOrDefault; for an existing map it puts the same
            // reference back.
            dataMap.put(personId, coverValueMap);
        }
        return dataMap;
    }

    /**
     * Returns a map holding every id in personIds, each with a null entry for every id in itemIds,
     * then fills in stored values from hsas_calresultcoverdata. Persons in waitDeletePersonIdList
     * are not queried, so they keep only nulls. Example: personIds [1,2], itemIds [10], waitDelete
     * ["2"] gives {1:{10:stored value or null}, 2:{10:null}}.
     */
    public static Map<Long, Map<Long, Object>> assembleCoverResultMap(List<String> waitDeletePersonIdList, List<Long> personIds, List<Long> itemIds) {
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        for (Long personId : personIds) {
            coverResultMap.put(personId, new HashMap<>(16));
        }
        // Must run before the query fills values, because initEmptyItemValue overwrites every
        // listed item with null; items with no stored row still appear as keys.
        CalResultCoverHelper.initEmptyItemValue(coverResultMap, itemIds);

        // Works on a copy, so removeAll never alters the caller's personIds.
        List<Long> tempPersonIdList = new ArrayList<>(10);
        tempPersonIdList.addAll(personIds);
        if (CollectionUtils.isNotEmpty(waitDeletePersonIdList)) {
            // Ids arrive as strings from the cache; a non-numeric string makes Long.valueOf throw
            // NumberFormatException.
            List<Long> waitDeleteIdList = waitDeletePersonIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            tempPersonIdList.removeAll(waitDeleteIdList);
        }
        // If every person is pending deletion, no query is made and the null-filled map is
        // returned.
        if (SWCListUtils.isEmpty(tempPersonIdList)) {
            return coverResultMap;
        }
        logger.info("assembleCoverResultMap size:{}", tempPersonIdList.size());
        long st = System.currentTimeMillis();
        List<DynamicObject> personObjList = new ArrayList<>(tempPersonIdList.size());
        // Queries in batches of 3500 person ids to limit the size of each IN filter; for example,
        // 8000 ids become queries of 3500, 3500 and 1000.
        List<List<Long>> personList = SWCListUtils.split(tempPersonIdList, 3500);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        for (List<Long> idList : personList) {
            QFilter filter = new QFilter("calperson", "in", new HashSet<>(idList));
            filter.and("salaryitem.id", "in", itemIds);
            String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
            DynamicObjectCollection coverDataList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(coverDataList)) {
                personObjList.addAll(coverDataList);
            }
        }
        logger.info("query assembleCoverResultMap finish,cost:{} ms", System.currentTimeMillis() - st);
        for (DynamicObject obj : personObjList) {
            // The filter limits calperson to ids taken from personIds, which all have a map, so
            // itemMap is found for every row.
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("calperson"));
            Object value = getItemCoverValue(obj);
            // If two rows share a person and item, the later row overwrites the earlier one.
            itemMap.put(obj.getLong("salaryitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * Loads the calculation persons of one task that pass the permission rule for appId, narrowed
     * to fileNumberList when it is non-empty, and keys them by file number. It also fills two
     * caller-supplied lists: personIdList gets every loaded person id and resultIdList every
     * positive calresultid. Inner values are all strings, including the id and salary file id.
     */
    public static Map<String, Map<String, String>> getTaskPersonMap(long taskId, List<Long> personIdList, List<String> fileNumberList, List<Long> resultIdList, String appId) {
        Map<String, Map<String, String>> taskPersonMap = new HashMap<>(16);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "4730fc9f000003ae");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // With no rule list, the condition 1 != 1 is added so the load returns no persons instead
        // of every person in the task.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        if (!SWCListUtils.isEmpty(fileNumberList)) {
            filterList.add(new QFilter("filenumber", "in", fileNumberList));
        }
        logger.info("importCoverData_getTaskPersonMap_filter:{}", filterList.toString());
        String fields = "id,salaryfile.id,filenumber,name,empnumber,calstatus,taxstatus,calresultid";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_calperson", fields,
                filterList.toArray(new QFilter[filterList.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return taskPersonMap;
        }
        for (DynamicObject object : dynamicObjects) {
            String filenumber = object.getString("filenumber");
            // Persons sharing a file number share one map, so the later row's values win, while
            // both ids are still added to personIdList.
            Map<String, String> personMap = taskPersonMap.getOrDefault(filenumber, new HashMap<>(16));

            long personId = object.getLong("id");
            long resultId = object.getLong("calresultid");

            personMap.put("id", String.valueOf(personId));
            personMap.put("filenumber", filenumber);
            personMap.put("name", object.getString("name"));
            personMap.put("empnumber", object.getString("empnumber"));
            personMap.put("calstatus", object.getString("calstatus"));
            personMap.put("taxstatus", object.getString("taxstatus"));
            personMap.put("salaryfileid", object.getString("salaryfile.id"));

            taskPersonMap.put(filenumber, personMap);
            personIdList.add(personId);
            // Result ids of zero or below are not collected.
            if (resultId > 0) {
                resultIdList.add(resultId);
            }
        }
        return taskPersonMap;
    }

    /**
     * Same permission-filtered load as getTaskPersonMap, but selected by person id, keyed by
     * person id and reading fewer fields; resultIdList again collects every positive calresultid.
     * An empty load returns an empty map and leaves resultIdList unchanged.
     */
    public static Map<Long, Map<String, String>> getPersonInfo(List<Long> personIdList, List<Long> resultIdList, String appId) {
        Map<Long, Map<String, String>> personInfoMap = new HashMap<>(16);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "4730fc9f000003ae");
        QFilter filter = new QFilter("id", "in", personIdList);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        logger.info("importCoverData_getTaskPersonMap_filter:{}", filterList.toString());
        String fields = "id,calstatus,taxstatus,calresultid,salaryfile.id";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_calperson", fields,
                filterList.toArray(new QFilter[filterList.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return personInfoMap;
        }
        for (DynamicObject object : dynamicObjects) {
            Long personId = object.getLong("id");
            Map<String, String> personMap = personInfoMap.computeIfAbsent(personId, single -> new HashMap<>(16));

            long resultId = object.getLong("calresultid");

            personMap.put("id", String.valueOf(personId));
            personMap.put("calstatus", object.getString("calstatus"));
            personMap.put("taxstatus", object.getString("taxstatus"));
            personMap.put("salaryfileid", object.getString("salaryfile.id"));

            if (resultId > 0) {
                resultIdList.add(resultId);
            }
        }
        return personInfoMap;
    }

    /**
     * Rolls back calculation results for the given persons of a task while holding the task's
     * result-cover lock, and returns the value from calRollBack. An empty list returns 0 without
     * taking the lock.
     */
    public static long doCalBack(Long calTaskId, List<Long> personIdList) {
        if (personIdList.size() == 0) {
            return 0;
        }
        // Locking happens before the try, so if tryLock throws, release is not called.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        try {
            CalRollBackService calRollBackService = new CalRollBackService(calTaskId, personIdList);
            return calRollBackService.calRollBack("resultcover", null);
        } catch(Exception ex){
            logger.error("CalRollBackService.calRollBack is fail,calTaskId = {}", calTaskId);
            logger.error(ex);
            throw ex;
        } finally {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        }
    }

    /**
     * Chooses the stored value column from the salary item's data type id: 1010 reads numvalue,
     * 1020 calamountvalue, 1030 textvalue and 1050 datevalue. Any other type id gives null, the
     * same as an empty cell. Example: a row with type 1030 and textvalue "A" yields "A".
     */
    public static Object getItemCoverValue(DynamicObject obj) {
        long dataType = obj.getLong("salaryitem.datatype.id");
        Object value;
        if (1010L == dataType) {
            value = obj.getBigDecimal("numvalue");
        } else if (1020L == dataType) {
            value = obj.getBigDecimal("calamountvalue");
        } else if (1030L == dataType) {
            value = obj.getString("textvalue");
        } else if (1050L == dataType) {
            value = obj.getDate("datevalue");
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Puts null for each item id into every inner map present at call time, overwriting any value
     * already there. Persons added to the map afterwards are not filled. An empty itemIds leaves
     * the maps unchanged.
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, List<Long> itemIds) {
        for (Map.Entry<Long, Map<Long, Object>> entry : itemResultMap.entrySet()) {
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }

    /**
     * Builds the query filters for listing calculation persons among personIdList under the
     * permission rule for appId. A non-empty searchText adds one condition that matches it as a
     * substring of the file number, name or employee number, with a wildcard on both sides.
     */
    public static List<QFilter> getCalPersonFilters(List<Long> personIdList, Long taskId, String searchText, String appId) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter personFilter = new QFilter("id", "in", personIdList);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
                "hsas_calperson", "47150e89000000ac");
        if(authorizedDataRuleQFilter != null){
            filterList.addAll(authorizedDataRuleQFilter);
        }else {
            // Without a permission rule list, 1 != 1 is added so the list matches no persons.
            filterList.add(new QFilter("1", "!=", 1));
        }
        if (SWCStringUtils.isNotEmpty(searchText)) {
            QFilter filterLike = new QFilter("filenumber", "like", "%" + searchText + "%");
            filterLike.or("name", "like", "%" + searchText + "%");
            filterLike.or("empnumber", "like", "%" + searchText + "%");
            filterList.add(filterLike);
        }
        filterList.add(personFilter);
        return filterList;
    }

    /**
     * Flattens the cached change data of all outer entries into one map keyed by person id string.
     * When a person appears under several outer keys, the first one met in HashMap iteration order
     * is kept whole and the rest are skipped, so item values are not merged.
     */
    public static Map<String, Map<String, Object>> getSumChangeData(String personPageId, long taskId) {
        Map<String, Map<String, Map<String, Object>>> sumChangeData = CalResultCoverHelper.getSumChangeDataAllPage(personPageId, taskId);
        Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : sumChangeData.entrySet()) {
            for (Map.Entry<String, Map<String, Object>> valueEntry : entry.getValue().entrySet()) {
                String personIdStr = valueEntry.getKey();
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }
        return dataMap;
    }

    /**
     * Same first-seen-wins flattening as getSumChangeData, but each person maps to a single memo
     * string.
     */
    public static Map<String, String> getMemoChangeData(String personPageId, long taskId) {
        Map<String, Map<String, String>> memoChangeData = CalResultCoverHelper.getMemoChangeDataAllPage(personPageId, taskId);
        Map<String, String> dataMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : memoChangeData.entrySet()) {
            for (Map.Entry<String, String> valueEntry : entry.getValue().entrySet()) {
                String personIdStr = valueEntry.getKey();
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }
        return dataMap;
    }

    /**
     * Reads the sum change data for this task and page. It is stored as a Base64-serialized
     * string, not as a map. A missing cache region or an empty string yields an empty map.
     */
    public static Map<String, Map<String, Map<String, Object>>> getSumChangeDataAllPage(String personPageId, long taskId) {

        // %s and %d both print the long task id as decimal digits, so task 42 and page "p1" give
        // region calResultCover_42 and key changeData_42_p1.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        String changeDataStr = appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(changeDataStr)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Map<String, Object>>> changeData = (Map<String, Map<String, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(changeDataStr);
        return changeData;
    }

    /**
     * Memo edits are stored as a Map object under memoChangeData_<taskId>_<personPageId>; a
     * missing region or key yields an empty map.
     */
    public static Map<String, Map<String, String>> getMemoChangeDataAllPage(String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, String>> changeData = appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    /**
     * Proration edits follow the memo pattern under prorationChangeData_<taskId>_<personPageId>,
     * stored directly as a Map.
     */
    public static Map<String, Map<String, Object>> getProrationChangeDataAllPage(String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        Map<String, Map<String, Object>> changeData = appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    /**
     * Merges all inner maps with putAll, so for a duplicate key the last outer entry iterated
     * wins. getSumChangeData instead keeps the first one it meets.
     */
    public static Map<String, Object> getProrationChangeData(String personPageId, long taskId) {
        Map<String, Map<String, Object>> changeDataAllPage = getProrationChangeDataAllPage(personPageId, taskId);
        Map<String, Object> changeData = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : changeDataAllPage.entrySet()) {
            changeData.putAll(entry.getValue());
        }
        return changeData;
    }

    /**
     * Returns the person ids marked for deletion on this task and page, as strings; a missing
     * entry becomes a new empty list. assembleCoverResultMap consumes these ids.
     */
    public static List<String> getWaitDeleteData(String personPageId, long taskId) {

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        List<String> personIdList = appCache.get(cacheKey, List.class);
        return personIdList == null ? new ArrayList<>(0) : personIdList;
    }

    /**
     * Replaces the whole pending-delete list under the same key that getWaitDeleteData reads.
     */
    public static void updateWaitDeleteData(List<String> personIdList, String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personIdList);
    }

    /**
     * Turns the map's string keys into Longs in key iteration order and numbers each chunk from
     * SWCListUtils.split starting at 1, so pageIndex is 1-based. An index with no chunk, such as 0
     * or one past the last page, returns null.
     */
    public static List<Long> getCurPagePersonIdList(Map<String, Map<String, String>> personSimpleDataMap, int pageSize, int pageIndex) {
        List<Long> personIdList = personSimpleDataMap.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toList());
        List<List<Long>> split = SWCListUtils.split(personIdList, pageSize);
        Map<Integer, List<Long>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }
        return personIdMap.get(pageIndex);
    }

    /**
     * Pages proration rows with the same 1-based numbering as getCurPagePersonIdList; an index
     * with no chunk returns null.
     */
    public static List<Map<String, String>> getCurPageProrationCoverDataList(List<Map<String, String>> prorationCoverDataList, int pageSize, int pageIndex) {
        List<List<Map<String, String>>> split = SWCListUtils.split(prorationCoverDataList, pageSize);
        Map<Integer, List<Map<String, String>>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }
        return personIdMap.get(pageIndex);
    }

    /**
     * Adds one page of proration cover rows to the caller's list and returns the page index
     * actually used. On the calReportPage page type, person ids are limited to the list cached
     * under viewpersonidlist_<taskId>_<personPageId>. The row count is cached with the flag "1",
     * while the item view uses "2". No matching person caches 0 and returns 1.
     */
    private static int getProrationResultCoverViewPersonDataMap(List<Map<String, String>> curPageProrationCoverDataList, Long taskId, String personPageId, int pageRows, Integer pageIndex, String searchText, String pageType, String appId) {
        List<Long> calPersonIdList = null;
        if ("calReportPage".equals(pageType)) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, personPageId);
            calPersonIdList = (List<Long>) appCache.get(personIdCacheKey, List.class);
        }
        List<Long> personIds = CalResultCoverHelper.getCoverDataPersonIdList(taskId, "2DXPU453B4ZK", calPersonIdList, searchText, "1", appId);
        if (SWCListUtils.isEmpty(personIds)) {
            cacheResultCoverDataCount(taskId, personPageId, 0, "1");
            return 1;
        }

        // Counts rows in hsas_proratecoverdata for these persons, not the persons themselves.
        int prorationCoverCount = getProrationCoverDataCount(personIds);
        cacheResultCoverDataCount(taskId, personPageId, prorationCoverCount, "1");
        // Fewer rows than one page means only page 1 can hold data, so any requested index is
        // reset.
        if (prorationCoverCount < pageRows) {
            pageIndex = 1;
        }

        // step back page by page until a page with data is found
        List<DynamicObject> prorationDataDyObjList = getProrationDataDyObjListByPageSize(personIds, pageRows, pageIndex);
        while (SWCListUtils.isEmpty(prorationDataDyObjList)) {
            // Example: page 3 is asked for but only 2 pages have rows, so page 3 is empty, page 2
            // is queried and 2 is returned. If even page 0 is empty, the loop stops with index 1
            // and an empty list.
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex -= 1;
            prorationDataDyObjList = getProrationDataDyObjListByPageSize(personIds, pageRows, pageIndex);
        }

        // The set drops repeats when one person has several rows on the page.
        Set<Long> personIdSet = prorationDataDyObjList.stream().map(single -> single.getLong("calperson")).collect(Collectors.toSet());
        List<DynamicObject> personDataList = getCalPersonDyObjList(taskId, new ArrayList<>(personIdSet));
        List<Map<String, String>> matchPersonDataList = assembleProrationDataList(personDataList, taskId, prorationDataDyObjList);
        curPageProrationCoverDataList.addAll(matchPersonDataList);
        return pageIndex;
    }

    /**
     * Counts rows in hsas_proratecoverdata whose calperson is in the list. This overload takes a
     * list, while the public ones take a task id and count persons.
     */
    private static int getProrationCoverDataCount(List<Long> personIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", "in", personIds);
        return helper.count(new QFilter[]{filter});
    }

    /**
     * Count without report-page narrowing: the page type and page id are passed as null.
     */
    public static int getProrationCoverDataCount(Long taskId, String searchText, String appId) {
        return getProrationCoverDataCount(taskId, searchText, null, null, appId);
    }

    /**
     * Returns the number of person ids from getCoverDataPersonIdList, not the number of proration
     * rows. Only the calReportPage type limits ids to the cached view list for personPageId.
     */
    public static int getProrationCoverDataCount(Long taskId, String searchText, String pageType, String personPageId, String appId) {
        List<Long> calPersonIdList = null;
        if ("calReportPage".equals(pageType)) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, personPageId);
            calPersonIdList = (List<Long>) appCache.get(personIdCacheKey, List.class);
        }

        List<Long> personIds = CalResultCoverHelper.getCoverDataPersonIdList(taskId, "4730fc9f000004ae", calPersonIdList, searchText, "1", appId);
        return personIds.size();
    }

    /**
     * Builds one page of the item-value view: it gets person ids with flag "2" and no report-page
     * narrowing, caches their count, loads one page of calculation persons and puts their display
     * data, built with itemDataMap, into matchPersonDataMap. It returns the page index used, or 1
     * when no person matches.
     */
    public static int getResultCoverViewPersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                      Map<String, Map<String, String>> matchPersonDataMap,
                                                      Long taskId, String personPageId, int pageSize, int pageIndex, String searchText, String appId) {
        long st = System.currentTimeMillis();
        List<Long> personIds = CalResultCoverHelper.getCoverDataPersonIdList(taskId, "2DXPU453B4ZK", null, searchText, "2", appId);
        logger.info("getResultCoverDataPersonIdList cost:{} ms", System.currentTimeMillis() - st);
        if (SWCListUtils.isEmpty(personIds)) {
            cacheResultCoverDataCount(taskId, personPageId, 0, "2");
            return 1;
        }

        int count = personIds.size();
        cacheResultCoverDataCount(taskId, personPageId, count, "2");

        // Here the count is of persons, so fewer than pageSize means everything fits on page 1.
        if (count < pageSize) {
            pageIndex = 1;
        }
        st = System.currentTimeMillis();
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, pageSize, pageIndex);
        logger.info("getCalPersonDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - st);
        // Steps back one page at a time as in the proration view; reaching index 0 with no rows
        // returns 1.
        while (SWCListUtils.isEmpty(calPersonDyObjList)) {
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex -= 1;
            calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, pageSize, pageIndex);
        }
        // The page of persons goes to assemblePersonDataMap even when it is empty.
        Map<String, Map<String, String>> personDataMap = assemblePersonDataMap(itemDataMap, calPersonDyObjList, taskId, personPageId);
        matchPersonDataMap.putAll(personDataMap);
        return pageIndex;
    }
}
