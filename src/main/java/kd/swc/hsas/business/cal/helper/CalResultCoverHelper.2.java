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
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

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
}
