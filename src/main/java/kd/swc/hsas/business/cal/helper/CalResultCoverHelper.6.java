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
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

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

}
