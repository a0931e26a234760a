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
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Features;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.util.Pair;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.CurrencyFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * Matched with String.contains, so any text field key that is a substring of this list becomes
     * a fixed column. That holds for "name", and also for keys such as "number" or "file".
     */
    private static String fixedField = "name,filenumber,empnumber";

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

}
