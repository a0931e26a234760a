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
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Function;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonCalResultCoverExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEventArgs;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.impl.CalPersonCalResultCoverExtPlugin;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.service.sys.ISysParamService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.CurrencyFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class CalResultCoverHelper {

    /**
     * Records the permission query filters and progress marks for the person id queries.
     */
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);
    /**
     * Matched with String.contains, so any text field key that is a substring of this list becomes
     * a fixed column. That holds for "name", and also for keys such as "number" or "file".
     */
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

    /*
     * Static helpers for importing and editing overridden payroll results. Import progress is added up
     * in an app cache keyed by trace id and a per-user key, then turned into a percentage and sent to
     * a background task whose id sits in a second cache for the same trace id. The diff methods
     * compare new item values with stored ones and return only the changed values. Summary data is
     * keyed by person id and item id; proration data is keyed by "person#item#start#end" strings. The
     * delete methods remove stored override rows and, for proration, remove a person's parent override
     * record only when none of their rows remain. The grid methods build and register entry columns
     * and page data into a form model.
     */
    /**
     * Adds this batch's success and fail counts to running totals. Each call reads, changes and
     * writes back one cache entry, so the method is synchronized on the class to keep two calls in
     * the same process from losing an increment. cacheKey is a format pattern filled with the
     * current user's id. The percentage needs a positive "totalcount" value already stored in the
     * same map, because this method never writes one.
     */
    public static synchronized void updateImportProgress(String traceId, Long taskId, int successCnt, int failCnt, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s",traceId));
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        // A missing or empty entry starts a new map, so the first batch's counts become the
        // totals.
        if (progressMap == null || progressMap.size() == 0) {
            progressMap = new HashMap<>(3);
        }
        Integer existSuccessCount = progressMap.get("successcount");
        if (existSuccessCount == null) {
            existSuccessCount = 0;
        }
        existSuccessCount = existSuccessCount + successCnt;
        Integer existFailCount = progressMap.get("failcount");
        if (existFailCount == null) {
            existFailCount = 0;
        }
        existFailCount = existFailCount + failCnt;

        progressMap.put("successcount", existSuccessCount);
        progressMap.put("failcount", existFailCount);
        logger.info("updateProgress,success:{},fail:{}", existSuccessCount, existFailCount);
        // The map is written back before the percentage is worked out, with a timeout of 3600, so
        // the counts are saved even when the progress feedback below does nothing.
        appCache.put(curCacheKey, progressMap, 3600);

        Integer totalCnt = progressMap.get("totalcount");
        // Processed over total, cut down to two decimals and then multiplied by 100. Example: 45
        // succeeded plus 5 failed out of 120 gives 50/120 = 0.4166, which becomes 0.41 and then
        // 41. Because it rounds down, 100 appears only once every row is counted.
        int percentage = new BigDecimal(String.valueOf(existSuccessCount + existFailCount))
            .divide(new BigDecimal(String.valueOf(totalCnt)), 2, RoundingMode.DOWN)
            .multiply(new BigDecimal("100")).intValue();
        updateImportFloatingProcess(percentage, traceId);
    }

    /**
     * 更新后台任务中导入结果进度
     * @param percentage  百分比
     * @param traceId  导入追踪标识
     */
    public static void updateImportFloatingProcess(int percentage, String traceId) {
        // The background task id is stored under its own cache per trace id. When it is absent or
        // empty, no feedback is sent and the progress exists only in the counting cache.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }
    }

    /**
     * Uses the same cache name and user-filled key as updateImportProgress. It returns null when
     * nothing has been recorded for this user and trace id.
     */
    public static Map<String, Integer> getImportProgressMap(String traceId, String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s",traceId));
        long userId =  RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, cacheKey, userId);
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        return progressMap;
    }

    /**
     * True when at least one calculation record of the task has calstatus "1".
     */
    public static boolean checkHasDoingTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("calstatus", "=", "1");
        int count = helper.count(new QFilter[] {filter});
        return count > 0;
    }

    /**
     * Both value maps are keyed by person id and then by salary item id. salaryItemMap is keyed by
     * the item id as a string, and each entry must hold "datatype", "scale" and "outscale", the
     * last two as integer strings. The result maps the person id string to "key_"+itemId and the
     * new value, in the iteration order of newItemDataMap. People who have no existing values are
     * skipped entirely.
     */
    public static Map<String, Map<String, Object>> getSumDiffData(Map<String, Map<String, String>> salaryItemMap, int precision,
                                                                  Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<Long, Object>> newItemDataMap) {
        Map<String, Map<String, Object>> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<Long, Map<Long, Object>> entry : newItemDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, Object> newItemMap = entry.getValue();
            if (!itemDataMap.containsKey(personId)) {
                continue;
            }
            Map<Long, Object> existItemMap = itemDataMap.get(personId);
            for (Map.Entry<Long, Object> dataEntry : newItemMap.entrySet()) {
                Long itemId = dataEntry.getKey();
                Map<String, String> itemMap = salaryItemMap.get(itemId + "");
                String dataType = itemMap.get("datatype");
                int scale = Integer.parseInt(itemMap.get("scale"));
                int outScale = Integer.parseInt(itemMap.get("outscale"));
                // Decimal places are chosen in this order: outscale when it is positive, else the
                // task precision, and numeric-type items always use their own scale. Example: with
                // outscale 0 and precision 2 the result is 2, and a NUM item with scale 4 uses 4.
                int itemPrecision = outScale > 0 ? outScale : precision;
                //数值类型使用项目自身的小数位数
                if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    itemPrecision = scale;
                }
                String itemIdStr = "key_" + itemId;
                Object newValue = dataEntry.getValue();
                Object existValue = existItemMap.get(itemId);
                // Values that are equal, or both empty, are not a change. Only values that differ
                // reach the checks below.
                boolean check = SWCObjectUtils.equals(newValue, existValue)
                                || (SWCObjectUtils.isEmpty(newValue) && SWCObjectUtils.isEmpty(existValue));
                if (check) {
                    continue;
                }
                // Decimals are compared only after rounding HALF_UP to the chosen places, and
                // compareTo ignores scale. Example with 2 places: 10.005 against 10.00 becomes
                // 10.01 against 10.00, which is recorded, while 10.004 becomes 10.00 and is
                // skipped. A zero typed over a missing value is still recorded by the second
                // clause.
                if (newValue instanceof BigDecimal) {
                    BigDecimal nvalue = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString()).setScale(itemPrecision, RoundingMode.HALF_UP);
                    BigDecimal evalue = existValue == null ? BigDecimal.ZERO : new BigDecimal(existValue.toString()).setScale(itemPrecision, RoundingMode.HALF_UP);
                    boolean flag = nvalue.compareTo(evalue) != 0 || (nvalue.compareTo(BigDecimal.ZERO) == 0 && existValue == null);
                    if (flag) {
                        Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "",
                                valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                        dataMap.put(itemIdStr, newValue);
                    }
                } else {
                    // Any value that is not a decimal and passed the equality check above counts
                    // as a change as it is.
                    Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "",
                            valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                    dataMap.put(itemIdStr, newValue);
                }
            }
        }
        return changeDataMap;
    }

    /**
     * Each idList entry is "person#item#yyyy-MM-dd#yyyy-MM-dd". The query matches only on person
     * and item, so each row's key is rebuilt in the same form and kept only when it is one of the
     * requested keys. The result maps that key to the stored override value as a string.
     */
    public static Map<String, Object> getOldProrationCoverDataMapByIdStr(List<String> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        QFilter filter = getProrationQFilterByIdstrList(idList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#')
                    .append(coverObj.getString("salaryitem.id")).append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd"))
                    .append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            if (idList.contains(idSb.toString())) {
                oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
            }
        }
        return oldCoverDataMap;
    }

    /**
     * Like getOldProrationCoverDataMapByIdStr, but it returns every stored proration row of the
     * given people under its rebuilt key, with no key filtering.
     */
    public static Map<String, Object> getOldProrationCoverDataMap(List<Long> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        QFilter filter = new QFilter("calperson", "in", idList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#')
                    .append(coverObj.getString("salaryitem.id")).append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd"))
                    .append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
        }
        return oldCoverDataMap;
    }

    /**
     * Only the person and item parts of each key are used, so every entry must have at least two
     * '#'-separated parts, and empty parts are skipped. The filter covers every pairing of the
     * collected people and items and ignores the dates, so it can match rows that were not
     * requested. Callers must match the full key again.
     */
    public static QFilter getProrationQFilterByIdstrList(List<String> idList) {
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);
        for (String idstr : idList) {
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if(SWCStringUtils.isNotEmpty(itemId))
               itemIdSet.add(Long.parseLong(itemId));
        }
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        return filter;
    }

    /**
     * Both maps are keyed by proration key strings. The reference check skips pairs that are both
     * null or the same object. When both values exist, their strings are parsed as decimals and
     * compared after rounding HALF_UP to precision. Example with 2 places: "12.345" against
     * "12.35" gives 12.35 both times, so it is not recorded. When only one side is null, the new
     * value is recorded.
     */
    public static Map<String, Object> getProrationDiffData(int precision, Map<String, Object> oldCoverDataMap, Map<String, Object> newItemDataMap) {
        Map<String, Object> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<String, Object> entry : newItemDataMap.entrySet()) {
            String idstr = entry.getKey();

            Object newValue = entry.getValue();
            Object existValue = oldCoverDataMap.get(idstr);
            if (newValue == existValue) {
                continue;
            }
            if (newValue != null && existValue != null) {
                BigDecimal nvalue = new BigDecimal(newValue.toString()).setScale(precision, RoundingMode.HALF_UP);
                BigDecimal evalue = new BigDecimal(existValue.toString()).setScale(precision, RoundingMode.HALF_UP);
                if (nvalue.compareTo(evalue) != 0) {
                    changeDataMap.put(idstr, newValue);
                }
            } else {
                changeDataMap.put(idstr, newValue);
            }
        }
        return changeDataMap;
    }

    /**
     * 检查修改后的人员是否为有效人员。
     */
    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId, String appId) {
        // With coverType "1" each id is a '#'-joined key whose first part is the person id;
        // otherwise the whole string must parse as a person id. The people are loaded and filtered
        // by the task's tax-calculation setting, and an empty valid list returns an empty result.
        List<String> validIdStrList = new ArrayList<>(10);
        List<Long> personIdList = Lists.newArrayListWithCapacity(idStrList.size());
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        if (SWCStringUtils.equals("1", coverType)) {
            for (String idStr : idStrList) {
                String[] split = idStr.split("#");
                personIdList.add(Long.parseLong(split[0]));
            }
        } else {
            personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        }

        DynamicObject[] calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, taskId, false, permItemId, appId);
        List<DynamicObject> validCalPersonList = CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, calPersonData);
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return validIdStrList;
        }
        // With coverType "2" the valid people's ids are returned. Otherwise the original keys are
        // returned for each valid person whose id text appears in them.
        if (SWCStringUtils.equals("2", coverType)) {
            for (DynamicObject dynamicObject : validCalPersonList) {
                validIdStrList.add(dynamicObject.getString("id"));
            }
        } else {
            for (DynamicObject dynamicObject : validCalPersonList) {
                for (String idStr : idStrList) {
                    if (idStr.contains(dynamicObject.getString("id"))) {
                        validIdStrList.add(idStr);
                    }
                }
            }
        }
        return validIdStrList;
    }

    /**
     * Collects the ids of the given people who are partly or fully calculated, so they can be
     * calculated again after an override. Ids are gathered into a set, so repeated keys for one
     * person load that person once. The list is always returned under the single key "0".
     */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(Long taskId, List<String> idList, String coverType, String appId) {
        List<Long> caledIdList = new ArrayList<>(10);
        Set<Long> idSet = new HashSet<>(idList.size());
        if (SWCStringUtils.equals("2", coverType)) {
            idSet = idList.stream().map(id -> Long.parseLong(id)).collect(Collectors.toSet());
        } else {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                idSet.add(Long.parseLong(split[0]));
            }
        }
        // The people are loaded with a fixed permission item id instead of one given by the
        // caller.
        DynamicObject[] calPersonData = CalResultCoverHelper.getCalPersonData(new ArrayList<>(idSet), taskId, false, "2DXPSF5JTISP", appId);
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (DynamicObject obj : calPersonData) {
            String calstatus = obj.getString("calstatus");
            if (caledStatusList.contains(calstatus)) {
                caledIdList.add(obj.getLong("id"));
            }
        }
        Map<String, List<Long>> map = Maps.newHashMapWithExpectedSize(1);
        map.put("0", caledIdList);
        return map;
    }

    /**
     * Deletes the proration override rows whose full keys are in idList, then tidies their parent
     * records. The candidate query matches only person and item, so each row's rebuilt key decides
     * whether its id is deleted.
     */
    public static void deleteProrationCoverDataByKeys(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = getProrationQFilterByIdstrList(idList);
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id,startdate,enddate", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }
        List<Long> dataIdList = new ArrayList<>(10);
        Set<Long> deletePersonIdSet = new HashSet<>(16);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            // Every candidate's person is collected, even when the row is not deleted. The later
            // check still keeps those people, because their rows remain.
            deletePersonIdSet.add(coverObj.getLong("calperson"));
            idSb.append(coverObj.getString("calperson")).append('#')
                .append(coverObj.getString("salaryitem.id")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd"))
                .append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
        }
        filter = new QFilter("id", "in", dataIdList);
        helper.deleteByFilter(new QFilter[] {filter});

        // This runs after the delete, so it sees only the rows that are left. People who still
        // have proration rows are taken out of the set, and only people with none left lose their
        // covertype "1" record in hsas_coverdata.
        DynamicObjectCollection coverDatas =
            helper.queryOriginalCollection("calperson", new QFilter[] {new QFilter("calperson", "in", deletePersonIdSet)});
        if (!SWCListUtils.isEmpty(coverDatas)) {
            Set<Long> existPersonIdSet =
                coverDatas.stream().map(single -> single.getLong("calperson")).collect(Collectors.toSet());
            deletePersonIdSet.removeAll(existPersonIdSet);
        }
        if (deletePersonIdSet.size() > 0) {
            SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
            QFilter coverDataFilter = new QFilter("calperson", "in", deletePersonIdSet);
            coverDataFilter.and("covertype", "=", "1");
            coverDataHelper.deleteByFilter(new QFilter[] {coverDataFilter});
        }
    }

    /**
     * Each id is a plain person id. All of those people's summary override rows are deleted.
     */
    public static void deleteSumCoverDataByIds(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> personIdList = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[] {filter});

        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
        // The same filter object is narrowed only after the first delete, so the covertype "2"
        // condition limits the hsas_coverdata delete but not the one before it.
        filter.and("covertype", "=", "2");
        coverDataHelper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Builds the "entryentity" grid from the column params with multi-row selection, checkboxes,
     * sequence numbers, grid settings and paging turned on.
     */
    public static EntryAp createEntryAp(int precision, EntityMetadata entityMetadata, Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        List<EntryParamContainer> params = createEntryBuildParam(precision, entityMetadata, salaryItemMap, coverType, isView);
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setShowSeq(true);
        entryAp.setShowGridConfig(true);
        entryAp.setSplitPage(true);
        return EntryParamContainerBaseHelper.createControlAp(entryAp, params);
    }

    /**
     * Builds the column params the same way as createEntryAp, but reads precision from the task
     * and passes no entity metadata, then registers them as properties on the entry type.
     */
    public static void registerProp(EntryType entryType, Map<String, Map<String, String>> salaryItemMap, String coverType, Long taskId, boolean isView) {
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        List<EntryParamContainer> params =
            CalResultCoverHelper.createEntryBuildParam(Integer.parseInt(taskMap.get("precision") + ""), null, salaryItemMap,
                coverType, isView);
        EntryParamContainerBaseHelper.registProp(params, entryType);
    }

    /**
     * Same as the full overload, with pageType set to null.
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey, IClientViewProxy clientViewProxy, boolean isView, String appId) {
        loadGridData(model, pageIndex, pageRows, pageCache, entryKey, clientViewProxy, isView, null, appId);
    }

    /**
     * The page cache must already hold "taskId" as a numeric string, plus "personPageId" and
     * "coverType". getPageData fills the rows and returns the page index it actually loaded, which
     * is the one used from here on. Any failure is rethrown as a KDException with the code
     * "getPageData".
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey, IClientViewProxy clientViewProxy, boolean isView, String pageType, String appId) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntities = model.getEntryEntity(entryKey);
        // Rows from the previous page are cleared, so only the requested page is shown.
        entryEntities.clear();

        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");

        Map<String, Object> taskCurrencyPrecision = getTaskCurrencyPrecision(taskId);
        int precision = Integer.parseInt(taskCurrencyPrecision.get("precision") + "");

        String searchText = getCacheSearchText(taskId, personPageId);
        int newPageIndex;
        try {
            newPageIndex =
                    getPageData(clientViewProxy, precision, searchText, isView, pageRows, entryEntities, pageIndex, taskId, personPageId, coverType, pageType, appId);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("getPageData", e.getMessage()));
        }
        int rowCount = getCacheResultCoverDataCount(taskId, personPageId, coverType);
        logger.info("rowCount:{},pageRows:{}", rowCount, pageRows);
        // The first row's offset in the whole result is worked out from the page actually loaded,
        // not the page requested. Example: page 3 with 50 rows gives 100.
        int startRowIndex = (newPageIndex - 1) * pageRows;

        // The page actually loaded is saved, so later calls start from it.
        pageCache.put("currentPageIndex", newPageIndex + "");
        // Total count, start offset and page size tell the client grid how to page through rows
        // that are not loaded.
        dataEntity.getDataEntityState().setEntryRowCount(entryKey, rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey, startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRows);
    }

    /*
     * Builds and fills the salary calculation result cover grid, in either a proration layout (one row
     * per person, item and date segment) or a sum layout (one row per person, one column per salary
     * item). getPageData is the runtime path. It chooses a row source by cover type and the calResult
     * flag, filters and sorts rows, and settles which page to show. It then fills the entry
     * collection, caches the row-id map and locks grid cells collected along the way. The private
     * builders produce the column definitions for the same two layouts. Every column they create
     * shares one Features instance. Columns are locked for all statuses when calResult is true, and a
     * memo column is added only when it is false.
     */
    /**
     * Returns the page index actually shown, which can differ from the requested one. When no row
     * matches, it returns 1 early and skips caching the row-id map and locking cells. A cover type
     * other than "1" or "2" fills nothing and returns the requested index unchanged.
     */
    public static int getPageData(IClientViewProxy clientService, int currencyPrecision, String searchText, boolean calResult, int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long calTaskId, String pageId, String coverType, String pageType, String appId) {
        Map<String, List<Integer>> lockCellMap = new HashMap<>(16);
        Map<String, String> rowsIdMap = new HashMap<>(16);
        // Fetched before branching because both cover types feed these into the rows they build.
        List<String> wait2DeletePersonId = getWaitDeleteData(pageId, calTaskId);
        Map<String, String> personSortColumnMap = assemblePersonSortColumnMap(calTaskId);
        long timeStart = System.currentTimeMillis();
        // Proration branch: rows are flat string maps keyed by field names such as personid and
        // itemid.
        if (SWCStringUtils.equals("1", coverType)) {
            List<Map<String, String>> curPageProrationCoverDataList = Lists.newArrayListWithExpectedSize(pageRows);
            if (calResult) {
                logger.info("getProrationResultCoverViewPersonDataMap begin");
                // In result-view mode the page index is taken from this call, which also fills the
                // current page list.
                pageIndex = getProrationResultCoverViewPersonDataMap(curPageProrationCoverDataList, calTaskId, pageId, pageRows, pageIndex, searchText, pageType, appId);
                logger.info("getProrationResultCoverViewPersonDataMap end cost:{} ms", System.currentTimeMillis() - timeStart);
                if (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                    return 1;
                }
                // Adds ascending item-name and start-date entries to the person sort settings, so
                // rows are also ordered by item and segment start.
                personSortColumnMap.put("6", "itemname|asc");
                personSortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(personSortColumnMap, curPageProrationCoverDataList);
                // Passes a null memo map and an empty exist map, because in result view there are
                // no unsaved edits to merge.
                addProrationCoverEntryData(null, true, wait2DeletePersonId, rowsIdMap, pageRows, pageIndex, currencyPrecision, entryEntities, curPageProrationCoverDataList, new HashMap<>(0), lockCellMap);
            } else {
                // In edit mode the full cached list is filtered by the search text here, and
                // paging is done locally below.
                List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(calTaskId, pageId, false);
                List<Map<String, String>> matchProrationPersonDataList = getMatchProrationPersonDataList(prorationCoverDataList, searchText);
                if (matchProrationPersonDataList.size() == 0) {
                    return 1;
                }
                // The matched count is cached per task and page under this cover type code, so it
                // reflects the search filter, not the full list.
                cacheResultCoverDataCount(calTaskId, pageId, matchProrationPersonDataList.size(), "1");
                personSortColumnMap.put("6", "itemname|asc");
                personSortColumnMap.put("7", "startdate|asc");
                sortProrationPersonData(personSortColumnMap, matchProrationPersonDataList);
                // Fewer matches than one page means everything fits on page 1, so any requested
                // index is reset. For example, 12 matches with 20 rows per page always show page
                // 1.
                if (matchProrationPersonDataList.size() < pageRows) {
                    pageIndex = 1;
                    curPageProrationCoverDataList.addAll(matchProrationPersonDataList);
                } else {
                    //当前页无数据时向前翻页
                    curPageProrationCoverDataList = getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    // A page past the end, for example after rows were removed, is empty. The loop
                    // walks back one page at a time and gives up with 1 once the index is 0 or
                    // below.
                    while (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex--;
                        curPageProrationCoverDataList = getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    }
                }
                // Collects distinct person and item ids from the visible rows only. Long.valueOf
                // throws if a row lacks a numeric personid or itemid.
                Set<Long> personId = new HashSet<>(16);
                Set<Long> itemId = new HashSet<>(16);
                for (Map<String, String> singleData : curPageProrationCoverDataList) {
                    personId.add(Long.valueOf(singleData.get("personid")));
                    itemId.add(Long.valueOf(singleData.get("itemid")));
                }
                // The existence lookup is limited to the ids on this page, not the whole match
                // list.
                Map<Long, Set<Long>> existPersonItemMap = assembleExistPersonItemMap(new ArrayList<>(personId), new ArrayList<>(itemId), "2");
                Map<String, String> memoChangeData = getMemoChangeData(pageId, calTaskId);
                addProrationCoverEntryData(memoChangeData, false, wait2DeletePersonId, rowsIdMap, pageRows, pageIndex, currencyPrecision, entryEntities, curPageProrationCoverDataList, existPersonItemMap, lockCellMap);
            }
        } else if (SWCStringUtils.equals("2", coverType)) {
            // Salary item ids, as string keys, define the dynamic columns. They are converted to
            // longs for the per-item lookups below.
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(calTaskId, pageId);
            List<Long> itemIdList = salaryItemMap.keySet().stream().map(m -> Long.valueOf(m)).collect(Collectors.toList());
            Map<Long, Map<Long, Object>> itemPersonValueMap = new HashMap<>(16);
            if (calResult) {
                Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(pageRows);
                logger.info("getSumResultCoverViewPersonDataMap begin");
                // The call fills both the value map and the matched person map for the page, and
                // returns the page index to use.
                pageIndex = getResultCoverViewPersonDataMap(itemPersonValueMap, matchPersonDataMap, calTaskId, pageId, pageRows, pageIndex, searchText, appId);
                logger.info("getSumResultCoverViewPersonDataMap end cost:{} ms", System.currentTimeMillis() - timeStart);
                if (matchPersonDataMap.size() == 0) {
                    return 1;
                }
                // Person ids keep the iteration order of the matched map, which was created as a
                // linked map.
                List<Long> personIdList = matchPersonDataMap.keySet().stream().map(m -> Long.parseLong(m)).collect(Collectors.toList());
                logger.info("matchPersonDataMap.personIdList.size:{}", personIdList.size());
                // Outside currency per item is resolved once for all item columns and passed to
                // the row builder.
                Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdList);
                addSumCoverEntryData(null, rowsIdMap, currencyPrecision, calResult, pageRows, entryEntities, pageIndex, salaryItemMap, matchPersonDataMap, personIdList, itemPersonValueMap, lockCellMap, new HashMap<>(0), itemOutCurrencyMap, calTaskId);
            } else {
                // Edit mode: sorting is done before matching, so the search result is drawn from
                // the already sorted map.
                Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(calTaskId, pageId, calResult);
                personSimpleDataMap = sortSumPersonData(personSortColumnMap, personSimpleDataMap);
                Map<String, Map<String, String>> matchPersonDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
                if (matchPersonDataMap.size() == 0) {
                    return 1;
                }
                List<Long> personIdList;
                cacheResultCoverDataCount(calTaskId, pageId, matchPersonDataMap.size(), "2");
                // Same paging rule as the proration branch: below one full page, every matched
                // person is shown on page 1.
                if (matchPersonDataMap.size() < pageRows) {
                    pageIndex = 1;
                    personIdList = matchPersonDataMap.keySet().stream().map(m -> Long.valueOf(m)).collect(Collectors.toList());
                } else {
                    //当前页无数据时向前翻页
                    personIdList = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    // Walks back a page until the slice is non-empty, returning 1 when the index
                    // reaches 0 or below.
                    while (SWCListUtils.isEmpty(personIdList)) {
                        if (pageIndex <= 0) {
                            return 1;
                        }
                        pageIndex--;
                        personIdList = getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    }
                }
                // Unsaved value edits and memo edits are read per page and task. The values are
                // merged with the pending deletions when the item value map is built.
                Map<String, Map<String, Object>> changeData = getSumChangeData(pageId, calTaskId);
                Map<String, String> memoChangeData = getMemoChangeData(pageId, calTaskId);
                // Replaces the empty map created above. Only the current page's persons and the
                // item columns are covered.
                itemPersonValueMap = assembleSalaryItemDataMap(wait2DeletePersonId, changeData, personIdList, itemIdList);
                Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdList);
                Map<Long, Set<Long>> existPersonItemMap = assembleExistPersonItemMap(personIdList, itemIdList, "1");
                addSumCoverEntryData(memoChangeData, rowsIdMap, currencyPrecision, calResult, pageRows, entryEntities, pageIndex, salaryItemMap, matchPersonDataMap, personIdList, itemPersonValueMap, lockCellMap, existPersonItemMap, itemOutCurrencyMap, calTaskId);
            }

        }
        // Cached even when empty, so it always overwrites the previous page's mapping once rows
        // were produced.
        cacheRowsIdMap(calTaskId, pageId, rowsIdMap);
        // lockCellMap is filled only by the row builders. Cells are locked for columns that
        // collected row indexes.
        if (!lockCellMap.isEmpty()) {
            Map<String, int[]> lastLockCellMap = new HashMap<>(16);
            for (Map.Entry<String, List<Integer>> salaryItemNumberEntry : lockCellMap.entrySet()) {
                String salaryItemNumber = salaryItemNumberEntry.getKey();
                // Row indexes are sorted ascending and unboxed into the int array the grid lock
                // call takes. For example, [5, 2, 9] becomes {2, 5, 9}.
                int[] cellRowList = salaryItemNumberEntry.getValue().stream().sorted().mapToInt(Integer::intValue).toArray();
                lastLockCellMap.put(salaryItemNumber, cellRowList);
            }
            SWCGridUtils.lockCell(clientService, "entryentity", lastLockCellMap, true);
        }
        return pageIndex;
    }

    /**
     * Column order is always the fixed person fields first, then the type-specific fields. An
     * unknown cover type yields only the fixed fields.
     */
    private static List<EntryParamContainer> createEntryBuildParam(int currencyPrecision, EntityMetadata entityMetadata, Map<String, Map<String, String>> salaryItemMap, String coverType, boolean calResult) {
        // One Features object is shared by every column, so a change to it affects all of them.
        Features calResultFeature = EntryParamContainerBaseHelper.createInitFeature(false);
        calResultFeature.setCopyable(true);
        calResultFeature.setExportable(true);
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        addFixedField(entityMetadata, calResultFeature, allContainer);
        if (SWCStringUtils.equals("1", coverType)) {
            addProrationTypeField(currencyPrecision, entityMetadata, calResultFeature, allContainer, calResult);
        } else {
            if (SWCStringUtils.equals("2", coverType)) {
                addSumTypeField(currencyPrecision, entityMetadata, calResultFeature, allContainer, salaryItemMap, calResult);
            }
        }
        return allContainer;
    }

    /**
     * Adds one column per salary item, in the iteration order of salaryItemMap. Keys are "key_"
     * plus the item id, for example item 1001 becomes "key_1001".
     */
    private static void addSumTypeField(int currencyPrecision, EntityMetadata entityMetadata, Features calResultFeature, List<EntryParamContainer> allContainer, Map<String, Map<String, String>> salaryItemMap, boolean calResult) {
        String lockColumn;
        // With calResult every status is locked. Otherwise the empty lock string is passed on.
        if (calResult) {
            lockColumn = "new,edit,view,submit,audit";
        } else {
            lockColumn = "";
        }
        // A null or empty item map returns before the memo column, so no memo column is added then
        // either.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            String itemId = "key_" + itemEntry.getKey();
            Map<String, String> itemMap = itemEntry.getValue();
            String dataType = itemMap.get("datatype");
            String itemName = itemMap.get("itemname");
            // All three values are parsed with Integer.parseInt, so a missing or non-numeric entry
            // throws NumberFormatException.
            int dataLength = Integer.parseInt(itemMap.get("datalength"));
            int scale = Integer.parseInt(itemMap.get("scale"));
            int outScale = Integer.parseInt(itemMap.get("outscale"));

            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                DateTimeParamContainer dateField = getDateParamContainer(itemId, itemName, "180px", false, entityMetadata, calResultFeature, lockColumn);
                dateField.setRegionType(1);
                allContainer.add(dateField);
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                //金额类型
                int itemPrecision = outScale > 0 ? outScale : currencyPrecision;
                // Amount items with an outscale above zero use it, otherwise the currency
                // precision. For example, outscale 0 with currency precision 2 gives scale 2. The
                // currency column "key_1001_c" is added before its amount column.
                CurrencyFieldParamContainer currencyField = getCurrencyFieldParamContainer(itemId + "_c", itemName, entityMetadata, calResultFeature);
                allContainer.add(currencyField);
                AmountFieldParamContainer amountField = getAmountFieldParamContainer(itemId, itemName, "180px", entityMetadata, calResultFeature, itemPrecision, lockColumn);
                allContainer.add(amountField);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                DecimalFieldParamContainer decimalField = getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, calResultFeature, scale, lockColumn);
                allContainer.add(decimalField);
            } else {
                // Any data type other than date, amount or number falls back to a text column
                // limited to the item's data length.
                TextFieldParamContainer textField = getTextFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, calResultFeature, lockColumn, dataLength);
                allContainer.add(textField);
            }
        }

        // The memo column exists only in edit mode and has a fixed length of 255.
        if (!calResult) {
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business");
            TextFieldParamContainer memo = getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, calResultFeature, lockColumn, 255);
            allContainer.add(memo);
        }
    }

    private static AmountFieldParamContainer getAmountFieldParamContainer(String key, String name, String width, EntityMetadata entityMetadata,
                                                                          Features calResultFeature, int scale, String lockColumn) {
        AmountFieldParamContainer amountField = new AmountFieldParamContainer();
        amountField.setKey(key);
        amountField.setName(name);
        amountField.setWidth(width);
        amountField.setZeroShow(true);
        amountField.setEnableNull(true);
        amountField.setScale(scale);
        // Precision is 13 plus the scale, leaving 13 integer digits. For example, scale 2 gives
        // precision 15.
        amountField.setPrecision(13 + scale);
        amountField.setLock(lockColumn);
        amountField.setTextAlign("right");
        amountField.setEntityMetadata(entityMetadata);
        amountField.setFeatures(calResultFeature);
        // Links the amount column to its currency companion, whose key the sum builder sets to the
        // same key plus "_c".
        amountField.setControlPropName(key + "_c");
        amountField.setCurrencyFieldId(key + "_c");
        return amountField;
    }

    /**
     * Builds the companion currency column that amount columns point at. It is a base-data
     * reference to bd_currency shown by its number property.
     */
    private static CurrencyFieldParamContainer getCurrencyFieldParamContainer(String key, String name, EntityMetadata entityMetadata,
                                                                              Features calResultFeature) {
        CurrencyFieldParamContainer currencyField = new CurrencyFieldParamContainer();
        currencyField.setKey(key);
        currencyField.setName(key);
        currencyField.setVisible("");
        currencyField.setEntityMetadata(entityMetadata);
        currencyField.setFeatures(calResultFeature);
        currencyField.setBaseEntityId("bd_currency");
        currencyField.setDisplayProp("number");
        return currencyField;
    }

    /**
     * Builds the proration columns. Only the cover value column follows lockColumn; item, currency
     * and date columns stay locked for every status.
     */
    private static void addProrationTypeField(int currencyPrecision, EntityMetadata entityMetadata, Features calResultFeature,
                                              List<EntryParamContainer> allContainer, boolean calResult) {
        String lockColumn;
        if (calResult) {
            lockColumn = "new,edit,view,submit,audit";
        } else {
            lockColumn = "";
        }
        //创建分摊相关字段
        TextFieldParamContainer itemId = getTextFieldParamContainer("itemid", "itemid", "180px", true, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        // The itemid column gets the visibility flag true, like idstr and personid, so it carries
        // ids for the rows without being a display field.
        allContainer.add(itemId);
        String itemNameStr = ResManager.loadKDString("薪酬项目", "CalResultCoverHelper_3", "swc-hsas-business");
        TextFieldParamContainer itemName = getTextFieldParamContainer("itemname", itemNameStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(itemName);
        String currencyNameStr = ResManager.loadKDString("币种", "CalResultCoverHelper_8", "swc-hsas-business");
        TextFieldParamContainer currencyName = getTextFieldParamContainer("currencyname", currencyNameStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(currencyName);
        String startDateStr = ResManager.loadKDString("分段开始日期", "CalResultCoverHelper_4", "swc-hsas-business");
        DateTimeParamContainer startDate = getDateParamContainer("startdate", startDateStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit");
        allContainer.add(startDate);
        String endDateStr = ResManager.loadKDString("分段结束日期", "CalResultCoverHelper_5", "swc-hsas-business");
        DateTimeParamContainer endDate = getDateParamContainer("enddate", endDateStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit");
        allContainer.add(endDate);
        String coverValueStr = ResManager.loadKDString("覆盖值", "CalResultCoverHelper_6", "swc-hsas-business");
        // The cover value uses the currency precision as its scale, with precision 13 plus that
        // scale.
        DecimalFieldParamContainer coverValue = getDecimalFieldParamContainer("value", coverValueStr, "180px", false, entityMetadata, calResultFeature, currencyPrecision, lockColumn);
        allContainer.add(coverValue);

        if (!calResult) {
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business");
            TextFieldParamContainer memo = getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, calResultFeature, lockColumn, 255);
            allContainer.add(memo);
        }
    }

    private static void addFixedField(EntityMetadata entityMetadata, Features calResultFeature, List<EntryParamContainer> allContainer) {
        //固定字段ID, personId
        TextFieldParamContainer id = getTextFieldParamContainer("idstr", "idstr", "180px", true, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        // Person id columns are locked in every status whatever calResult is, and come first in
        // every layout.
        allContainer.add(id);
        TextFieldParamContainer personId = getTextFieldParamContainer("personid", "personid", "180px", true, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(personId);
        String numberStr = ResManager.loadKDString("档案编号", "CalResultCoverHelper_0", "swc-hsas-business");
        TextFieldParamContainer fileNumber = getTextFieldParamContainer("filenumber", numberStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(fileNumber);
        String nameStr = ResManager.loadKDString("姓名", "CalResultCoverHelper_1", "swc-hsas-business");
        TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(name);
        String empNumberStr = ResManager.loadKDString("工号", "CalResultCoverHelper_2", "swc-hsas-business");
        TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr, "180px", false, entityMetadata, calResultFeature, "new,edit,view,submit,audit", 200);
        allContainer.add(empNumber);
    }

    /**
     * With visible true the visibility is set to an empty string; otherwise it is left at the
     * container default.
     */
    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width, boolean visible, EntityMetadata entityMetadata, Features calResultFeature, int scale, String lockColumn) {
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setZeroShow(true);
        field.setEnableNull(true);
        field.setScale(scale);
        // Same rule as amount columns: precision is 13 plus the scale.
        field.setPrecision(13 + scale);
        field.setLock(lockColumn);
        field.setTextAlign("right");
        if (visible) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(calResultFeature);
        return field;
    }

    private static DateParamContainer getDateParamContainer(String key, String name, String width, boolean visible, EntityMetadata entityMetadata, Features calResultFeature, String lockColumn) {
        DateParamContainer field = new DateParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lockColumn);
        // Region type is always 1 here, so the extra setRegionType in the sum builder sets the
        // same value again.
        field.setRegionType(1);
        if (visible) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(calResultFeature);
        return field;
    }

    /**
     * Sets max length from dataLength. Keys found in fixedField become fixed columns, which covers
     * name, filenumber and empnumber.
     */
    private static TextFieldParamContainer getTextFieldParamContainer(String key, String name, String width, boolean visible, EntityMetadata entityMetadata, Features calResultFeature, String lockColumn, int dataLength) {
        TextFieldParamContainer field = new TextFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lockColumn);
        field.setMaxLength(dataLength);
        if (fixedField.contains(key)) {
            field.setFixed(true);
        }
        if (visible) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(calResultFeature);
        return field;
    }

    /*
     * Builds the row data that a proration cover page caches, as flat string maps. It reads stored
     * cover values from hsas_proratecoverdata, person details from hsas_calperson, and item output
     * currencies from hsbs_salaryitem, and gets a tax lock flag from the remote individual tax
     * service. Rows are joined on an idstr key of the form "personid#itemid#startdate#enddate", with
     * dates formatted as yyyy-MM-dd; getProrationCoverDataMap and assembleProrationCoverCacheData must
     * build this key the same way. The two public assemble methods gather people, cover values and
     * currencies first, then pass them all to assembleProrationCoverCacheData. Separate helpers build
     * per-person simple data, raw calculation values and per-item selectable flags, and no state is
     * kept between calls.
     */
    /**
     * All members are static, and every method runs its own queries, so calls can be made in any
     * order.
     */
    /**
     * 根据选行情况组装差补缓存信息
     * @param taskId
     * @param selectedIdStrList
     * @param exportAll
     * @return
     */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId,
        List<String> selectedIdStrList, boolean exportAll) {
        // Each call creates its own helper bound to the cover data entity; no helper is shared
        // across methods.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter;
        // Export-all takes every cover row of the task, while a selection narrows the query to the
        // rows named by the idstr list.
        if (exportAll) {
            filter = new QFilter("caltaskid", "=", taskId);
        } else {
            filter = getProrationQFilterByIdstrList(selectedIdStrList);
        }
        // caltaskid(核算任务id)，calperson(核算人员id),salaryitem.id(薪资项目id),salaryitem.name，salaryitem.calblock，startdate，enddate，covervalue(差补额),datasource（数据来源）
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        // Each returned row holds one cover amount for one person, one item and one date range.
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // 导出的行对应的人员，用于取人员数据和calstatus（薪酬核算状态）给缓存页面使用
        Set<Long> personIdSet = objects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        // 选中行页面缓存数据Map，可能有些选中的行没有差补数据
        Map<String, String> prorationCoverDataMap = new HashMap<>(16);
        // With export-all, the key set is exactly the queried rows, so every queried row passes
        // the view filter later.
        if (exportAll) {
            prorationCoverDataMap.putAll(prorationCoverMap);
        } else {
            // Every selected idstr gets an entry, with a null value when no stored row matches it.
            // Queried rows whose idstr was not selected have no key, so they are dropped later;
            // selected keys with null values simply produce rows without covervalue.
            selectedIdStrList.stream().forEach(idstr -> {
                prorationCoverDataMap.put(idstr, prorationCoverMap.get(idstr));
            });
        }
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        // The rows to render are the queried cover rows themselves, so each row's person id is
        // read from calperson.
        List<DynamicObject> dataList = objects.stream().collect(Collectors.toList());
        // Currencies are resolved for the items of the queried rows with export-all, else for the
        // item ids parsed from the selected idstr list, using the second '#'-separated field of
        // each entry.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = exportAll
            ? getItemOutCurrencyMap(objects.stream().map(obj -> obj.getLong("salaryitem.id")).collect(Collectors.toSet()))
            : getItemOutCurrencyMap(selectedIdStrList);
        // isView is passed as true, so rows are read by calperson and any row whose idstr is
        // absent from the cover map is skipped.
        return assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList,
            itemOutCurrencyMap, taskId);
    }

    /**
     * 根据选行的idstr，获取选行薪资项目的外币信息
     * @param idList 选行idstr
     * @return
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(List<String> idList) {
        Set<Long> itemIdSet = new HashSet<>(16);
        for (String idstr : idList) {
            // Each idstr must contain at least one '#' so that split[1], the item id, exists; for
            // example "101#7#..." yields item 7. Blank item parts are skipped, and duplicate ids
            // collapse in the set.
            String[] split = idstr.split("#");
            String itemId = split[1];
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        return getItemOutCurrencyMap(itemIdSet);
    }



    /**
     * 组装独立差补缓存信息
     * @return
     */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId,
        List<DynamicObject> personProrationItemList, boolean isView) {
        // 页面上待处理数据的人员id
        Set<Long> personIdSet =
            personProrationItemList.stream().map(person -> person.getLong("calpersonid")).collect(Collectors.toSet());
        // 页面上待处理数据的薪资项目id
        Set<Long> itemIdSet =
            personProrationItemList.stream().map(data -> data.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Lock flags come from the remote tax service. A person missing from the map, which is
        // every person when the call fails, is treated as unlocked.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, new ArrayList<>(personIdSet));
        logger.info("assembleProrationItemCoverDataList_declareStatusMap:{}", declareStatusMap.toString());
        // 个税锁定的人员集合
        List<Long> lockedPersonIdList = new ArrayList<>(10);
        // Only the value "1" counts as locked; "0" and absent entries are kept.
        for (Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
            if (SWCStringUtils.equals("1", entry.getValue())) {
                lockedPersonIdList.add(entry.getKey());
            }
        }
        // 非查看时过滤掉个税锁定的人员
        if (!isView) {
            // Removing locked people here also leaves them out of personDataMap below.
            // assembleProrationCoverCacheData skips any row whose person has no data, so locked
            // people drop out of the result even though dataList still holds their rows.
            personIdSet.removeAll(lockedPersonIdList);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // 待处理人员id和薪资项目id取数
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        // The two in-conditions are independent, so the query returns every stored row for any
        // listed person and any listed item, not just the exact pairs; rows are matched to them
        // later through their idstr keys.
        filter.and("salaryitem.id", "in", itemIdSet);
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        long start = System.currentTimeMillis();
        logger.info("queryProrationCoverData begin");
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        logger.info("queryProrationCoverData end cost:{} ms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // 差补数据map
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        // 页面上待处理数据的人员数据map
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);
        logger.info("getProrationPersonDataMap cost:{} ms", System.currentTimeMillis() - start);

        // When viewing, rows come from the stored cover rows, with the person id under calperson.
        // Otherwise they come from the caller's pending rows, with the person id under
        // calpersonid, and stored values are attached by idstr where they exist.
        List<DynamicObject> dataList;
        // 查看时取查到的差补数据，否则取页面上的待处理数据
        if (isView) {
            dataList = objects.stream().collect(Collectors.toList());
        } else {
            dataList = personProrationItemList;
        }
        // Here currencies are looked up from the item ids of the pending rows, not from idstrs.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        // isView decides which person id field is read and whether rows without a stored cover
        // value are dropped.
        return assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList, itemOutCurrencyMap,
            taskId);
    }

    /**
     * 获取薪资项目的外币金额信息（币别名称，币别对象）
     * @param itemIdSet 薪资项目id集合
     * @return
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(Collection<Long> itemIdSet) {
        Map<Long, Pair<String, DynamicObject>> itemOutCurencyMap = new HashMap<>(itemIdSet.size());
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] itemObjs = itemHelper.query("id,outputcurrency.name, outputcurrency",
            new QFilter[] {new QFilter("id", "in", itemIdSet)});
        for (DynamicObject itemObj : itemObjs) {
            // 币别名称和币别
            String currencyName = itemObj.getString("outputcurrency.name");
            DynamicObject currencyObj = itemObj.getDynamicObject("outputcurrency");
            // 避免空值
            if (SWCStringUtils.isEmpty(currencyName)) {
                currencyName = "";
            }
            // Keyed by item id; items not found in hsbs_salaryitem get no entry.
            itemOutCurencyMap.put(itemObj.getLong("id"), new Pair<>(currencyName, currencyObj));
        }
        return itemOutCurencyMap;
    }

    /**
     * 组装差补缓存信息
     * @return
     */
    private static List<Map<String, String>> assembleProrationCoverCacheData(boolean isView,
        Map<String, String> prorationCoverMap, Map<String, Map<String, String>> personDataMap,
        List<DynamicObject> dataList, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {
        // 最外层的list对应页面有多少行
        List<Map<String, String>> prorationCoverDataList = Lists.newArrayListWithExpectedSize(10);
        // 获取任务核算币别
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // Without a task currency, no row could get a fallback currency name, so the whole result
        // is empty rather than partial.
        if (taskCurrency == null) {
            return prorationCoverDataList;
        }
        // Output order follows dataList, and each accepted row becomes one string map.
        for (DynamicObject obj : dataList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            // 人员id
            String personId = isView ? obj.getString("calperson") : obj.getString("calpersonid");
            // 人员数据map，可能取出来是空
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Rows whose person was not found, or was removed as tax-locked, are skipped.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            // 人员状态
            String calStatus = tempPersonMap.get("calstatus");
            // 薪资项目id
            String itemId = obj.getString("salaryitem.id");
            // 薪资项目外币金额的币别名称
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            // 薪资项目未设置输出币别时取任务币别名称
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");
            // The dates use the same yyyy-MM-dd pattern as getProrationCoverDataMap; otherwise the
            // idstr built below would never match a stored key.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            // 按照idstr格式（personid#itemid#startdate#enddate）拼接
            StringBuilder rowsIdSb = new StringBuilder();
            // 拼接idstr
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#')
                .append(endDate);
            String idStr = rowsIdSb.toString();

            // 查看时屏蔽无差补额的行
            if (isView && !prorationCoverMap.containsKey(idStr)) {
                continue;
            }

            // Each row map carries only display and key fields; calstatus and calblock are copied
            // as raw strings.
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            // 展示人员简单数据
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            // 薪资档案id
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            // 展示薪资项目数据
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            // 展示开始/结束日期
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            // 人员状态
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            personItemMap.put("outcurrencyname", currencyName);
            // 差补金额，可能没有差补数据
            String coverValue = prorationCoverMap.get(idStr);
            // covervalue is left out rather than set to empty when no amount exists, so readers
            // must treat a missing key as no value.
            if (SWCStringUtils.isNotEmpty(coverValue)) {
                personItemMap.put("covervalue", coverValue);
            }
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }


    /**
     * 获取hsas_calperson的人员数据
     * @param personIdSet 人员id集合
     * @return
     */
    public static Map<String, Map<String, String>> getPersonDataMap(Collection<Long> personIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id,filenumber,name,empnumber,calstatus", new QFilter[] {filter});
        // Keys are the person id as a string, matching how assembleProrationCoverCacheData reads
        // ids; people not found in hsas_calperson get no entry.
        Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
        for (DynamicObject personObj : personObjs) {
            String pid = personObj.getString("id");
            Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("filenumber", personObj.getString("filenumber"));
            dataMap.put("name", personObj.getString("name"));
            dataMap.put("empnumber", personObj.getString("empnumber"));
            dataMap.put("calstatus", personObj.getString("calstatus"));
            dataMap.put("salaryfileid", personObj.getString("salaryfile.id"));
            personDataMap.put(pid, dataMap);
        }
        return personDataMap;
    }

    /**
     * 根据查到的差补明细数据，组装差补map
     * @param objects
     * @return
     */
    private static Map<String, String> getProrationCoverDataMap(DynamicObjectCollection objects) {
        // 差补额map，以idstr（personid#itemid#startdate#enddate）为key，covervalue为value
        Map<String, String> prorationCoverMap = Maps.newHashMapWithExpectedSize(10);
        // A null or empty collection yields an empty map.
        if (!SWCListUtils.isEmpty(objects)) {
            for (DynamicObject coverObj : objects) {
                StringBuilder idStrSb = new StringBuilder();
                String personId = coverObj.getString("calperson");
                String itemId = coverObj.getString("salaryitem.id");
                String startDate = SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd");
                String endDate = SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd");
                String coverValue = coverObj.getString("covervalue");
                // The key parts and their order must match assembleProrationCoverCacheData; for
                // example, person 101, item 7 and the two formatted dates give "101#7#start#end".
                // If two rows produce the same key, the later row's value replaces the earlier
                // one.
                idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
                prorationCoverMap.put(idStrSb.toString(), coverValue);
            }
        }
        return prorationCoverMap;
    }

    /**
     * 组装人员表格数据（需要传递到前台缓存的人员简单数据），以减少前台传输数据量
     * @param validCalPersonList 有效人员列表
     * @param taskId 核算任务id
     * @param isView 是否查看，非查看时跳过个税锁定的人员
     * @return 人员表格数据Map <br>
     *         key为人员id；value为人员缓存值Map，包括id，name，filenumber，empnumber，calstatus，taxstatus，salaryfile，locked及排序字段
     */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(
            List<DynamicObject> validCalPersonList,Long taskId,boolean isView) {
        // A LinkedHashMap keeps the caller's list order, for example the file number order
        // returned by getCalPersonData.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(validCalPersonList.size());
        // Empty input returns the empty map without calling the tax service.
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return calPersonSimpleDataMap;
        }
        // 人员id
        List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // One remote call covers all listed people.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId,personIdList);
        
        //排序设置
        Map<String,String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        
        for (DynamicObject obj : validCalPersonList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
         // 查看差补数据的情况下，返回所有人
            if (!isView && SWCStringUtils.equals("1", taxStatus)) {
                continue;
            }
            // A repeated person id reuses the map already stored for it, and its fields are
            // overwritten.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            // taxstatus is the person's own stored field, separate from the locked flag derived
            // from the tax service.
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            //存放个税锁定标识
            dataMap.put("locked", taxStatus);
            
            //排序字段存储
            if(null != sortColumnMap && sortColumnMap.size() > 0) {
                for(String sortKey : sortColumnMap.values()) {
                    // Each sort setting value holds the column name before the first '|'. For
                    // example, "empnumber|..." gives empnumber, which is already set and so is not
                    // overwritten; any other column is read from the person row.
                    String[] split = sortKey.split("\\|");
                    //排序字段
                    String column = split[0];
                    //排序字段不为空且表格中没有
                    if(!SWCStringUtils.isEmpty(column)) {
                        String sortKeyValue = dataMap.get(column);
                        // Only missing or empty columns are filled, so the fixed fields above
                        // always take precedence.
                        if(SWCStringUtils.isEmpty(sortKeyValue)) {
                            dataMap.put(column, obj.getString(column));
                        }
                    }
                }
            }
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        return calPersonSimpleDataMap;
    }

    /**
     * 获取核算结果表的所有因子数据
     * @param taskId 核算任务id
     * @param calResultIdList 核算结果行id集合
     * @return 按人员id和薪资项目id分组的核算结果数据
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String calTableFields =
                "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
        QFilter calTableFilter = new QFilter("caltask", "=", taskId);
        calTableFilter.and("id", "in", calResultIdList);
        // Selecting entry fields returns one flat row per calculation entry, so one result id
        // appears once for each of its salary items.
        DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});
        for (DynamicObject object : calTables) {
            long personId = object.getLong("calpersonid");
            // getOrDefault does not store the new map, which is why the map is put back into
            // calDataMap after each row.
            Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            // 薪资项目id
            data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
            // 同时取四种类型的值
            data.put("numvalue", object.getBigDecimal("hsas_caltableentry.numvalue"));
            data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
            data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
            data.put("calamountvalue", object.getBigDecimal("hsas_caltableentry.calamountvalue"));
            // A second entry for the same person and item replaces the first.
            dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
            calDataMap.put(personId, dataMap);
        }
        return calDataMap;
    }
    
    /**
     * Loads the selected calculation persons that the current user may see under the given app and
     * permission item, sorted by file number ascending.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> selectedRowIdList,String permItemId,String appId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields =
            "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
            "hsas_calperson", permItemId);
        // The data rule filters are combined with the id condition. When none are returned, the
        // always-false condition 1 != 1 makes the query return no rows.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", Integer.valueOf(1)));
        }
        filterList.add(idCondition);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        return calPersonHelper.queryOriginalCollection(fields, filterList.toArray(new QFilter[filterList.size()]), "filenumber asc" );
    }
    
    /**
     * 获取核算任务的人员排序字段设置
     */
    public static Map<String,String> assemblePersonSortColumnMap(Long calTaskId) {
        // assembleCalPersonSimpleDataMap reads the values of this map as strings of the form
        // "column|...".
        CalResultCoverService coverService = new CalResultCoverService();
        return coverService.getPersonSortColumnInfo(calTaskId);
    }
    
    /**
     * 获取人员的个税锁定标识（调个税接口）
     * @param taskId 核算任务id
     * @param calPersonIdList  人员id
     * @return Map<人员id，个税锁定标识(1锁定，0未锁定)>
     */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {
        logger.info("getCalPersonTaxDeclareStatus begin");
        long start = System.currentTimeMillis();
        Map<Long, String> statusResultMap = new HashMap<>(16);
        // An empty list returns at once, without querying the task or calling the service.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return statusResultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObjectCollection taskObjs =
            helper.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
        // The task must exist, because its country id and pay date are read from the first row and
        // sent with the request.
        String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
        Date payDate = taskObjs.get(0).getDate("paydate");
        Map<String, Object> request = new HashMap<>(4);
        // 薪酬核算传 1
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        // The person ids go in as data, and the service reports each one back under srcDataKey.
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);

        Map<String, Object> responese;
        try {
            // Any exception from the remote call is logged and turned into an empty map, so
            // callers then see nobody as locked.
            responese = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService",
                "getDataStatus", new Object[] {request});
        } catch (Exception exception) {
            logger.error("getDataStatus error", exception);
            return statusResultMap;
        }
        if (responese != null && responese.size() != 0) {
            Boolean success = (Boolean)responese.get("success");
            // A response whose success is false, an empty data map, or a null response all give an
            // empty map as well.
            if (!success) {
                logger.error("getDataStatus error,msg={}", responese.get("message"));
                return statusResultMap;
            } else {
                // 获取data对应map
                Map<String, Object> dataMap = (Map<String, Object>)responese.get("data");
                if (null == dataMap || dataMap.size() == 0) {
                    logger.error("无个税返回数据");
                    return statusResultMap;
                }
                Map<String, Object> tempDataMap = null;
                // Each value in data is a per-person map whose srcDataKey holds the person id as a
                // string, parsed below with Long.valueOf.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    tempDataMap = (Map<String, Object>)entry.getValue();
                    String srcDataKey = (String)tempDataMap.get("srcDataKey");
                    // 个税接口返回的字符型的dataStatus
                    String dataState = (String)tempDataMap.get("dataStatus");
                    // 只处理返回成功的人员，srcDataKey为人员id
                    if (!(Boolean)tempDataMap.get("success")) {
                        continue;
                    }
                    String taxState;
                    // 个税数据状态不小于25视为锁定
                    if (SWCStringUtils.isNotEmpty(dataState) && (Integer.parseInt(dataState) >= 25)) {
                        taxState = "1";
                    } else {
                        taxState = "0";
                    }
                    statusResultMap.put(Long.valueOf(srcDataKey), taxState);
                }
                logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", (System.currentTimeMillis() - start));
                return statusResultMap;
            }
        } else {
            logger.error("个税接口返回null");
            return statusResultMap;
        }
    }
    
    /**
     * 根据核算状态和个税状态，组装人员各薪资项目是否可选的标识（1可选，0不可选）
     * @param calPayRollTaskId 任务
     * @param salaryItemMap  所有的薪资项目
     * @param personSimpleDataMap 过滤处理后的人员
     */
    public static void assembleSelectedSalaryItemData(Long calPayRollTaskId, Map<Long, Map<String, String>> salaryItemMap,
        Map<Long, Map<String, String>> personSimpleDataMap) {
        // A null or empty person map leaves nothing to mark.
        if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
            return;
        }
        // Read once per call; when it is disabled, every person and item is marked "1".
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);
        // Flags are written into each person's own map under the salary item id as a string,
        // changing personSimpleDataMap in place.
        for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
                String itemKey = String.valueOf(itemEntry.getKey());
                if (taxCalEnable) {
                    // 待处理的人员核算状态和个税状态
                    String calStatus = personEntry.getValue().get("calstatus");
                    // taxstatus here is the person's stored field, not the locked flag from the
                    // tax service.
                    String taxStatus = personEntry.getValue().get("taxstatus");

                    String calBlock = itemEntry.getValue().get("calblock");
                    // For calblock "1", an item is blocked only when the person is audited and tax
                    // is confirmed. calblock values other than "1" and "0" write no key.
                    if (SWCStringUtils.equals("1", calBlock)) {
                        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                            && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                    if (SWCStringUtils.equals("0", calBlock)) {
                        // For calblock "0", the item is blocked when tax is calculated and the tax
                        // state is gone back or pulled, or when the person is audited and tax is
                        // confirmed. For example, TAX_CALED with PULLED gives "0", and TAX_CALED
                        // with CONFIRM gives "1".
                        boolean flag = (
                            (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                && SWCStringUtils.equals(TaxStateEnum.GOBACK.getCode(), taxStatus))
                                ||
                                (SWCStringUtils.equals(CalStateEnum.TAX_CALED.getCode(), calStatus)
                                    && SWCStringUtils.equals(TaxStateEnum.PULLED.getCode(), taxStatus))
                                ||
                                (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                                    && SWCStringUtils.equals(TaxStateEnum.CONFIRM.getCode(), taxStatus)));
                        if (flag) {
                            personEntry.getValue().put(itemKey, "0");
                        } else {
                            personEntry.getValue().put(itemKey, "1");
                        }
                    }
                } else {
                    personEntry.getValue().put(itemKey, "1");
                }

            }
        }
    }

    /*
     * Supports result cover. It loads salary item settings into caller maps, picks calculation persons
     * by status, data permission and tax declaration, builds proration row keys, reorders person and
     * proration data by configured sort columns, chooses a cover service by cover type and reads an
     * uploaded Excel file. Every read goes through SWCDataServiceHelper on a named entity.
     * Permission-aware person queries join the rules from SWCPermissionServiceHelper with the caller's
     * own filter. Sort columns arrive as "column|asc" or "column|desc" strings and become select
     * fields plus an order-by clause. Besides the logger, no state is shared, but several methods
     * change the maps or lists they receive.
     */
    /**
     * Fills the caller's maps in place, keyed by salary item id, with calblock, datatype, scale,
     * outscale, datalength and dataround read from hsbs_salaryitem. Rows are queried by the map's
     * own keys, so each returned id has a map to write into. Ids with no stored item keep their
     * maps unchanged.
     */
    public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id,outputcurrency.amtprecision";
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // An empty result leaves every map as it was.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }

        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
            // The output currency precision is read as an int and stored as its decimal text, so
            // it is never absent the way the other string fields may be.
            int outScale = obj.getInt("outputcurrency.amtprecision");
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("outscale", outScale + "");
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
    }

    /**
     * Returns the ids of persons that are visible under the data rules of the given permission
     * item and whose calstatus is allowed. With tax calculation on, the three tax error states
     * (push, tax calc, pull) also count as valid. A null or empty input gives an empty list, and
     * the output keeps the query's order.
     */
    public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable, String appId) {
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),CalStateEnum.PUSHTAX_ERROR.getCode(),CalStateEnum.TAXCAL_ERROR.getCode(),CalStateEnum.PULLTAX_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        //根据人员id，获取人员的状态
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        if (!SWCListUtils.isEmpty(personIdList)) {
            QFilter filter = new QFilter("id", "in", personIdList);
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(filter);
            // The permission item id is fixed here, unlike getCalPersonData, which takes it from
            // the caller.
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "4730fc9f000003ae");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                // With no rule list from the permission helper, this condition is always false, so
                // no person is returned rather than every person.
                filterList.add(new QFilter("1", "!=", 1));
            }
            filterList.add(filter);
            logger.info("getValidPersonIdList.filter:{}", filterList.toString());
            DynamicObjectCollection personObjs = calPersonHelper.queryOriginalCollection("id,calstatus", filterList.toArray(new QFilter[filterList.size()]));
            if(SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> idList = new ArrayList<>(personObjs.size());
            for (DynamicObject personObj : personObjs) {
                long personId = personObj.getLong("id");
                String calStatus = personObj.getString("calstatus");
                // Only one of the two status lists is consulted, chosen by taxCalEnable.
                boolean valid = (taxCalEnable && taxOnValidCalStatus.contains(calStatus)) || (!taxCalEnable && taxOffValidCalStatus.contains(calStatus));
                if (valid) {
                    idList.add(personId);
                }
            }
            return idList;
        }
        return new ArrayList<>(0);
    }

    /**
     * Loads calculation persons either for the whole task (selectAll) or for the selected row ids.
     * It always applies the data rules of permItemId and sorts by filenumber ascending. Columns
     * named by the task's sort settings are added to the selected fields, so later in-memory
     * sorting can read them from the returned objects.
     */
    public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll, String permItemId, String appId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append(fields);
        if (sortColumnMap != null && sortColumnMap.size() > 0) {
            for (String sortKey : sortColumnMap.values()) {
                String[] split = sortKey.split("\\|");
                String column = split[0];
                // This is a substring test on the base field list, so a sort column whose text
                // already appears inside it, such as name, is not added twice.
                if (!fields.contains(column)) {
                    fieldSb.append(',').append(column);
                }
            }
        }

        QFilter filter;
        if (selectAll) {
            filter = new QFilter("caltask.id", "=", taskId);
        } else {
            // Outside select-all mode, an empty selection returns an empty array without querying.
            if (SWCListUtils.isEmpty(selectedRowIdList)) {
                return new DynamicObject[0];
            }
            filter = new QFilter("id", "in", selectedRowIdList);
        }
        List<QFilter> filterList = new ArrayList<>(10);
        //业务规则过滤
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(), filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new DynamicObject[0];
        }
        List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
        return objectList.toArray(new DynamicObject[objectList.size()]);
    }

    /**
     * Narrows calPersons to those whose calstatus is allowed for the tax mode, using the same
     * status lists as getValidPersonIdList. It then drops anyone whose tax declare status for the
     * task is "1". Persons missing from the declare status map are kept.
     */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),CalStateEnum.PUSHTAX_ERROR.getCode(),CalStateEnum.TAXCAL_ERROR.getCode(),CalStateEnum.PULLTAX_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),CalStateEnum.PARTIAL_CALED.getCode(),CalStateEnum.ALL_CALED.getCode(),
        		CalStateEnum.PRECAL_ERROR.getCode(),
        		CalStateEnum.AFTERCAL_ERROR.getCode(),CalStateEnum.CANCELCAL_ERROR.getCode());
        List<DynamicObject> validCalPersonList;
        if (taxCalEnable) {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        } else {
            validCalPersonList = Arrays.stream(calPersons).filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).collect(Collectors.toList());
        }
        if(validCalPersonList == null){
            validCalPersonList = new ArrayList<>(0);
        }
        //过滤申报状态为1。
        if (!SWCListUtils.isEmpty(validCalPersonList)) {
            List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
            logger.info("checkValidCalPersonList_declareStatusMap:{}", declareStatusMap.toString());
            // An explicit iterator is used so entries can be removed from the list while it is
            // walked.
            Iterator<DynamicObject> iterator = validCalPersonList.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                Long personId = next.getLong("id");
                String taxStatus = declareStatusMap.get(personId);
                if (SWCStringUtils.equals("1", taxStatus)) {
                    iterator.remove();
                }
            }
        }
        return validCalPersonList;
    }

    /**
     * Builds one key per proration row whose salary item is in itemIdSet, in the form
     * calpersonid#itemId#startdate#enddate with dates formatted yyyy-MM-dd. For example, person 5
     * with item 7 gives "5#7#" followed by the two dates. The set removes repeated rows, so the
     * returned list has no duplicates and no defined order.
     */
    public static List<String> assembleNewVersionProrationList(List<DynamicObject> personProrationItemList, Set<Long> itemIdSet) {
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            Long salaryItemId = dynamicObject.getLong("salaryitem.id");
            if (!itemIdSet.contains(salaryItemId)) {
                continue;
            }
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        return new ArrayList<>(validIdStrSet);
    }

    /**
     * Returns proration records for the salary items that the calculation rule version allows to
     * be result-covered. They are limited to permitted persons of the task in select-all mode, or
     * to calPersonsIdList otherwise. An unknown rule version, or one with no item entries, gives
     * an empty list.
     */
    public  static  List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList, boolean selectAll, Long taskId, String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new ArrayList<>(0);
        }

        List<Long> itemIdList = new ArrayList<>(10);
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject item : calRuleItemEntry) {
            //判断薪酬项目允许结果覆盖
            if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                itemIdList.add(item.getLong("salaryitem.id"));
            }
        }
        helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,salaryitem.number,startdate,enddate";
        QFilter filter;
        if (selectAll) {
            //先根据授权获取到住的人员
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
            List<QFilter> filterList = new ArrayList<>(10);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                filterList.addAll(authorizedDataRuleQFilter);
            } else {
                filterList.add(new QFilter("1", "!=", 1));
            }
            // In select-all mode the person ids come from a separate permission-filtered query,
            // and the record filter is then rebuilt on calpersonid from that result.
            filter = new QFilter("caltask", "=", taskId);
            filterList.add(filter);
            logger.info("personDataAuthFilter:{}", filterList.toString());
            DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
            if (SWCListUtils.isEmpty(personObjs)) {
                return new ArrayList<>(0);
            }
            List<Long> tempPersonIdList = personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            filter = new QFilter("calpersonid", "in", tempPersonIdList);
        } else {
            filter = new QFilter("calpersonid", "in", calPersonsIdList);
        }
        // When no entry allows result cover, no item condition is added, so records for every
        // salary item of those persons are returned.
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and(new QFilter("salaryitem.id", "in", itemIdList));
        }

        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return objects.stream().collect(Collectors.toList());
    }

    /**
     * Reorders personDataInfo, keyed by person id text, into the database order given by the sort
     * columns. The result is a LinkedHashMap so iteration follows that order. Persons that the
     * query does not return are left out.
     */
    public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap, Map<String, Map<String, String>> personDataInfo) {
        Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(Collectors.toList());
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // For example, values ["filenumber|asc", "name|desc"] give fields "id,filenumber,name" and
        // the order-by clause "filenumber asc,name desc". Any direction other than "asc" sorts
        // descending.
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        // Cuts the trailing comma. With no sort columns, the order-by string stays empty.
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return dataMap;
        }

        for (DynamicObject personObj : personObjs) {
            String idStr = personObj.getString("id");
            dataMap.put(idStr, personDataInfo.get(idStr));
        }
        return dataMap;
    }

    /**
     * Returns the ids in the order produced by getOrderByStr for the task. It gets the builder
     * already holding "id" and yields the order-by clause used here. If nothing is found, the
     * input list is returned as it is.
     */
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        String orderByStr = getOrderByStr(taskId,fieldSb);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    /**
     * Regroups proration rows by person and rewrites prorationCoverDataList so the groups follow
     * the database order of persons. Inside each group, rows keep their existing relative order.
     * This removes keys "6" and "7" from the caller's sort map before building the query, so the
     * map is changed for the caller too.
     */
    public static void sortProrationDataList(Map<String, String> personSortColumnMap, List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        Set<Long> personIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        for (Map<String, String> map : prorationCoverDataList) {
            String idstr = map.get("idstr");
            // The first '#' part of idstr is taken as the person id, the same leading part that
            // assembleNewVersionProrationList writes.
            String[] split = idstr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single -> new ArrayList<>(10));
            list.add(map);
        }

        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        for (String sortKey : sortKeyList) {
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);

        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[]{filter}, orderByStr);
        // If no person is found, the list is left exactly as given.
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }

        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // Every returned id came from personIdSet, so each one has a group here. Persons the
            // query does not return lose their rows from the list.
            dataList.addAll(dataMap.get(personId));
        }
        // The list is cleared and refilled in place so the caller's own reference sees the new
        // order.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }

	/**
	 * Sorts in memory by each sort key in turn. The loop counts index down from size to 1, so
	 * sortKeyList.get(size - index) visits keys from first to last. For two keys, index 2 reads
	 * key 0 and index 1 reads key 1. The first key that tells the rows apart decides.
	 */
	private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
		collect.sort((v1, v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
	}

	/**
	 * Compares one column as strings, so the order is lexicographic: "10" sorts before "9". A null
	 * sorts before any value, so it comes first for ascending keys and last for descending keys,
	 * where the operands are swapped to reverse the order.
	 */
	private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
		int compare;
		String[] split = sortKey.split("\\|");
		String column = split[0];
		Comparator<String> nullFirst = Comparator.nullsFirst(Comparator.naturalOrder());
		if (SWCStringUtils.equals("asc", split[1])) {
		    compare = nullFirst.compare(v1.get(column), v2.get(column));
		} else {
			compare = nullFirst.compare(v2.get(column), v1.get(column));
		}
		return compare;
	}

    /**
     * First sorts the rows in memory by all sort keys. It then regroups them by person in database
     * order, which keeps each person's rows in that in-memory order. sortKeyList is built before
     * sortProrationDataList removes keys "6" and "7", so only the in-memory sort uses those two
     * columns.
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap, List<Map<String, String>> personDataList) {
        //需要排序的列集合。
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        sortResultCoverData(personDataList, sortKeyList);
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    /**
     * Maps each person to the set of salary item ids that already have stored cover data. Cover
     * type "2" reads hsas_calresultcoverdata, and any other type reads hsas_proratecoverdata. The
     * item condition is added only when itemIds is not empty. Persons without stored data have no
     * entry.
     */
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList, List<Long> itemIds, String coverType) {
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        //结果直接覆盖
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        if(!SWCListUtils.isEmpty(itemIds)){
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        if(SWCListUtils.isEmpty(objects)){
        	return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            // Creates the set on the first record of a person; later records of the same item add
            // nothing new.
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }

	/**
	 * Cover type "1" gets the proration service. "2" and every other value get the sum service.
	 */
	public static ResultCoverService getResultCoverService(String coverType) {
		ResultCoverService resultCoverService;
		if (SWCStringUtils.equals("2", coverType)) {
		    resultCoverService = new ResultCoverSumService();
		} else if (SWCStringUtils.equals("1", coverType)) {
			resultCoverService = new ResultCoverProrationService();
		} else {
            resultCoverService = new ResultCoverSumService();
        }
		return resultCoverService;
	}

    /**
     * Reads the attachment at url, sending rows numbered 2 or less to dataHead and every later row
     * to dataRow. Each row is a map from column index to cell text. The input stream is closed by
     * try-with-resources, and any failure, including a read error, is rethrown as a KDException
     * with code "readExcelData" and the original message.
     */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in  = service.getInputStream(url)){
            ExcelReader reader = new ExcelReader();
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum()<=2){
                        dataHead.add(row.getData());
                    }else {
                        dataRow.add(row.getData());
                    }
                }
            });
        }catch (Exception ex){
            throw new KDException(ex,new ErrorCode("readExcelData",ex.getMessage()));
        }
    }

    /*
     * Builds the editing grid for fill-in values on a payroll calculation task, in two layouts:
     * proration rows, one per person, salary item and period, and summary rows, one per person with a
     * column per salary item. Page state such as search text, cached rows and row-to-id maps lives in
     * an app cache named after the task id, under keys that carry the task id and the page id.
     * Proration rows are read from that cache, merged first with saved values and then with pending
     * changes, filtered for view mode, and written into the entry collection. While writing, the code
     * fills rowsIdMap (global row index to id string) and lockCellMap (column key to row indexes to
     * lock).
     */
    /**
     * Stores the row-index-to-idstr map under rowsIdMap_<taskId>_<pageId> in the task's cache, and
     * does nothing when no cache exists for the task.
     */
    private static void cacheRowsIdMap(Long taskId, String personPageId, Map<String, String> rowsIdMap) {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey =
            String.format(Locale.ROOT, "rowsIdMap_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, rowsIdMap);
    }

    /**
     * 填充外部填报数据
     */
    private static void addProrationCoverEntryData(Map<String, String> memoChangeData, boolean isView,
        List<String> waitDeletePersonIdList, Map<String, String> rowsIdMap, int pageRows, int pageIndex, int precision,
        DynamicObjectCollection entryEntities, List<Map<String, String>> coverDataList,
        Map<Long, Set<Long>> existPersonItemMap, Map<String, List<Integer>> lockCellMap) {
        // Starts one before the page's first zero-based global row, because the loop increments
        // before use; e.g. pageRows 20, pageIndex 3 starts at 39, so the first row gets index 40.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        for (Map<String, String> dataMap : coverDataList) {
            rowIndex++;
            // personid and itemid must be numeric strings, otherwise Long.valueOf throws
            // NumberFormatException.
            Long personId = Long.valueOf(dataMap.get("personid"));
            Long itemId = Long.valueOf(dataMap.get("itemid"));
            // The row is added before the dates are parsed, so a parse failure leaves a partly
            // filled row in entryEntities.
            DynamicObject singleEntry = entryEntities.addNew();
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", dataMap.get("filenumber"));
            singleEntry.set("name", dataMap.get("name"));
            singleEntry.set("empnumber", dataMap.get("empnumber"));
            singleEntry.set("itemid", itemId);
            singleEntry.set("itemname", dataMap.get("itemname"));
            try {
                singleEntry.set("startdate", SWCDateTimeUtils
                    .parseDate(dataMap.get("startdate"), "yyyy-MM-dd"));
                singleEntry.set("enddate", SWCDateTimeUtils
                    .parseDate(dataMap.get("enddate"), "yyyy-MM-dd"));
            } catch (ParseException e) {
                // A bad yyyy-MM-dd date aborts the whole fill with a KDBizException carrying the
                // full stack trace.
                logger.error("date parse error", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }

            String idStr = dataMap.get("idstr");
            // 填报数据 假设标记为删除了 则不放入
            if (SWCListUtils.isEmpty(waitDeletePersonIdList) || !waitDeletePersonIdList.contains(idStr)) {
                // 填充原来的值
                String coverValue = dataMap.get("covervalue");
                // The literal text "null" is treated like an empty value. The legacy constant 4 is
                // HALF_UP, so "12.345" at precision 2 becomes "12.35", and toPlainString keeps the
                // result out of exponent form.
                if (SWCStringUtils.isNotEmpty(coverValue) && !SWCStringUtils.equals("null", coverValue)) {
                    singleEntry.set("value",
                        new BigDecimal(coverValue).setScale(precision, 4).toPlainString());
                }
            }

            // 填报数据中：备注的更新
            // 如果是查看模式，则不需要从缓存更改为最新
            if (!isView && Objects.nonNull(memoChangeData)) {
                // Looks up the memo by the row's idstr, so a row with no pending memo gets null.
                singleEntry.set("memo", memoChangeData.get(idStr));
            }
            singleEntry.set("idstr", idStr);
            singleEntry.set("currencyname", dataMap.get("outcurrencyname"));

            // Keys are the string form of the global row index, so the same idstr can be found
            // again across pages.
            rowsIdMap.put(rowIndex + "", idStr);

            // 有数据的数据钩稽规则不刷新--锁定
            // 需要锁定的人员
            Set<Long> itemSet = existPersonItemMap.get(personId);
            // A value cell is locked only when this person already has stored data for this exact
            // item; all other rows stay editable.
            if (itemSet == null || itemSet.size() == 0 || !itemSet.contains(itemId)) {
                continue;
            }
            // All proration locks go under the single column key "value", and the list is created
            // on the first lock.
            List<Integer> itemCellList = lockCellMap.computeIfAbsent("value", value -> new ArrayList<>(10));
            itemCellList.add(rowIndex);
        }
    }

    /**
     * 人员数据-系统数据-导入
     */
    public static List<Map<String, String>> getProrationCoverDataForImport(List<Long> personIdList, Long taskId, String appId) {
        // 步骤一：查询人员的数据钩稽项
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // The task and its calrulev object are used without a null check here.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList =
            getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId, appId);
        // If the person has no proration items, the result is an empty list and no salary item
        // query runs.
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return new ArrayList<>(0);
        }
        // 步骤二：查询薪资项目名称
        Set<Long> itemIdSet = personProrationItemList.stream()
            .map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name,number";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<Long, String> itemMap = new HashMap<>(16);
        // When duplicate item names are allowed, the display name is number + separator + name;
        // e.g. number S01, separator "-" and name Bonus give "S01-Bonus". An item with an empty
        // number keeps its plain name.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        String separator = allowDuplicateName ? SWCSalaryParameterServiceHelper.getDuplicateNameSeparator() : null;
        for (DynamicObject obj : objects) {
            String name = obj.getString("name");
            String number = obj.getString("number");
            String displayName = name;
            if (allowDuplicateName && SWCStringUtils.isNotEmpty(number)) {
                displayName = number + separator + name;
            }
            itemMap.put(obj.getLong("id"), displayName);
        }
        // 步骤三：放入数据
        List<Map<String, String>> prorationCoverDataList = new ArrayList<>(personProrationItemList.size());
        for (DynamicObject obj : personProrationItemList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            String personId = obj.getString("calpersonid");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"),
                "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"),
                "yyyy-MM-dd");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Proration items whose person is missing from personDataMap produce no row.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            StringBuilder rowsIdSb = new StringBuilder();
            // The composite id has the form personId#itemId#startDate#endDate with yyyy-MM-dd
            // dates, so one person and item can have several rows, one per period.
            rowsIdSb.append(personId).append('#').append(itemId)
                .append('#').append(startDate).append('#')
                .append(endDate);
            String idStr = rowsIdSb.toString();

            personItemMap.put("idstr", idStr);
            personItemMap.put("filenumber",
                tempPersonMap.get("filenumber"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber",
                tempPersonMap.get("empnumber"));
            // This is null when the item id was not returned by the salary item query.
            personItemMap.put("itemname", itemMap.get(Long.parseLong(itemId)));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);

            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    public static Map<Long, Long> getProrationPersonSalaryfileMap(List<String> personIdStrList) {
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        if (SWCListUtils.isEmpty(personIdStrList)) {
            return personSalaryfileMap;
        }
        // 步骤一：查询数据
        Set<Long> personIdSet = new HashSet<>(16);
        for (String idStr : personIdStrList) {
            // Only the first '#' segment, the person id, is used; a non-numeric segment throws
            // NumberFormatException.
            String[] split = idStr.split("#");
            String personId = split[0];
            // A Set, so several period rows for the same person produce one lookup.
            personIdSet.add(Long.parseLong(personId));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection dynamicObjects =
            helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return personSalaryfileMap;
        }
        // 步骤二：放入数据
        for (DynamicObject personObj : dynamicObjects) {
            long personId = personObj.getLong("id");
            long salaryFileId = personObj.getLong("salaryfile.id");
            // Persons not found in hsas_calperson are absent from the result, and callers get null
            // for them.
            personSalaryfileMap.put(personId, salaryFileId);
        }
        return personSalaryfileMap;
    }



    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId, String personPageId, boolean isView) {
        // 步骤一 从缓存获取固定数据、固定行数据
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s",
            taskId, personPageId);
        // This is the row list cached for this task and page; its maps are changed in place below.
        List<Map<String, String>> prorationCoverDataList = appCache.get(cacheKey, List.class);
        // 取暂存的数据--更改后的数据
        Map<String, Object> prorationCoverChangeDataMap = getProrationChangeData(personPageId,taskId);
        // 步骤二 准备已经填报的数据，填进去固定行数据
        if (SWCListUtils.isEmpty(prorationCoverDataList)) {
            return new ArrayList<>(0);
        }
        List<String> idStrList = prorationCoverDataList.stream()
            .map(single -> single.get("idstr")).collect(Collectors.toList());
        // 查询已经填报的数据
        List<Map<String, String>> existCoverDataList =
            assembleSelectedProrationCoverDataList(taskId, idStrList, isView);
        if (!SWCListUtils.isEmpty(existCoverDataList)) {
            // If two saved rows share an idstr, the later one wins.
            Map<String, Map<String, String>> existDataMap = existCoverDataList.stream().collect(
                Collectors.toMap(key -> key.get("idstr"), Function.identity(), (v1, v2) -> v2));
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Map<String, String> singleMap = existDataMap.get(idstr);
                if (singleMap != null) {
                    dataMap.put("covervalue",
                        singleMap.get("covervalue"));
                } else {
                    // Rows without a saved value lose any covervalue left over from the cache, so
                    // values removed elsewhere do not show again.
                    dataMap.remove("covervalue");
                }
            }
        } else {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                dataMap.remove("covervalue");
            }
        }

        // 填入刷新的数据
        if (Objects.nonNull(prorationCoverChangeDataMap) && prorationCoverChangeDataMap.size() > 0) {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Object coverValue = prorationCoverChangeDataMap.get(idstr);
                if (Objects.nonNull(coverValue)) {
                    // Concatenation turns the stored object into text; e.g. a BigDecimal 12.50
                    // becomes "12.50".
                    dataMap.put("covervalue", coverValue + "");
                }
            }
        }
        // 如果只读取有填报数据的人
        if (isView) {
            // View mode keeps only rows that still have a value after both merges; the iterator is
            // used so rows can be removed while looping.
            Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                if (SWCStringUtils.isEmpty(map.get("covervalue"))) {
                    iterator.remove();
                }
            }
        }
        return prorationCoverDataList;
    }

    /**
     * 填充汇总填报数据
     */
    private static void addSumCoverEntryData(Map<String, String> memoChangeData, Map<String, String> rowsIdMap,
        int precision, boolean isView, int pageRows, DynamicObjectCollection entryEntities, int pageIndex,
        Map<String, Map<String, String>> salaryItemMap, Map<String, Map<String, String>> matchPersonDataMap,
        List<Long> personIdList, Map<Long, Map<Long, Object>> itemDataMap, Map<String, List<Integer>> lockCellMap,
        Map<Long, Set<Long>> existProrationCoverDataMap, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {

        // Same zero-based global index as for proration rows, but it only advances for rows
        // actually added, so skipped persons use no index.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        // 任务界面币别
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // Without a task currency, no summary rows are added at all.
        if (taskCurrency == null) {
            return;
        }
        for (Long personId : personIdList) {
            Map<Long, Object> itemMap = itemDataMap.get(personId);
            // Persons with no item data are skipped in both modes; view mode also skips persons
            // whose item values are all empty.
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if (isView && isEmpty) {
                continue;
            }
            rowIndex++;

            Set<Long> existItemSet = existProrationCoverDataMap.get(personId);
            DynamicObject singleEntry = entryEntities.addNew();
            // Every listed person with item data must have an entry here, keyed by the string form
            // of the person id.
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            String fielNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            // Summary rows use the bare person id as idstr, unlike the composite id of proration
            // rows.
            singleEntry.set("idstr", personId + "");
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fielNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);

            // 填报数据中：备注的更新
            // 如果是查看模式，则不需要从缓存更改为最新
            if (!isView && Objects.nonNull(memoChangeData)) {
                singleEntry.set("memo", memoChangeData.get(personId + ""));
            }
            // Writes the per-item columns, rounds them and records the cells to lock for this row.
            addSumTypeFieldData(rowIndex, singleEntry, salaryItemMap, itemMap, personMap, 
            lockCellMap, precision, existItemSet, itemOutCurrencyMap, taskCurrency);
            // Maps the row index to the person id so edits can be traced back to a person.
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    /**
     * Stores the text under curSearchText_<taskId>_<pageId>; getCacheSearchText and
     * cleanCacheSearchText use the same key. Unlike the getter, it calls the cache without a null
     * check.
     */
    public static void cacheSearchText(String searchText, Long taskId, String personPageId) {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey =
            String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, searchText);
    }

    public static void cleanCacheSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey =
            String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    public static String getCacheSearchText(Long taskId, String pageId) {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Returns "" rather than null, both when the task has no cache and when no text is stored.
        if (appCache == null) {
            return "";
        }
        String cacheKey =
            String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = (String) appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * 检验数据是否全部为空
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        // Stops at the first non-empty value; an empty map counts as all empty.
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!SWCObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * 填充金额、数值、日期字段
     */
    private static void addSumTypeFieldData(int rowIndex, DynamicObject singleEntry,
        Map<String, Map<String, String>> itemMap, Map<Long, Object> itemDataMap,
        Map<String, String> personMap, Map<String, List<Integer>> lockCellMap,
        int precision, Set<Long> existItemSet, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap,
        DynamicObject taskCurrencyObj) {
        // Each salary item becomes column key_<itemId>, and an amount item also gets
        // key_<itemId>_c for its currency; e.g. item 7 fills key_7 and key_7_c.
        for (Map.Entry<String, Map<String, String>> entry : itemMap.entrySet()) {
            String itemId = entry.getKey();
            String key = "key_" + itemId;
            Map<String, String> itemInfoMap = entry.getValue();
            String dataType = itemInfoMap.get("datatype");
            // scale and outscale must be numeric strings for every item, even non-numeric ones, or
            // parseInt throws.
            int scale = Integer.parseInt(itemInfoMap.get("scale"));
            int outScale = Integer.parseInt(itemInfoMap.get("outscale"));
            String dataround = itemInfoMap.get("dataround");
            Object value = itemDataMap.get(Long.valueOf(itemId));
            // 日期字段 直接放
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType) && (value != null)) {
                singleEntry.set(key, value);
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                // 金额字段
                // 求精度 出项精度>0则以出项精度为准，反之则以任务界面的币别精度为准
                int itemPresion = outScale > 0 ? outScale : precision;
                // 获取出项币别
                DynamicObject itemCurrency = itemOutCurrencyMap.get(Long.valueOf(itemId)).getValue();
                // 求币别
                DynamicObject currencyObj = ((itemCurrency == null) || (itemCurrency.getLong("id") <= 0)) ? taskCurrencyObj : itemCurrency;
                singleEntry.set(key + "_c", currencyObj);
				if (value != null) {
                    // Amounts always round with HALF_UP (constant 4), e.g. "1.005" at precision 2
                    // becomes "1.01", whatever the item's dataround is.
                    singleEntry.set(key, new BigDecimal(value.toString()).setScale(itemPresion, 4).toPlainString());
                } else {
                    singleEntry.set(key, value);
                }
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType) && (value != null)) {
                // Numbers use the item's own scale and rounding mode; e.g. dataround 1020 with
                // scale 1 turns 2.79 into "2.7". dataround must be a numeric string.
                singleEntry.set(key, new BigDecimal(value.toString())
                    .setScale(scale, getRoundingMode(Long.parseLong(dataround))).toPlainString());
            } else {
                // Other data types, and null number values, are stored as they are.
                singleEntry.set(key, value);
            }
            // 已有数据的单元格锁定
            if (existItemSet == null || !existItemSet.contains(Long.valueOf(itemId))) {
                continue;
            }
            List<Integer> itemCellList = lockCellMap.computeIfAbsent(key, list -> new ArrayList<>(10));
            itemCellList.add(rowIndex);
        }
    }

    /**
     * 取得舍入规则
     */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        // 1010 maps to HALF_UP, 1020 to DOWN and 1030 to UP; any other id also gets HALF_UP, so no
        // input is rejected.
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

    /**
     * 搜索人员
     */
    public static Map<String, Map<String, String>> getMatchSumPersonDataMap(
        Map<String, Map<String, String>> cachePersonSimpleDataMap, String searchText) {
        // A LinkedHashMap keeps the order of the source map, so filtered persons keep their
        // display order.
        Map<String, Map<String, String>> matchPersonDataMap = new LinkedHashMap<>(16);
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataMap.putAll(cachePersonSimpleDataMap);
            return matchPersonDataMap;
        }
        for (Map.Entry<String, Map<String, String>> entry : cachePersonSimpleDataMap.entrySet()) {
            Map<String, String> valueMap = entry.getValue();
            String name = valueMap.get("name");
            String filenumber = valueMap.get("filenumber");
            String empnumber = valueMap.get("empnumber");
            // Case-sensitive substring match on name, file number or employee number; e.g. "ab"
            // matches "xabc" but not "XAB".
            boolean flag = (SWCStringUtils.isNotEmpty(name) && name.contains(searchText))
                || (SWCStringUtils.isNotEmpty(filenumber) && filenumber.contains(searchText))
                || (SWCStringUtils.isNotEmpty(empnumber) && empnumber.contains(searchText));
            if (flag) {
                matchPersonDataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return matchPersonDataMap;
    }

    public static List<Map<String, String>> getMatchProrationPersonDataList(List<Map<String, String>> personDataList, String searchText) {
        List<Map<String, String>> matchPersonDataList = new ArrayList<>(10);
        if (SWCStringUtils.isEmpty(searchText)) {
            // A blank search returns a new list holding the same row maps, not copies.
            matchPersonDataList.addAll(personDataList);
            return matchPersonDataList;
        }
        for (Map<String, String> data :personDataList) {
            String name = data.get("name");
            String fileNumber = data.get("filenumber");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            // Also matches the item name, so searching by salary item narrows proration rows.
            boolean filter = (SWCStringUtils.isNotEmpty(name) && name.contains(searchText))
                    || (SWCStringUtils.isNotEmpty(fileNumber) && fileNumber.contains(searchText))
                    || (SWCStringUtils.isNotEmpty(empNumber) && empNumber.contains(searchText))
                    || (SWCStringUtils.isNotEmpty(itemName) && itemName.contains(searchText));
            if (filter) {
                matchPersonDataList.add(data);
            }
        }
        return matchPersonDataList;
    }

    /**
     * 填报工资项目数据
     */
    public static Map<Long, Map<Long, Object>> assembleSalaryItemDataMap(List<String> waitDeletePersonIdList,
        Map<String, Map<String, Object>> changeData, List<Long> personIds, List<Long> itemIds) {
        // The result of the first step, built from persons, items and the wait-delete list, is
        // passed to the second step together with changeData, so this order must be kept.
        Map<Long, Map<Long, Object>> coverResultMap =
            assembleCoverResultMap(waitDeletePersonIdList, personIds, itemIds);
        Map<Long, Map<Long, Object>> itemDataMap = assembleItemDataMap(personIds, changeData, coverResultMap);
        return itemDataMap;
    }

    public static Map<String, String> assembleExportDescInfo(Long calTaskId) {
        Map<String, String> exportDescInfo = new HashMap<>(16);
        // 任务名称、薪资组、核算场景、核算类型(标准薪资核算、独立薪资核算)、薪资日期(薪资核算周期)、核算次数
        HSASCalListHelper helper = new HSASCalListHelper();
        // The task info is used without a null check.
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        // Formats the payroll date as six-digit year-month (yyyyMM).
        exportDescInfo.put("payrollDate",
            SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        // taskType and calCount hold the raw stored strings, not display text.
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));
        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.name"));
        return exportDescInfo;
    }


    public static Map<String, Object> getTaskCurrencyPrecision(Long calTaskId) {
        Map<String, Object> taskMap = new HashMap<>(2);
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields =
            "name,payrollgroupv.currency.amtprecision,payrollgroupv.currency.id,payrollgroupv.currency.name";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        // An unknown task gives an empty map, so callers must check that "precision" and
        // "currencyId" are present.
        if (taskInfo == null) {
            return taskMap;
        }
        // Read from the payroll group version's currency; an Integer and a Long are stored in the
        // map.
        int precision = taskInfo.getInt("payrollgroupv.currency.amtprecision");
        Long currencyId = taskInfo.getLong("payrollgroupv.currency.id");
        taskMap.put("precision", precision);
        taskMap.put("currencyId", currencyId);
        taskMap.put("name", taskInfo.getString("name"));
        taskMap.put("currencyname", taskInfo.getString("payrollgroupv.currency.name"));
        return taskMap;
    }


    public static DynamicObject getTaskCurrencyObj(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields =
                "id,payrollgroupv.currency";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        // Returns null for an unknown task, and addSumCoverEntryData then adds no rows.
        if (taskInfo == null) {
            return null;
        }

        return taskInfo.getDynamicObject("payrollgroupv.currency");
    }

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
    /**
     * Stateless static utilities; the logger is the only field.
     */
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

    /*
     * Builds the data shown for a payroll calculation task's cover views, and caches it per task.
     * Person ids come from cover records or from calculation persons the current user may see, and
     * permission, task, cover-type and search filters narrow them. Person records are then loaded with
     * the task's sort columns, flattened into string maps keyed by person id or by a composite row id,
     * and people whose salary item data is all empty are dropped. Page results and counts are stored
     * in a per-task app cache named calResultCover_<taskId>. The put, get and remove methods must
     * build their keys in the same format or they will miss each other's entries.
     */
    /**
     * Helpers that assemble and cache calculation result cover data (person, proration and salary item records) for tasks.
     */
    /**
     * 组装人员小模型数据，包含锁定状态
     * 
     * @param itemDataMap
     *            已计算数据
     * @param calPersonDyObjList
     *            人员信息
     * @param taskId
     *            任务ID
     * @param personPageId
     *            页面ID
     * @return
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
        List<DynamicObject> calPersonDyObjList, Long taskId, String personPageId) {
        // 所有人员小模型数据Map，key personid,value person info
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        // The map is sized from calPersonDyObjList before this check, so the list must be
        // non-null; an empty list yields an empty map.
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }
        // 本次查询人员ID
        List<Long> personIdList =
            calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // The lock state comes from the tax declare status per person id and is stored under
        // "locked"; a person missing from that map gets a null value.
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);

        // 组装本次查询人员数据
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
            // Keys are the person id as a string, while itemDataMap is keyed by Long. If the list
            // holds the same person twice, the existing map is reused and the later object's
            // values overwrite the earlier ones.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(String.valueOf(personId), new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            // The salary file id is read from the related "salaryfile.id" field and stored under
            // the key "salaryfile".
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            dataMap.put("locked", taxStatus);
            calPersonSimpleDataMap.put(String.valueOf(personId), dataMap);
        }

        // 查询缓存的子项信息
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // With no cached salary items for this page, every person is returned and the non-empty
        // item filter is skipped.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }
        // Cached item keys are numeric strings; a non-numeric key makes parseLong throw
        // NumberFormatException.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        // 查询本次格式化的人员的已使用字段数据
        Map<Long, Map<Long, Object>> itemDataMapTemp =
            assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        // 合并已计算数据
        itemDataMap.putAll(itemDataMapTemp);
        // 过滤子项数据全部为空的人员
        return assembleSumItemDataMap(itemDataMap, calPersonSimpleDataMap);
    }

    /**
     * 组装人员已使用子项记录的唯一标识idstr(key)与记录详细数据(value)的Map
     * 
     * @param calPersonSimpleDataMap
     * @param objects
     * @param taskId
     * @return
     */
    private static Map<String, Map<String, String>> assembleProrationObjDataMap(
        Map<String, Map<String, String>> calPersonSimpleDataMap, List<DynamicObject> objects, Long taskId) {
        // 转换为<人员ID#子项ID#开始日期#结束日期,子项Map>的数据结构
        // 定义组装后的数据Map
        Map<String, Map<String, String>> prorationDataMap = Maps.newLinkedHashMapWithExpectedSize(objects.size());
        // 查询子项货币
        Set<Long> itemIdSet = objects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Each pair's key is read as the item's output currency name; the task currency's name is
        // the fallback when that key is empty.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        // 默认币别，当查询不到指定货币时使用默认货币
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // 任务币别为空时直接返回
        if (taskCurrency == null) {
            // Without a task currency, no rows are built even when objects is non-empty.
            return prorationDataMap;
        }

        // Each record becomes or joins one row, in record order, because the result is a
        // LinkedHashMap.
        for (DynamicObject obj : objects) {
            String personId = obj.getString("calperson");
            // 表示当前组装的人员已被查询条件过滤，不组装对应的数据
            Map<String, String> tempPersonMap = calPersonSimpleDataMap.get(personId);
            // Records for persons absent from calPersonSimpleDataMap were removed by the person
            // query filters, so they produce no row.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");

            String itemId = obj.getString("salaryitem.id");
            // Every item id in objects is expected to have an entry in itemOutCurrencyMap, since
            // getKey is called on the lookup result directly.
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            // 子项货币为空时，取默认
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");

            // Both dates are formatted as yyyy-MM-dd text, so the same period always gives the
            // same row id.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            StringBuilder rowsIdSb = new StringBuilder();
            // 拼接行id，需保持唯一
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            // For example, person 1001 and item 2002 give "1001#2002#<start>#<end>". A row is
            // unique only per person, item and period.
            String idStr = rowsIdSb.toString();

            // 组装行数据
            Map<String, String> personItemMap = prorationDataMap.computeIfAbsent(idStr, single -> new HashMap<>(16));
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            // 工资项目计算块
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            // The cover value is kept as the record's raw string, with no currency or number
            // formatting applied.
            personItemMap.put("covervalue", obj.getString("covervalue"));
            personItemMap.put("outcurrencyname", currencyName);
        }
        return prorationDataMap;
    }

    /**
     * 组装汇总铺底明细
     * 
     * @param itemDataMap
     *            已使用的子项Map
     * @param calPersonSimpleDataMap
     *            已用人员信息Map
     * @return
     */
    private static Map<String, Map<String, String>> assembleSumItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
        Map<String, Map<String, String>> calPersonSimpleDataMap) {
        // 过滤子项数据全部为空的人员
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        // Walking the person map in its own order and writing into a LinkedHashMap keeps the
        // person order of the input.
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            // Person keys are strings here and item data keys are Long, so the key is parsed to
            // match.
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(entry.getKey()));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            // A person is kept only if it has at least one item entry and checkItemDataEmpty
            // reports that the entries are not all empty.
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }
        return resultDataMap;
    }

    /**
     * 查询符合过滤条件的人员ID（根据任务、权限项、搜索文本和覆盖类型过滤）
     * 
     * @param taskId
     *            任务ID
     * @param permItemId
     *            权限项ID
     * @param calPersonIdList
     *            已有的人员ID列表
     * @param searchText
     *            搜索文本
     * @param coverType
     *            覆盖类型
     * @param appId
     *            应用编码
     * @return
     */
    public static List<Long> getCoverDataPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList,
        String searchText, String coverType, String appId) {
        // Cover records live in hsas_coverdata. Each record carries one person, so a person with
        // several records appears several times before de-duplication.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_coverdata");
        // 查询铺底数据-查询人员
        List<QFilter> filterList =
            getCoverDataFilter(taskId, permItemId, calPersonIdList, searchText, coverType, appId);

        // Only the calperson field is selected, because the result is just person ids; all filters
        // are combined with AND.
        DynamicObjectCollection coverDataObjs =
            helper.queryOriginalCollection("calperson", filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return new ArrayList<>(0);
        }
        // De-duplicating through a set removes repeated person ids, but the order of the returned
        // list is not defined.
        Set<Long> personIdSet =
            coverDataObjs.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        return new ArrayList<>(personIdSet);
    }

    /**
     * 获取过滤条件
     * 
     * @param taskId
     *            任务ID
     * @param permItemId
     *            权限项ID
     * @param calPersonIdList
     *            人ID过滤
     * @param searchText
     *            搜索框文本
     * @param coverType
     *            覆盖类型
     * @param appId
     *            应用编码
     * @return
     */
    private static List<QFilter> getCoverDataFilter(Long taskId, String permItemId, List<Long> calPersonIdList,
        String searchText, String coverType, String appId) {
        // The returned filters are applied together with AND by the query that uses them.
        List<QFilter> filterList = new ArrayList<>(10);

        // 获取当前登录人有权限的人员ID列表
        List<Long> validDataAuthPersonIdList =
            getValidDataAuthPersonIdList(taskId, permItemId, calPersonIdList, appId);
        // With no permitted persons, the always-false condition "1 != 1" makes the query match
        // nothing instead of leaving persons unrestricted.
        if (!SWCListUtils.isEmpty(validDataAuthPersonIdList)) {
            filterList.add(new QFilter("calperson", "in", validDataAuthPersonIdList));
        } else {
            // 没有权限，查询不到
            filterList.add(new QFilter("1", "!=", 1));
        }
        // 覆盖类型
        filterList.add(new QFilter("covertype", "=", coverType));
        // Search text is matched as a substring against the file number, the employee name or the
        // employee number. For example, "abc" becomes "%abc%" on each of the three fields, and
        // these are joined with OR.
        if (SWCStringUtils.isNotEmpty(searchText)) {
            QFilter filterLike = new QFilter("salaryfile.number", "like", '%' + searchText + '%');
            filterLike.or("salaryfile.employee.name", "like", '%' + searchText + '%');
            filterLike.or("salaryfile.employee.empnumber", "like", '%' + searchText + '%');

            filterList.add(filterLike);
        }
        return filterList;
    }

    /**
     * 查询当前用户有数据权限的人员ID
     * 
     * @param taskId
     * @param permItemId
     * @param appId
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId, String appId) {
        // Passing null for the person id list means the result is limited only by permission and
        // task.
        return getValidDataAuthPersonIdList(taskId, permItemId, null, appId);
    }

    /**
     * 查询当前用户有数据权限且符合业务过滤的人员ID, 在查询铺底数据时使用
     * 
     * @param taskId
     * @param permItemId
     * @param calPersonIdList
     * @param appId
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList, String appId) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> filterList = new ArrayList<>(10);
        // 获取用户有权限的人员信息Id
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        // A null permission filter makes the query match nothing. A non-null empty list adds no
        // condition, so only the task filter applies.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The optional id restriction is ANDed into the task filter, so the results are this
        // task's persons within the given ids.
        QFilter filter = new QFilter("caltask", "=", taskId);
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            filter.and(new QFilter("id", "in", calPersonIdList));
        }
        filterList.add(filter);
        // The full filter list, permission rules included, is written to the info log on every
        // call.
        logger.info("getValidDataAuthPersonIdList.filter:{}", filterList.toString());
        DynamicObjectCollection personObjs =
            personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // Ids are returned in the order the query returns them; no rows gives an empty list, never
        // null.
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据任务查询覆盖数据中的人员ID
     * 
     * @param taskId
     * @param coverType
     *            2-查询hsas_calresultcoverdata，其他-查询hsas_proratecoverdata
     * @return
     */
    public static List<Long> getResultCoverDataPersonIdList(Long taskId, String coverType) {
        SWCDataServiceHelper helper;
        QFilter filter;
        // Cover type "2" reads hsas_calresultcoverdata, whose task field is caltask. Any other
        // value reads hsas_proratecoverdata, whose task field is caltaskid.
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            filter = new QFilter("caltask", "=", taskId);
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
            filter = new QFilter("caltaskid", "=", taskId);
        }
        DynamicObjectCollection coverPersonObjs =
            helper.queryOriginalCollection("calperson", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverPersonObjs)) {
            return new ArrayList<>(0);
        }
        logger.info("query person end");
        // Ids are not de-duplicated, so a person appears once per cover record of the task.
        List<Long> personIdList = new ArrayList<>(coverPersonObjs.size());
        for (DynamicObject coverPersonObj : coverPersonObjs) {
            personIdList.add(coverPersonObj.getLong("calperson"));
        }
        logger.info("assemble personid end");
        return personIdList;
    }

    /**
     * 组装铺底明细数据，最终只显示部分人员
     * 
     * @param personDataList
     *            人员信息小模型列表
     * @param taskId
     *            任务ID
     * @param prorationDataList
     *            要组装的本次分页数据
     * @return
     */
    public static List<Map<String, String>> assembleProrationDataList(List<DynamicObject> personDataList, Long taskId,
        List<DynamicObject> prorationDataList) {
        // 组装人员小模型Map，key:personId
        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);
        // 整合子项记录到人员信息Map中，key:"idstr"
        Map<String, Map<String, String>> prorationDataMap =
            assembleProrationObjDataMap(tempDataMap, prorationDataList, taskId);
        // Rows come back in the order they were first built, which is the order of
        // prorationDataList.
        return prorationDataMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 只在查看时查询使用
     * 
     * @param personIdList
     *            人员ID过滤
     * @param taskId
     *            任务ID
     * @param searchText
     *            搜索框文本
     * @param personPageId
     *            页面ID
     * @param appId
     *            应用编码
     */
    public static List<Map<String, String>> assembleProrationDataList(List<Long> personIdList, Long taskId,
        String searchText, String personPageId, String appId) {
        // The task's calrulev object supplies the rule id used to look up proration item data
        // below.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        // 查询人员小模型
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjList(personIdList, taskId, searchText, appId);
        // When search or permission leaves no person, the rule and item queries below are not run.
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return new ArrayList<>(0);
        }

        // 封装参数
        List<Long> idList =
            calPersonDyObjList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // Only the ids that passed the search and permission filters are used, not the caller's
        // original personIdList.
        List<DynamicObject> prorationItemDataList =
            getProrationItemDataList(calRuleHisObj.getLong("id"), idList, false, taskId, appId);
        List<Map<String, String>> list = CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemDataList, true);
        return list;
    }

    /**
     * 获取缓存的覆盖数据数量，无缓存时为0
     * 
     * @param taskId
     * @param personPageId
     * @param coverType
     * @return
     */
    private static int getCacheResultCoverDataCount(Long taskId, String personPageId, String coverType) {
        // The cache region holds one task; the key also carries the page id and cover type. For
        // example, task 7, page "p1" and type "2" give "resultcoverdatacount_7_p1_2".
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        // A missing count and a missing cache region both read as 0.
        return count == null ? 0 : count;
    }

    /**
     * The search text key holds only task and page id, so each page keeps one saved search text;
     * an absent value is returned as an empty string.
     */
    private static String getCacheViewSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        String searchText = appCache.get(searchCacheKey, String.class);
        return searchText == null ? "" : searchText;
    }

    /**
     * 缓存覆盖数据数量
     * 
     * @param taskId
     * @param personPageId
     * @param count
     * @param coverType
     */
    private static void cacheResultCoverDataCount(Long taskId, String personPageId, int count, String coverType) {
        // This key format must match getCacheResultCoverDataCount and
        // removeResultCoverDataCountCache exactly, or counts are written where they are never read
        // or removed.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        appCache.put(cacheKey, count);
    }

    /**
     * 移除缓存cnt
     * 
     * @param taskId
     * @param personPageId
     * @param coverType
     */
    public static void removeResultCoverDataCountCache(Long taskId, String personPageId, String coverType) {
        // Removing only this page's and cover type's count forces the next read to return 0 until
        // a new count is cached.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, personPageId, coverType);
        appCache.remove(cacheKey);
    }

    /**
     * 获取人员排序字段及排序信息（任务），排序字段追加到fieldSb
     *
     * @param taskId
     * @param fieldSb
     * @return
     */
    private static String getOrderByStr(Long taskId, StringBuilder fieldSb) {
        // Each sort column value must have the form "column|sortType", and the pipe is escaped
        // because split takes a regex. For example, "name|asc" and "empnumber|desc" append
        // ",name,empnumber" to fieldSb and give "name asc,empnumber desc".
        StringBuilder orderBySb = new StringBuilder();

        // 人员字段排序
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        List<String> sortKeyList = new ArrayList<>(sortColumnMap.values());
        for (String sortKey : sortKeyList) {
            // column|sortType
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            if (SWCStringUtils.isEmpty(column)) {
                continue;
            }
            // Sort columns are added to the select list so that the load also fetches the columns
            // it orders by.
            fieldSb.append(',').append(column);
            // Only the exact text "asc" sorts ascending; any other sort type, empty included,
            // gives descending.
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // This drops the trailing comma. With no usable column the result is an empty string,
            // meaning no ordering.
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }
        return orderByStr;
    }

    /**
     * 查看时组装汇总结果的人员信息，过滤子项数据全部为空的人员
     * 
     * @param personIdList
     *            人员ID过滤
     * @param taskId
     *            任务ID
     * @param searchText
     *            搜索框文本
     * @param personPageId
     *            页面ID
     * @param appId
     *            应用编码
     * @return
     */
    public static Map<String, Map<String, String>> assembleSumPersonDataMapForView(List<Long> personIdList, Long taskId,
        String searchText, String personPageId, String appId) {
        // 条件查询的人员信息
        System.currentTimeMillis();
        // The query applies permission, task and search filters to the given ids; when nothing
        // matches, the item data query below is skipped.
        List<DynamicObject> personDataList = getCalPersonDyObjList(personIdList, taskId, searchText, appId);
        if (SWCListUtils.isEmpty(personDataList)) {
            return new HashMap<>(0);
        }

        Map<String, Map<String, String>> tempDataMap = assembleCalPersonSimpleDataMap(personDataList, taskId, true);

        // 获取缓存子项信息
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Unlike assemblePersonDataMap, this path assumes the cached salary item map is present.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        // 查询人员子项数据
        Map<Long, Map<Long, Object>> itemDataMap = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        // 过滤子项数据全部为空的人员
        Map<String, Map<String, String>> resultDataMap = assembleSumItemDataMap(itemDataMap, tempDataMap);
        return resultDataMap;
    }

    /**
     * 根据点击页码的页码大小和人员ID查询铺底数据
     * 
     * @param personIdList
     *            本页的人员ID
     * @param pageSize
     *            页码大小
     * @param pageIndex
     *            页码
     * @return
     */
    private static List<DynamicObject> getProrationDataDyObjListByPageSize(List<Long> personIdList, int pageSize,
        int pageIndex) {
        // These fields are what the proration row builders read, including the salary item
        // calblock and the cover value.
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource,salaryfile.number";
        QFilter filter = new QFilter("calperson", "in", personIdList);
        DynamicObject[] prorationDataObjs =
            BusinessDataServiceHelper.load("hsas_proratecoverdata", fields, new QFilter[] {filter},
                "salaryfile.number asc", pageIndex - 1, pageSize);
        if (prorationDataObjs == null || prorationDataObjs.length == 0) {
            return new ArrayList<>(0);
        }
        // 已排序
        return new ArrayList<>(Arrays.asList(prorationDataObjs));
    }

    /**
     * 根据分页数量和页码查询本页的人员信息
     * 
     * @param personIdList
     *            总人员列表
     * @param taskId
     *            任务ID
     * @param pageSize
     *            页码大小
     * @param pageIndex
     *            页码
     * @return
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> personIdList, Long taskId, int pageSize,
        int pageIndex) {
        // The select list is mutable because getOrderByStr appends the task's sort columns to it.
        QFilter personFilter = new QFilter("id", "in", personIdList);

        // 页面虽未显示，但查询中需要，列表不展示
        StringBuilder fields = new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");

        // This must run before fields.toString(), or the sort columns would be ordered by without
        // being selected.
        String orderByStr = getOrderByStr(taskId, fields);

        DynamicObject[] personObjs =
            BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), new QFilter[] {personFilter},
                orderByStr, pageIndex - 1, pageSize);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Loads all given persons in a single query with the task's sort order, with no paging and no
     * batching.
     */
    private static List<DynamicObject> getCalPersonDyObjList(Long taskId, List<Long> personIdList) {
        // 查询人员数据
        QFilter personFilter = new QFilter("id", "in", personIdList);
        // 页面虽未显示，但查询中需要，列表不展示
        StringBuilder fields =
            new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
        // 获取排序字段及排序信息
        String orderByStr = getOrderByStr(taskId, fields);

        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(),
            new QFilter[] {personFilter}, orderByStr);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Ids are queried in batches of 10000; for example, 25000 ids run three loads of 10000, 10000
     * and 5000. Sorting applies within each batch, so the result is the batches joined in order.
     */
    private static List<DynamicObject> getCalPersonDyObjList(List<Long> personIdList, Long taskId, String searchText, String appId) {
        // 人员过多时，分多次查询
        List<List<Long>> split = SWCListUtils.split(personIdList, 10000);
        // 所有人员小模型数据
        List<DynamicObject> personObjList = new ArrayList<>(personIdList.size());
        for (List<Long> personIds : split) {
            List<QFilter> calPersonFilters = getCalPersonFilters(personIds, taskId, searchText, appId);
            // 页面虽未显示，但查询中需要，列表不展示
            StringBuilder fields =
                new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
            String orderByStr = getOrderByStr(taskId, fields);
            QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
            DynamicObject[] personObjs = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), filters, orderByStr);
            // Empty batches add nothing, so the result may be shorter than personIdList or empty,
            // but never null.
            if (personObjs != null && personObjs.length > 0) {
                personObjList.addAll(Arrays.asList(personObjs));
            }
        }
        return personObjList;
    }

    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String personPageId,
        boolean isView) {
        // The region name must match the one used by updateSumCachePersonDataMap for the same
        // task.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        if (appCache == null) {
            return new HashMap<>(0);
        }

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        // The cached value is read back as a raw Map and assumed to hold person id keys mapped to
        // string field maps.
        Map<String, Map<String, String>> personSimpleDataMap = appCache.get(cacheKey, Map.class);
        if (personSimpleDataMap == null) {
            return new HashMap<>(0);
        }
        // For viewing, persons whose cached salary items are all empty are filtered out. Otherwise
        // the cached map is returned unchanged, which is the same object held in the cache.
        if (isView) {
            // 查询缓存子项信息
            Map<String, Map<String, String>> salaryItemMap =
                getCacheSalaryItemMap(taskId, personPageId);

            // The pending delete entries for this page are passed to the item data query; the
            // other callers pass an empty list.
            List<String> waitDeleteData = getWaitDeleteData(personPageId, taskId);
            List<Long> itemIds = salaryItemMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            // 子项数据不全为空的人员
            Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
            // 查询相关子项的数据
            List<Long> personIdList = personSimpleDataMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            Map<Long, Map<Long, Object>> coverDataMap = assembleCoverResultMap(waitDeleteData, personIdList, itemIds);
            // The view result is a HashMap, so the cached person order is not kept in this branch.
            for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
                Map<Long, Object> dataMap = coverDataMap.get(Long.parseLong(entry.getKey()));
                if (dataMap == null || dataMap.size() == 0) {
                    continue;
                }
                boolean isEmpty = checkItemDataEmpty(dataMap);
                if (isEmpty) {
                    continue;
                }
                personDataMap.put(entry.getKey(), entry.getValue());
            }
            return personDataMap;
        } else {
            return personSimpleDataMap;
        }
    }

    /**
     * 更新人员小模型缓存
     * 
     * @param personMap
     *            更新数据
     * @param taskId
     *            任务ID
     * @param personPageId
     *            页面ID
     */
    public static void updateSumCachePersonDataMap(Map<String, Map<String, String>> personMap, Long taskId,
        String personPageId) {
        // The whole map replaces whatever this page held before; getCachePersonSimpleDataMap reads
        // the same key.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personMap);
    }

    /**
     * 更新子项明细缓存
     * 
     * @param personDataList
     * @param taskId
     * @param personPageId
     */
    public static void updateProrationCachePersonDataMap(List<Map<String, String>> personDataList, Long taskId,
        String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        // Stored apart from the person map under its own prorationCoverData key, one list per task
        // and page.
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personDataList);
    }

    /*
     * Supports the payroll result-cover flow. It sizes the paged grid from per-task app cache entries,
     * finds form controls, and builds salary-item and task-info maps from stored records. It also
     * narrows a list of calculation-person ids to those the current user may view. From each person's
     * calculation status and the calculation block of changed salary items, it picks persons for the
     * cancel and recalculate lists and starts runs through CalTableCalService with parameters from
     * CalResultCoverService. All methods are static, and shared data lives in the page cache and in an
     * app cache region keyed by task id.
     */
    /**
     * Every member is static and the only field is the logger, so calls share no mutable state through
     * this class.
     */
    /**
     * 获取行数
     * @param pageCache
     * @param taskId
     * @param personPageId
     * @param coverType
     * @param isView
     * @return
     */
    public static int getRowCount(IPageCache pageCache, Long taskId, String personPageId, String coverType, boolean isView) {
        // The three cache reads are keyed by task and page id; isView selects the person map and
        // proration list, while the search text read ignores it.
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, isView);
        List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(taskId, personPageId, isView);
        String searchText = getCacheSearchText(taskId, personPageId);
        int rowCount;
        // Cover type "2" counts entries of the person map, narrowed by the search text when one is
        // set. Any other cover type counts the proration rows that match the search text, which is
        // passed on even when empty.
        if (SWCStringUtils.equals("2", coverType)) {
            if (personSimpleDataMap.size() == 0) {
                // An empty person map returns 0 here without writing "rowCount" to the page cache,
                // so a value stored by an earlier call stays there.
                return 0;
            }
            if (SWCStringUtils.isNotEmpty(searchText)) {
                personSimpleDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
            }
            rowCount = personSimpleDataMap.size();
        } else {
            List<Map<String,String>> matchProrationPersonDataList = getMatchProrationPersonDataList(prorationCoverDataList, searchText);
            rowCount = matchProrationPersonDataList.size();
        }
        // The count is stored as a decimal string, e.g. 37 becomes "37", for later reads from the
        // page cache.
        pageCache.put("rowCount", rowCount + "");
        return rowCount;
    }
    /**
     * 获取缓存结转薪资项目信息
     * @param calTaskId
     * @param pageId
     * @return
     */
    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long calTaskId, String pageId) {
        // Each task has its own app cache region named after its id; if the region does not exist,
        // the salary-item map is empty.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        if (appCache == null) {
            return new HashMap<>(0);
        } else {
            // The entry key combines task id and page id, so two pages on the same task keep
            // separate maps. A missing entry also yields an empty map, so callers never receive
            // null.
            String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, pageId);
            Map<String, Map<String, String>> salaryItemMap = (Map)appCache.get(cacheKey, Map.class);
            return salaryItemMap == null ? new HashMap<>(0) : salaryItemMap;
        }
    }
    /**
     * Depth-first search that checks each control's own key before its children. A container whose
     * key matches wins over a matching child, and the first hit in list order is returned; null
     * means no match at any depth.
     */
    public static Control findControl(List<Control> controls, String key) {
        Iterator<Control> controlIterator = controls.iterator();
        while(controlIterator.hasNext()) {
            Control control = controlIterator.next();
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }
            if (control instanceof Container) {
                Control subResult = findControl(((Container)control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }
    /**
     * Unlike findControl, this looks only at the given list and not inside containers. It returns
     * the position of the first match, or -1 when nothing matches or the list is empty.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;

        String target;
        for (int i = 0; i < controls.size(); ++i) {
            Control control = controls.get(i);
            target = control.getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }

        return index;
    }
    /**
     * Returns positions 0 to size-1 in order, e.g. three rows give {0, 1, 2}; an empty collection
     * gives an empty array.
     */
    public static int[] getRowIndex(DynamicObjectCollection rows) {
        int[] rowIndexes = new int[rows.size()];

        for (int i = 0; i < rows.size(); ++i) {
            rowIndexes[i] = i;
        }

        return rowIndexes;
    }
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        // LinkedHashMap keeps the order of the rule's item entries; a salary item listed twice
        // keeps its first position but takes the later name.
        Map<String, Object> salaryItemMap = new LinkedHashMap(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        // A missing rule version, or one with no item entries, gives an empty map rather than
        // null.
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");

        for (DynamicObject item : calRuleItemEntry) {
            // Only entries whose allowresultcover flag is "1" and that carry a salary item id are
            // offered for covering; keys are the item id as a string and values are the item name.
            if (SWCStringUtils.equals("1", item.getString("allowresultcover"))
                    && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                salaryItemMap.put(item.getString("salaryitem.id"), item.getString("salaryitem.name"));
            }
        }
        return salaryItemMap;
    }

    /**
     * Keeps only ids that belong to the task and pass the user's data rules for hsas_calperson.
     * personIdList is changed in place and returned, so it must be a modifiable list.
     */
    public static List<Long> getValidPersonIdList(long taskId, List<Long> personIdList, String appId) {

        final List<QFilter> filterList = new ArrayList<>(10);
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        // 列表权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "2DXPSF5JTISP");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {// 没有查看权限则设置不可能满足，为了后面相应的业务处理
            filterList.add(new QFilter("1", "!=", 1));
        }
        // The task filter joins the permission filters in a single query that loads only the id
        // field.
        filterList.add(filter);
        logger.info("CalResultCoverHelper.getValidPersonIdList_filter:{}", filterList.toString());
        final DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id",
                filterList.toArray(new QFilter[filterList.size()]));
        // When no person of the task is visible, a new empty list is returned and the caller's
        // list is left untouched.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Long> idList = dynamicObjects.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        Iterator<Long> iterator = personIdList.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();

            // Long ids are compared with equals through contains. For example, input [11, 12, 13]
            // with visible ids [11, 13] leaves [11, 13].
            if (!idList.contains(id)) {
                iterator.remove();
            }
        }
        return personIdList;
    }
    /**
     * Fields are read through reference paths such as payrollgroup.name; taskType and calCount
     * keep their stored string form.
     */
    public static Map<String, String> assembleTaskInfo(Long calTaskId) {
        Map<String, String> taskInfoMap = new HashMap(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        taskInfoMap.put("taskName", taskInfo.getString("name"));
        taskInfoMap.put("taskNumber", taskInfo.getString("number"));
        taskInfoMap.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        taskInfoMap.put("payrollScene", taskInfo.getString("payrollscene.name"));
        taskInfoMap.put("taskType", taskInfo.getString("tasktype"));
        // The payroll date becomes a six-digit year-and-month string in yyyyMM form.
        taskInfoMap.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        taskInfoMap.put("calCount", taskInfo.getString("calcount"));
        taskInfoMap.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        taskInfoMap.put("currencyName", taskInfo.getString("payrollgroupv.currency.name"));
        return taskInfoMap;
    }

    /**
     *
     * @desc 检查人员状态，对已算、部分已算人员执行doCalBack
     * @param personIdList
     * @param taskId
     */
    public static void checkAndCalBack(List<Long> personIdList, Long taskId, String appId) {
        // Rows come from getCalPersonData with the same permission item string used in
        // getValidPersonIdList; taskId does not filter them here and is only passed on to
        // doCalBack.
        DynamicObjectCollection calPersonData = getCalPersonData(personIdList, "2DXPSF5JTISP", appId);
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        List<Long> needCalbackPersonIds = new ArrayList<>(10);


        // 已算、部分已算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode());

        for (DynamicObject person : calPersonData) {
            long personId = person.getLong("id");
            String calStatus = person.getString("calstatus");
            // Only fully or partially calculated persons are sent back; every other status is left
            // as it is.
            if (caledStatusList.contains(calStatus)) {
                needCalbackPersonIds.add(personId);
            }
        }
        // doCalBack runs only when at least one person qualifies, so a list with no calculated
        // persons triggers no call.
        if (needCalbackPersonIds.size() > 0) {
            logger.info("doCalBack personIdList.size:{}", needCalbackPersonIds.size());
            doCalBack(taskId, needCalbackPersonIds);
        }
    }

    /**
     * 导入之后自动进行计算、计税
     * @param view
     * @param taskId
     * @param personIdList
     */
    public static void doReCal(IFormView view, Long taskId, List<Long> personIdList, CalPayRollTask calPayRollTask,
                               String appId, CalPersonSplit calPersonSplit) {
        // A null or empty list returns before any query or prompt.
        if (CollectionUtils.isEmpty(personIdList)) {
            return;
        }
        // The task's calculation version number is read first and passed unchanged to the
        // calculation run.
        String versionNo = queryTaskCalVersionNo(taskId);
        List<CalPayRollTask> calPayRollTaskList = new ArrayList<>(1);
        calPayRollTaskList.add(calPayRollTask);
        // 校验证件信息
        Map<String, Object> checkCertResult = CalHelper.checkCert(personIdList, calPayRollTaskList);
        // Anything other than Boolean TRUE under "success", including a missing key, counts as
        // failure: prompts are shown on the view and no calculation starts.
        if (!Boolean.TRUE.equals(checkCertResult.get("success"))) {
            CalHelper.handlePrompts(checkCertResult, view);
            return;
        }

        // "cal" is only the type requested when building parameters; the type actually passed to
        // the run is read back from the returned map.
        String calType = "cal";
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        Map<String, Object> CalParamMap = coverService.assembleCalParamMap(calType, personIdList, taskId);
        String taxItemSchemeVid = (String) CalParamMap.get("taxitemschemev");
        // The tax item scheme version arrives as a string and is converted to Long; when it is
        // absent, the run receives null.
        Long taxItemSchId =  taxItemSchemeVid == null ? null : Long.valueOf(taxItemSchemeVid);
        // These mode values differ from the other doReCal only for partially calculated persons,
        // which get "1" here instead of "3".
        Map<String,String> calModeMap = new HashMap<>(4);
        calModeMap.put("uncalstate", "3");
        calModeMap.put("partialcaledstate", "1");
        calModeMap.put("errorstate", "3");
        calModeMap.put("caledstate", "3");
        // The salary item count is read through toString, so the map may hold any value whose text
        // parses as an int.
        Integer salaryItemCount = Integer.valueOf(CalParamMap.get("salaryItemCount").toString());
        calType = CalParamMap.get("calType").toString();
        assemblePersonSplitCalMap(personIdList,appId);
        try {
            // Any exception from the run is logged and swallowed, so the caller gets no signal
            // that the calculation failed.
            calService.cal(personIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true, calPersonSplit, null,  null,  false, null, false, false, false);
        } catch (Exception exception) {
            logger.error("CalResultCoverHelper doImportAndCalculate error", exception);
        }
    }

    /**
     * Splits persons by calculation status into two lists; both keys are always put in the map,
     * even when a list is empty.
     */
    private static Map<String, List<Long>> assemblePersonSplitCalMap(List<Long> calPersonIdList, String appId) {
        Map<String,List<Long>> calModeGroupIdListMap = new HashMap<>(3);
        List<Long> calOrReCalIdList = new ArrayList<>(10);
        List<Long> onlyPreCalIdList = new ArrayList<>(10);


        DynamicObjectCollection calPersonData = getCalPersonData(calPersonIdList, "2DXPSF5JTISP", appId);
        for (DynamicObject calPerson : calPersonData) {
            String calStatus = calPerson.getString("calstatus");
            // Uncalculated, fully calculated, after-calculation failure and cancel failure go to
            // calOrReCalIdList. Partially calculated and trial-calculation failure go to
            // onlyPreCalIdList, and any other status lands in neither list.
            if (SWCStringUtils.equals(calStatus,CalStateEnum.UNCAL.getCode())) {
                // 未算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.PARTIAL_CALED.getCode())) {
                // 部分算，只做试算
                onlyPreCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.ALL_CALED.getCode())) {
                // 已算，需要重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.PRECAL_ERROR.getCode())) {
                // 试算失败，只做试算
                onlyPreCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.AFTERCAL_ERROR.getCode())) {
                // 后算失败，需重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            } else if (SWCStringUtils.equals(calStatus,CalStateEnum.CANCELCAL_ERROR.getCode())) {
                // 取消计算失败，需重算
                calOrReCalIdList.add(calPerson.getLong("id"));
            }
        }
        calModeGroupIdListMap.put("calOrReCalIdList",calOrReCalIdList);
        calModeGroupIdListMap.put("onlyPreCalIdList",onlyPreCalIdList);
        logger.info("calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());
        return calModeGroupIdListMap;
    }

    /**
     * Builds an event carrying the task id and passes it through the HR plugin proxy, created with
     * the default CalPersonCalResultCoverExtPlugin, so onFillExtSalaryItem can fill the list of
     * salary items to exclude.
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(Long taskId) {
        CalResultCoverSalaryItemEventArgs event = new CalResultCoverSalaryItemEventArgs();
        event.setCalTaskId(taskId);
        ICalPersonCalResultCoverExtPlugin resultCoverExtPlugin = new CalPersonCalResultCoverExtPlugin();
        HRPluginProxy<ICalPersonCalResultCoverExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(resultCoverExtPlugin, ICalPersonCalResultCoverExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonCalResultCoverExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.onFillExtSalaryItem(event);
            return null;
        });
        Long calTaskId = event.getCalTaskId();
        // If the plugin cleared or changed the task id on the event, null is returned instead of a
        // list, so callers must handle null apart from an empty list.
        if (calTaskId == null || calTaskId.compareTo(taskId) != 0) {
            logger.info("invokeResultCoverSalaryItemExtPoint taskid:{} error", calTaskId);
            return null;
        }
        return event.getExcludeItemIdList();
    }

    /**
     * 重新计算
     *
     * @param calType
     * @param taskId
     * @param caledPersonIdList
     */
    public static void doReCal(String calType, Long taskId, List<Long> caledPersonIdList) throws Exception {
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        String versionNo = queryTaskCalVersionNo(taskId);
        // Parameters are built from the caller's calType, which is also passed to the run
        // unchanged, unlike the other overload that reads the type back from the map.
        Map<String, Object> CalParamMap = coverService.assembleCalParamMap(calType, caledPersonIdList, taskId);
        try {
            String taxItemSchemeVid = (String) CalParamMap.get("taxitemschemev");
            Long taxItemSchId =  taxItemSchemeVid == null ? null : Long.valueOf(taxItemSchemeVid);
            Map<String,String> calModeMap = new HashMap<>(4);
            calModeMap.put("uncalstate", "3");
            // All four states use mode "3" here, partially calculated persons included.
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            Integer salaryItemCount = Integer.valueOf(CalParamMap.get("salaryItemCount").toString());
            Map<String,List<Long>> personSplitCalMap = new HashMap<>(2);
            // The whole list goes under one key regardless of each person's status.
            // "onlyPreTaxCal" marks everyone for trial calculation only, and any other type marks
            // everyone for calculation or recalculation.
            if (SWCStringUtils.equals("onlyPreTaxCal", calType)) {
                // 只做试算
                personSplitCalMap.put("onlyPreCalIdList", caledPersonIdList);
            } else {
                // 重算
                personSplitCalMap.put("calOrReCalIdList", caledPersonIdList);
            }
            calService.cal(caledPersonIdList, taskId, calType, salaryItemCount, versionNo, calModeMap, taxItemSchId, true,
                    (calPersons, modeMap, calrecordList, needCal, calTaskId, calRecordId, calcSum) -> {
                        for (DynamicObject singleCalPerson : calPersons) {
                            singleCalPerson.set("calstatus", CalStateEnum.CALING.getCode());
                        }
                        return personSplitCalMap;
                    }, null, null, false, null, false);
        } catch (Exception ex) {
            logger.error("CalResultCoverListPlugin doReCal error", ex);
            // The error is logged and rethrown, so callers must handle the failure, unlike the
            // other overload, which swallows it.
            throw ex;
        }
    }
    private static String queryTaskCalVersionNo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Only the calversionno field of the task is loaded.
        DynamicObject taskObj = helper.queryOriginalOne("calversionno", calTaskId);
        return taskObj.getString("calversionno");
    }

    /**
     * 获取默认全选阈值
     * @return 默认全选阈值
     */
    public static int getDefaultSelectAllThreshold() {
        try {
            // 从系统参数中读取，如果没有则使用默认值500
            String value = ISysParamService.getInstance().getParamValue(
                    "RESULT_COVER_DEFAULT_SELECT_THRESHOLD",
                    String.valueOf(500)
            );

            if (SWCStringUtils.isNotEmpty(value)) {
                // A non-numeric value throws NumberFormatException here, which the catch turns
                // into a warning and the default 500.
                int threshold = Integer.parseInt(value);
                // Values from 1 to 2000 are used as they are, zero or negative gives 500, and
                // anything above 2000 is capped at 2000. For example, "3000" gives 2000 and "-5"
                // gives 500.
                if (threshold > 0 && threshold <= 2000) {
                    return threshold;
                } else if (threshold <= 2000) {
                    return 500;
                } else {
                    // 如果配置值大于最大阈值，使用最大阈值2000
                    return 2000;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get threshold from sys param, use default", e);
        }

        // 如果系统参数为空或读取失败，使用默认值500
        return 500;
    }

    /**
     * A person is selected when fully calculated, or when partially calculated with at least one
     * changed item in calculation block "0"; any other status is skipped.
     */
    public static Set<Long> getCancelCalListForResultCover(Map<Long, Set<Long>> changeItemMap,
            Map<Long, String> personStatusMap, Map<Long, String> itemCalblockMap) {
        if (changeItemMap == null || changeItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<Long> cancelCalList = new HashSet<>(changeItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : changeItemMap.entrySet()) {
            Long calPersonId = entry.getKey();
            Set<Long> itemIdSet = entry.getValue();
            // Null or zero person ids and persons with no changed items are skipped.
            if (calPersonId == null || calPersonId == 0L || kd.bos.util.CollectionUtils.isEmpty(itemIdSet)) {
                continue;
            }
            Set<String> calblockSet = new HashSet<>(2);
            for (Long itemId : itemIdSet) {
                // Items absent from itemCalblockMap count as block "0". Example: partially
                // calculated person 101 changed items 5 and 6, with only 5 mapped to "1"; item 6
                // defaults to "0", so 101 is selected.
                String calblock = itemCalblockMap.getOrDefault(itemId, "0");
                calblockSet.add(calblock);
            }
            // A person missing from personStatusMap has a null status and matches neither check.
            String calStatus = personStatusMap.get(calPersonId);
            if (CalStateEnum.PARTIAL_CALED.getCode().equals(calStatus) && calblockSet.contains("0")) {
                cancelCalList.add(calPersonId);
                continue;
            }
            if (CalStateEnum.ALL_CALED.getCode().equals(calStatus)) {
                cancelCalList.add(calPersonId);
            }
        }
        return cancelCalList;
    }

    /**
     * Selects persons with changed items whose status is one of the eight codes below. Statuses
     * outside the set, such as calculating or cancel failure, and persons with no known status are
     * left out.
     */
    public static Set<Long> getReCalListForResultCover(Map<Long, Set<Long>> changeItemMap,
            Map<Long, String> personStatusMap) {
        if (changeItemMap == null || changeItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        Set<String> caledStatusSet = new HashSet<>();
        caledStatusSet.add(CalStateEnum.UNCAL.getCode());
        caledStatusSet.add(CalStateEnum.PRECAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.PARTIAL_CALED.getCode());
        caledStatusSet.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.TAXCAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.PULLTAX_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        caledStatusSet.add(CalStateEnum.ALL_CALED.getCode());

        Set<Long> allCalList = new HashSet<>(changeItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : changeItemMap.entrySet()) {
            Long calPersonId = entry.getKey();
            Set<Long> itemIdSet = entry.getValue();
            // Uses the same skip rule as the cancel selector: null or zero ids and empty item
            // sets.
            if (calPersonId == null || calPersonId == 0L || kd.bos.util.CollectionUtils.isEmpty(itemIdSet)) {
                continue;
            }
            String calStatus = personStatusMap.get(calPersonId);
            if (caledStatusSet.contains(calStatus)) {
                allCalList.add(calPersonId);
            }
        }
        return allCalList;
    }

    /**
     * Returns id to calstatus for the given calculation persons; an empty set returns an empty map
     * without a query, and ids with no stored row are absent.
     */
    public static Map<Long, String> getCalPersonCalStatusMap(Set<Long> calPersonIdSet) {
        Map<Long, String> resultMap = new HashMap<>(calPersonIdSet.size());
        if (CollectionUtils.isEmpty(calPersonIdSet)) {
            return resultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonObjs = helper.queryOriginalCollection("id,calstatus",new QFilter[]{new QFilter("id", "in", calPersonIdSet)});
        for (DynamicObject obj : calPersonObjs) {
            resultMap.put(obj.getLong("id"), obj.getString("calstatus"));
        }
        return resultMap;
    }

    /**
     * Builds the item id to calblock map that getCancelCalListForResultCover expects; items with
     * no stored row are absent and are then treated there as block "0".
     */
    public static Map<Long, String> getSalaryItemCalBlockMap(Set<Long> salaryItemIdSet) {
        Map<Long, String> resultMap = new HashMap<>(salaryItemIdSet.size());
        if (CollectionUtils.isEmpty(salaryItemIdSet)) {
            return resultMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemObjs = helper.queryOriginalCollection("id,calblock",new QFilter[]{new QFilter("id", "in", salaryItemIdSet)});
        for (DynamicObject obj : salaryItemObjs) {
            resultMap.put(obj.getLong("id"), obj.getString("calblock"));
        }
        return resultMap;
    }
}
