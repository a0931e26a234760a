/*
 * Supports the calculation-result cover screen. It compares the values a user edits on one page of
 * persons with cached data, and stores the differences and memos per page in an app cache keyed by
 * task and personPageId. It also works out which already-calculated persons must fall back to
 * uncalculated or pre-calculated state. A coverType of "2" works on summed values per person and
 * salary item. Any other coverType works on proration rows identified by an idstr of the form
 * person#item#start#end. Each page update reads the whole all-pages map from the cache, replaces
 * the pages it touches and writes the map back, so updates for the same task and page id must not
 * run interleaved.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);
    private static String fixedField = "name,filenumber,empnumber";
    private static final int DEFAULT_SELECT_ALL_THRESHOLD = 500;
    private static final int MAX_SELECT_ALL_THRESHOLD = 2000;

    /**
     * Returns true when at least one person would fall back to uncalculated (list "0") or
     * pre-calculated (list "1") state, judged from the cached data of this task and page. Both
     * builders always put both keys, so an empty result here means no person is affected.
     */
    public static boolean checkHasCaledPerson(String personPageId, Long taskId, String coverType) {
        List<Map<String, String>> prorationPersonDataList = getCacheProrationCoverDataList(taskId, personPageId, false);
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, false);
        Map<String, Map<String, String>> cacheSalaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        Map<String, Map<String, Object>> sumChangeData = getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData = getProrationChangeData(personPageId, taskId);
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);

        Map<String, List<Long>> personIdListCalblockMap;
        if (SWCStringUtils.equals("2", coverType)) {
            // In sum mode the wait-delete entries must be plain numeric person ids, or
            // Long.valueOf throws NumberFormatException.
            List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single ->
                    Long.valueOf(single)).collect(Collectors.toList());
            // 查询回退至待核算和预核算人员的id列表
            personIdListCalblockMap = getSumPersonIdListCalblockMap(cacheSalaryItemMap,
                    sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
        } else {
            // In proration mode the wait-delete entries stay as idstrs. The builder appends the
            // change-data keys to this same list.
            personIdListCalblockMap = getProrationPersonIdListCalblockMap(waitDeleteIdList,
                    prorationPersonDataList, prorationChangeData);
        }
        List<Long> backToUncalList = personIdListCalblockMap.get("0");
        List<Long> backToPrecalList = personIdListCalblockMap.get("1");
        if (SWCListUtils.isEmpty(backToPrecalList) && SWCListUtils.isEmpty(backToUncalList)) {
            return false;
        }
        return true;
    }


    public static void updateModelToChangeData(int pageRows, String currentPageIndex, String coverType,
                                               DynamicObjectCollection entryEntity, Long taskId, String personPageId) {
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        // The precision entry is concatenated to a string before parsing, so a missing or
        // non-integer value makes parseInt throw before any cache is touched.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        if (SWCStringUtils.equals("2", coverType)) {
            // 和缓存中的数据做对比，对比出新增和变更的值
            compareAndUpdateSumChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        } else {
            // 比例覆盖 对比和缓存中的差异
            compareAndUpdateProrationChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        }
    }

    /**
     * Sum mode for one page. It collects the stored values of the page's persons for every cached
     * salary item, collects the edited values from the grid, diffs them at the task precision, and
     * then writes the diff and the memos into the cache under the current page.
     */
    private static void compareAndUpdateSumChangeData(int pageRows, String currentPageIndex, int precision, Long taskId,
                                                      String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single ->
                single.getString("idstr")).collect(Collectors.toList());

        // 和缓存中的数据做对比，对比出新增和变更的值
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Only salary items present in the cached item map are compared; other grid columns are
        // ignored.
        List<Long> itemIdList = salaryItemMap.keySet().stream().map(itemId -> Long.parseLong(itemId)).collect(Collectors.toList());
        // Each row's idstr must be a numeric person id here, otherwise parseLong throws.
        List<Long> personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        Map<Long, Map<Long, Object>> itemDataMap = assembleSalaryItemDataMap(null, new HashMap<>(0),
                personIdList, itemIdList);
        // 处理备注信息
        Map<String, String> memoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // memoMap is filled as a side effect, so it must be built before updateMemoChangeData
        // reads it.
        Map<Long, Map<Long, Object>> newItemDataMap = assembleNewSumItemDataMap(entryEntity, itemIdList, memoMap);
        Map<String, Map<String, Object>> newSumChangeData = getSumDiffData(salaryItemMap, precision, itemDataMap, newItemDataMap);
        // 更新缓存中的 新增和变更数据
        updateSumChangeData(pageRows, currentPageIndex + "", newSumChangeData, taskId, personPageId);
        // 更新缓存中的 备注
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }

    /**
     * Proration mode for one page. It follows the same steps as the sum path, but values are keyed
     * by the row idstr rather than by person and item.
     */
    private static void compareAndUpdateProrationChangeData(int pageRows, String currentPageIndex, int precision,
                                                            Long taskId, String personPageId,
                                                            DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single ->
                single.getString("idstr")).collect(Collectors.toList());
        Map<String, Object> oldCoverDataMap = getOldProrationCoverDataMapByIdStr(idStrList);
        // 处理备注信息
        Map<String, String> memoMap = new HashMap<>(16);
        Map<String, Object> newItemDataMap = assembleNewProrationItemDataMap(entryEntity, memoMap);
        Map<String, Object> newProrationChangeData = getProrationDiffData(precision,
                oldCoverDataMap, newItemDataMap);
        // 更新缓存中的 新增和变更数据
        updateProrationChangeData(pageRows, currentPageIndex, newProrationChangeData, taskId, personPageId);
        // 更新缓存中的 备注
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }

    /**
     * Stores the diff under currentPageIndex and replaces whatever that page held before, even
     * when the new diff is empty. When the diff is larger than pageRows it is spread over
     * consecutive pages. For example, pageRows 50, index "3" and 120 entries become pages 3, 4 and
     * 5 with 50, 50 and 20 entries.
     */
    public static void updateSumChangeData(int pageRows, String currentPageIndex, Map<String,
            Map<String, Object>> newSumChangeData, Long taskId, String personPageId) {
        // 查询出缓存中所有页的数据
        Map<String, Map<String, Map<String, Object>>> sumTotalChangeData =
                getSumChangeDataAllPage(personPageId, taskId);
        // 将按照pageSize重新分组
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Map<String, Object>>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                // currentPageIndex has to parse as an int only in this branch. Later pages are
                // overwritten in the same way as the current one.
                int index = Integer.parseInt(currentPageIndex) + i;
                sumTotalChangeData.put(index + "", list.get(i));
            }
        } else {
            sumTotalChangeData.put(currentPageIndex, newSumChangeData);
        }
        // 更新缓存中所有页的数据
        updateCacheChangeData(sumTotalChangeData, taskId, personPageId);

    }

    /**
     * Same paging rule as updateSumChangeData, applied to memo text keyed by person id or idstr.
     */
    public static void updateMemoChangeData(int pageRows, String currentPageIndex, Map<String,
            String> newMemoChangeData, Long taskId, String personPageId) {
        // 查询出缓存中所有页的数据
        Map<String, Map<String, String>> totalMemoChangeData =
                getMemoChangeDataAllPage(personPageId, taskId);
        // 将按照pageSize重新分组
        if (newMemoChangeData.size() > pageRows) {
            List<Map<String, String>> list = splitByChunkSize(newMemoChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                totalMemoChangeData.put(index + "", list.get(i));
            }
        } else {
            totalMemoChangeData.put(currentPageIndex, newMemoChangeData);
        }
        // 更新缓存中所有页的数据
        updateCacheMemoChangeData(totalMemoChangeData, taskId, personPageId);
    }

    /**
     * Same paging rule for proration diffs, and it also prunes the pending-delete list for the
     * task and page.
     */
    public static void updateProrationChangeData(int pageRows, String currentPageIndex, Map<String,
            Object> newSumChangeData, Long taskId, String personPageId) {
        // 查询出缓存中所有页的数据
        Map<String, Map<String, Object>> prorationChangeData =
                getProrationChangeDataAllPage(personPageId, taskId);
        // 将按照pageSize重新分组
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Object>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                prorationChangeData.put(index + "", list.get(i));
            }
        } else {
            prorationChangeData.put(currentPageIndex, newSumChangeData);
        }
        // An idstr that now carries a non-null value is taken off the pending-delete list. An
        // entry whose value is null stays pending.
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        // 更新缓存中需要删除的数据
        for (Map.Entry<String, Object> entry : newSumChangeData.entrySet()) {
            String itemStr = entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                waitDeleteIdList.remove(itemStr);
            }
        }
        updateWaitDeleteData(waitDeleteIdList, personPageId, taskId);
        // 更新缓存中所有页的数据
        updateCacheProrationChangeData(prorationChangeData, taskId, personPageId);
    }

    /**
     * All cover caches share the region "calResultCover_<taskId>", with the page id in the key.
     * Sum change data is stored as a Base64 serialized string, while memo and proration data are
     * stored as map objects, so readers must decode each key accordingly.
     */
    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData,
                                             Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(changeData));
    }

    public static void updateCacheMemoChangeData(Map<String, Map<String, String>> changeData,
                                                 Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    public static void updateCacheProrationChangeData(Map<String, Map<String, Object>> changeData,
                                                      Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * 对map分组
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunkSize below 1, yields an immutable empty list.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // Ceiling division. For example, 7 entries with chunkSize 3 give 2 + 1 = 3 groups holding
        // 3, 3 and 1 entries.
        int groupSize = (mapSize / chunkSize) + ((mapSize % chunkSize == 0) ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        if (chunkSize >= mapSize) {
            // When everything fits, the caller's own map instance is returned as the only chunk,
            // not a copy.
            list.add(map);
            return list;
        }
        // 分组
        int count = 0;
        Map<K, V> subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                list.add(subMap);
                subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }

        }
        // The last chunk, full or partial, is added after the loop. The map is known to be
        // non-empty, so this chunk is never empty.
        list.add(subMap);
        return list;
    }

    /**
     * Proration variant. Cached proration rows give an item-to-calblock map and a person-to-status
     * map, and later rows overwrite earlier ones with the same key. For each pending-delete or
     * changed idstr whose person is partially or fully calculated, the calblock of its item is
     * collected per person. The resulting sets then decide the fallback.
     */
    private static Map<String, List<Long>> getProrationPersonIdListCalblockMap(List<String> waitDeleteIdList, List<Map<String, String>> prorationPersonDataList,
                                                                               Map<String, Object> prorationChangeData) {
        // 人员回退至待核算 人员回退至预核算的 人员idList
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        Map<String, String> personStatusMap = new HashMap<>(16);
        prorationPersonDataList.stream().forEach(dataMap ->{
            String personId = dataMap.get("personid");
            String itemId = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            String status = dataMap.get("calstatus");
            itemCalblockMap.put(itemId, calblock);
            personStatusMap.put(personId, status);
        });
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 需要校验的人员状态 部分核算和全部核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        // 用Set来存储该人员id对应的核算区间
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // The caller's list is changed in place. A key that is also pending delete appears twice,
        // which does no harm because the calblocks are collected in a Set.
        waitDeleteIdList.addAll(prorationChangeData.keySet());
        // 校验人员core缓存数据
        for (String idStr : waitDeleteIdList) {
            // Parts 0 and 1 of the idstr are the person id and the item id. The item part is read
            // only after the status check.
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            if (!caledStatusList.contains(calStatus)) {
                continue;
            }
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet ->
                    new HashSet<>(16));
            String itemId = split[1];
            // An item missing from the cached rows adds null to the set. Null never matches "0",
            // so it cannot send the person to uncalculated.
            String itemCalblock = itemCalblockMap.get(itemId);
            calblockSet.add(itemCalblock);
        }
        for (Map.Entry<Long, Set<String>> entry: personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // Any affected item in calblock "0" sends the person back to uncalculated. A fully
            // calculated person with no such item goes to pre-calculated. A partially calculated
            // person without calblock "0" goes to neither list. For example, blocks {"1","2"} with
            // ALL_CALED give pre-calculated, and {"0","1"} gives uncalculated.
            if(blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            // 如果人员状态是全部核算 且 所有变更的数据都不属于核算区间0，那么回退至预核算
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)) {
                if (!blockSet.contains("0")){
                    backToPreCaledPersonList.add(personId);
                }
            }
        }
        // key 1: 回退至预核算的人员；key 0: 回退至待核算的人员
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;

    }

    /**
     * Sum variant of the fallback check. For already-calculated persons pending deletion, it
     * gathers the calblocks of all their stored cover rows. It then adds the calblocks of every
     * item changed in the cache for calculated persons, and classifies each person by the same
     * rule as the proration variant.
     */
    public static Map<String, List<Long>> getSumPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap, Map<String, Map<String, Object>> sumChangeData,
                                                                        Map<String, Map<String, String>> personSimpleDataMap, List<Long> waitDeletePersonIdList) {

        // 返回值为 被影响人员回退至待核算 被影响人员回退至预核算的 人员idList
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream().
                collect(Collectors.toMap(key->key.get("itemid"), value -> value.get("calblock")));
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream()
                .collect(Collectors.toMap(key->key.get("id"), value -> value.get("calstatus")));
        // 人员回退至待核算 人员回退至预核算的 人员idList
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 需要校验的人员状态 部分核算和全部核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        List<Long> needBackList = new ArrayList<>(10);
        // Deleting a person's sum cover removes all of their stored items, so only persons who are
        // already partially or fully calculated need their stored rows examined.
        for (Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }

        // 用Set来存储该人员id对应的核算区间
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(needBackList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            // Each stored cover row of these persons adds the calblock of its salary item to the
            // person's set.
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id", new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson, valueSet ->
                            new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }
        // 校验人员core缓存数据
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            // 如果不是部分核算或全部核算的，则不需要判断数据是否在全部核算区间
            if (!caledStatusList.contains(status)) {
                continue;
            }

            Map<String, Object> itemMap = entry.getValue();
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet ->
                    new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                // Change-data item keys carry a four-character prefix in front of the item id, and
                // substring(4) strips it.
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        for (Map.Entry<Long, Set<String>> entry: personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            if(blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            // 如果人员状态是全部核算 且 所有变更的数据都不属于核算区间0，那么回退至预核算
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)) {
                if (!blockSet.contains("0")){
                    backToPreCaledPersonList.add(personId);
                }
            }
        }
        // key 1: 回退至预核算的人员；key 0: 回退至待核算的人员
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * Removes all persisted cover rows for the given persons from three cover entities, using the
     * same calperson filter for each. A null or empty list does nothing.
     */
    public static void cleanPersonCoverData(List<Long> personIdList) {
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[]{filter});
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[]{filter});
        helper = new SWCDataServiceHelper("hsas_coverdata");
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * Returns the persons who have a proration item row under the task's calculation rule version
     * that is not yet present in the cached proration cover data. The idstr built here has to
     * match the cached format exactly, including the yyyy-MM-dd dates.
     */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String personPageId, String appId) {
        Set<Long> validPersonIdSet = new HashSet<>(16);

        List<Map<String, String>> prorationCoverDataMap = getCacheProrationCoverDataList(taskId, personPageId, false);
        Set<String> idStrSet = prorationCoverDataMap.stream().map(single -> single.get("idstr")).collect(Collectors.toSet());

        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // The task must exist and reference a rule version, because both are dereferenced without
        // checks.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), null, true, taskId, appId);

        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return validPersonIdSet;
        }
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            String salaryItemId = dynamicObject.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate)
                    .append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }

        // What remains are rows with no cached cover entry. Only the person part of those idstrs
        // is returned, so several uncovered items of one person give a single id.
        validIdStrSet.removeAll(idStrSet);

        if (validIdStrSet.size() == 0) {
            return validPersonIdSet;
        }

        for (String idStr : validIdStrSet) {
            String[] split = idStr.split("#");
            validPersonIdSet.add(Long.parseLong(split[0]));
        }
        return validPersonIdSet;
    }

    /**
     * Builds person id -> (item id -> grid value), reading each item from the column
     * "key_<itemId>". Rows sharing a personid fill the same inner map, so a later row overwrites
     * an earlier one, and a column value of null is still recorded. The map keeps row order, so
     * later page splitting follows the grid.
     */
    public static Map<Long, Map<Long, Object>> assembleNewSumItemDataMap(DynamicObjectCollection entryEntity, List<Long> itemIdList,
                                                                         Map<String, String> memoMap) {
        Map<Long, Map<Long, Object>> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            long personId = obj.getLong("personid");
            Map<Long, Object> itemDataMap = dataMap.computeIfAbsent(personId, map ->
                    Maps.newHashMapWithExpectedSize(itemIdList.size()));
            for (Long itemId : itemIdList) {
                String itemIdStr = "key_" + itemId;
                itemDataMap.put(itemId, obj.get(itemIdStr));
            }
            String memo = obj.getString("memo");
            // Blank memos are skipped, so clearing a memo on screen does not put a new entry in
            // the memo map.
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(personId + "", memo);
            }
        }
        return dataMap;
    }

    /**
     * Builds idstr -> cover value in row order. A duplicate idstr keeps the last row's value. A
     * null value is still stored, and updateProrationChangeData then leaves that idstr pending
     * delete.
     */
    public static Map<String, Object> assembleNewProrationItemDataMap(DynamicObjectCollection entryEntity,
                                                                      Map<String, String> memoMap) {
        Map<String, Object> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            String idstr = obj.getString("idstr");
            Object coverValue = obj.get("value");
            dataMap.put(idstr, coverValue);
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(idstr, memo);
            }
        }
        return dataMap;
    }


    /**
     * Seeds the progress counters of an import run, stored in a cache region per traceId.
     */
    public static void initImportProgressMap(String traceId, int total, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        Map<String, Integer> progressMap = new HashMap<>(3);
        // 用当前用户id格式化缓存key
        long currUserId = RequestContext.get().getCurrUserId();
        // cacheKey is a format pattern that receives the current user id. It needs a placeholder
        // that accepts a long, such as %s or %d, so that each user gets a separate entry.
        String curCacheKey = String.format(Locale.ROOT, cacheKey, currUserId);
        progressMap.put("successcount", 0);
        progressMap.put("failcount", 0);
        progressMap.put("totalcount", total);
        // Success and fail counts start at zero next to the total. The entry is stored with a
        // timeout argument of 60 * 60.
        appCache.put(curCacheKey, progressMap, 60 * 60);
    }


}
