/*
 * Fills the payroll calculation result detail list with item values and totals. For a set of
 * calculation persons (hsas_calperson rows), it maps each person to its calculation result id and
 * loads the hsas_caltable rows, which carry four entry collections. Accumulator rows come from
 * hsas_accdetails. Each item value is written under a column key made from its unique code with
 * underscores removed and letters lower-cased. getCalResultItemData writes onto grid DynamicObject
 * rows, while getExportData writes plain strings into maps and builds a per-page total row.
 * getAmountFieldTotalValueByCalResult sums all matching persons page by page on a thread pool,
 * then folds the page sums into SummaryResult entries; its worker tasks read the instance fields
 * it sets beforehand.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.SWCFieldType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description 功能说明: 核算结果明细GRID取数业务类
 */
public class SalaryDetailResultListService {

    /**
     * Shared by all methods, including the pooled total tasks, to log timing and currency
     * decisions.
     */
    public final Log log = LogFactory.getLog(SalaryDetailResultListService.class);

    /**
     * Prefix code that makes getCurrencySign return the currency sign.
     */
    private static final String CNYSHOWPREFIX_SIGN = "1";
    /**
     * Prefix code that makes getCurrencySign return the currency number.
     */
    private static final String CNYSHOWPREFIX_NUMBER = "2";
    /**
     * Prefix code that makes getCurrencySign return an empty string; an empty prefix behaves the
     * same way.
     */
    private static final String CNYSHOWPREFIX_HIDE = "3";
    /**
     * Default batch size given to the multithreaded query whenever a caller passes 0 as the batch
     * size.
     */
    private final int bitchSize = 1000;
    /**
     * Set by getAmountFieldTotalValueByCalResult to the chosen page size. The page tasks use it as
     * the slice length over calPersonIdArray, and getAccSummaryColl uses it as the accumulator
     * query batch size.
     */
    private int totalDataBitchSize;
    /**
     * Every person id matched by the total filters, ordered by filenumber ascending; each page
     * task reads its own slice of this array.
     */
    private DynamicObject[] calPersonIdArray;
    /**
     * Number of pages computed from the person count. It bounds the submit loop and identifies the
     * last page, which takes the remainder.
     */
    private int totalPageCount;

    /**
     * 给核算数据赋值
     *
     * @param calResultDatas
     * @param calResultTplMap
     * @param calTaskId
     * @param showCurrency
     * @param currencyKey
     */
    public void getCalResultItemData(DynamicObjectCollection calResultDatas,
                                     Map<String, Map<String, Object>> calResultTplMap, Long calTaskId, String currencyKey, Boolean showCurrency) {
        // Fills grid rows in place. It first attaches a currency object to every row, then maps
        // person ids to result ids and loads those results. Each entry collection goes to its
        // build method, and accumulator values are added last when any AC_ column is present.
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        // The payroll group currency of the task supplies the precision for every row and is the
        // fallback currency for salary amounts that have no output currency.
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");
        // These ids feed both the result-id lookup and the calpersonid filter of the accumulator
        // query, so they must come from the same rows.
        List<Long> calPersonList = new ArrayList<>(calResultDatas.size());

        log.info("getCalResultItemData showCurrency is:{}", showCurrency);

        for (DynamicObject dataObj : calResultDatas) {
            calPersonList.add(dataObj.getLong("id"));

            // Runs before the result check, so rows receive their currency object even when no
            // result exists and the method returns early.
            buildCurrencyVal(dataObj, calCurrency, currencyKey, showCurrency);
        }

        // The map runs from result id to person id, because the loaded result rows are identified
        // by result id.
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonList);

        // When none of the persons has a result, the rows keep only the currency values set above.
        if (calResultIdMap.isEmpty()) {
            return;
        }
        // Index of rows by person id. Rows whose id is 0 are left out, so results can never be
        // written to them.
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calResultDatas.size());
        for (DynamicObject dataObj : calResultDatas) {
            long calPersonId = dataObj.getLong("id");
            if (calPersonId != 0) {
                calPersonMap.put(calPersonId, dataObj);
            }
        }

        // Passing 0 makes the query use the default batch size of 1000.
        DynamicObject[] itemDataArray = getSalaryDetailResultDatas(calResultIdMap, 0);

        if (itemDataArray != null && itemDataArray.length > 0) {
            for (DynamicObject calData : itemDataArray) {
                // The id of a hsas_caltable row is the result id, which matches the keys of
                // calResultIdMap.
                Long calResultId = calData.getLong("id");
                Long calPersonId = calResultIdMap.get(calResultId);
                // 核算结果无对应核算人员时跳过
                if (calPersonId == null) {

                } else {
                    // A result whose person is not among the given rows is dropped.
                    DynamicObject calPersonObj = calPersonMap.get(calPersonId);
                    if (SWCObjectUtils.isEmpty(calPersonObj)) {
                        // 由于此处核算人员为查询核算结果的基准， 所以无核算人员则不记录核算结果
                    } else {
                        // The four collections hold fetch items, salary items, business items and
                        // support items. The matching build methods read fetchitem, salaryitem,
                        // bizitem and supportitem unique codes respectively.
                        DynamicObjectCollection ftEntryColl = calData.getDynamicObjectCollection("hsas_calbcentry");
                        int ftSize = ftEntryColl.size();
                        if (ftSize > 0) {
                            buildFTData(ftEntryColl, calResultTplMap, calPersonObj);
                        }
                        DynamicObjectCollection slEntryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
                        int entrySize = slEntryColl.size();
                        if (entrySize > 0) {
                            buildSLData(slEntryColl, calResultTplMap, calPersonObj, calCurrency, showCurrency);
                        }
                        DynamicObjectCollection bsEntryColl = calData.getDynamicObjectCollection("hsas_calbsentry");
                        int bsSize = bsEntryColl.size();
                        if (bsSize > 0) {
                            buildBSData(bsEntryColl, calResultTplMap, calPersonObj, calCurrency);
                        }
                        DynamicObjectCollection spEntryColl = calData.getDynamicObjectCollection("hsas_calspentry");
                        int spSize = spEntryColl.size();
                        if (spSize > 0) {
                            buildSPData(spEntryColl, calResultTplMap, calPersonObj);
                        }

                    }
                }
            }
        }

        // 累积器数据
        DynamicObject[] accSummaryColl = null;
        // The accumulator query is made only when the template has at least one key starting with
        // "AC_".
        if (isExitAccItem(calResultTplMap)) {
            // Accumulator rows identify their item by accresult.acc.id instead of by unique code,
            // so the template is re-indexed by item id.
            Map<Long, Map<String, Object>> calMap = new HashMap<>(calResultTplMap.size());
            for (Map<String, Object> dataMap : calResultTplMap.values()) {
                Object idObj = dataMap.get("id");
                Long id = 0L;
                // Ids stored as Integer are widened to Long. Any other type, including a missing
                // id, keeps 0L, so such entries share key 0 and the last one wins.
                if (idObj instanceof Long) {
                    id = (Long) idObj;
                } else if (idObj instanceof Integer) {
                    id = Long.parseLong(String.valueOf(idObj));
                }
                if (id == null) {
                    continue;
                }
                calMap.put(id, dataMap);
            }
            // Limits the accumulator rows to this task and to the persons on the current rows.
            QFilter accFilter = new QFilter("caltask", "=", calTaskId);
            accFilter.and("calpersonid", "in", calPersonList);
            accSummaryColl = getAccProrationRowsData(new QFilter[]{accFilter}, 0);

            if (accSummaryColl != null && accSummaryColl.length > 0) {
                buildAccSummaryData(accSummaryColl, calPersonMap, calMap, calCurrency);
            }

        }
    }

    /**
     * Sends each accumulator row to buildAccData, skipping rows whose calpersonid is 0 or whose
     * person is not among the current rows.
     */
    private void buildAccSummaryData(DynamicObject[] accSummaryColl, Map<Long, DynamicObject> calPersonMap,
                                     Map<Long, Map<String, Object>> calMap, DynamicObject calCurrency) {
        for (DynamicObject calData : accSummaryColl) {
            Long calPersonId = calData.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            DynamicObject calPersonObj = calPersonMap.get(calPersonId);
            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }
            buildAccData(calData, calMap, calPersonObj, calCurrency);
        }
    }

    public void addAccItemNewTotal(DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> calResultTplMap,
                                   Map<String, BigDecimal> acTotalMap, int currentPage) {
        // Sums accumulator values for one page into acTotalMap under "uniquecode_page". For
        // example, on page 2, AC_X rows of 10+5 and 3+0 give "AC_X_2" = 18.
        Map<Long, Map<String, Object>> accInfoMap = new HashMap<>(16);

        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            // Only template keys starting with AC_ are seeded. Seeding also resets any earlier sum
            // stored for this page.
            if (!uniqueCode.startsWith("AC_")) {
                continue;
            }
            Map<String, Object> accItem = entry.getValue();

            // The id is cast to Long directly, so this method expects Long ids in the template.
            // Entries whose id is missing or 0 are skipped.
            Long accId = (Long) accItem.get("id");
            if (accId == null || accId == 0) {
                continue;
            }
            accInfoMap.put(accId, accItem);
            acTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
        }

        for (DynamicObject dataObj : accSummaryColl) {
            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            // 获取累积器结果属性ID
            Long accItemId = dataObj.getLong("accresult.acc.id");
            // Accumulators that are not in the template are ignored.
            Map<String, Object> accItemInfo = accInfoMap.get(accItemId);
            if (accItemInfo == null || accItemInfo.size() == 0) {
                continue;
            }
            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            // The displayed accumulator value is the current value plus the initial value.
            BigDecimal totalVal = currentVal.add(initVal);
            // The unique code comes from the template's uniquecode entry. The seed key came from
            // the template map key, so the lookup below finds the seed only when the two are
            // equal.
            String uniqueCode = (String) accItemInfo.get("uniquecode");
            if (SWCStringUtils.isEmpty(uniqueCode)) {
                continue;
            }
            BigDecimal cacheVal = acTotalMap.get(uniqueCode + '_' + currentPage);
            cacheVal = cacheVal.add(totalVal);
            acTotalMap.put(uniqueCode + '_' + currentPage, cacheVal);

        }

    }

    public void addAccItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
                                     DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> calResultTplMap, List<Map<String, Object>> dataList,
                                     Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {

        // Totals one AC_ column over the accumulator rows whose person appears in dataList, which
        // means only the export page's persons are counted.
        String dataType = (String) itemInfo.get("dataType");
        BigDecimal totalAmount = BigDecimal.ZERO;


        for (DynamicObject dataObj : accSummaryColl) {

            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            // Each lookup is a linear scan of dataList, so the cost grows with rows times
            // accumulator rows.
            Map<String, Object> calPersonObj = getCalPersonDynamicFromList(calPersonId, dataList);
            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }
            Long accItemId = dataObj.getLong("accresult.acc.id");
            Long id = (Long) itemInfo.get("id");
            // Rows belonging to other accumulators are skipped, as are all rows when the template
            // item has no id.
            if (id == null || accItemId.longValue() != id.longValue()) {
                continue;
            }

            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            BigDecimal totalVal = currentVal.add(initVal);
            totalAmount = totalAmount.add(totalVal);


        }

        // For example, "AC_ABC" on page 0 becomes column "acabc" and is stored as "acabc_0". The
        // sign, when shown, goes under "acabc_sign".
        String columnKey = fieldId.replace("_", "").toLowerCase();
        // The sign is added only when currency display is on and the item is an amount. The task
        // currency is always used for it.
        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    public void addBusinessItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
                                          DynamicObject[] itemDataArray, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {
        // Totals one BS_ column over all loaded results. Within each result, only the entry with
        // the highest proration index counts. The previously added value is subtracted whenever a
        // later entry with an equal or higher index replaces it.
        BigDecimal totalAmount = BigDecimal.ZERO;
        String dataType = (String) itemInfo.get("dataType");
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection bsEntryColl = dataObj.getDynamicObjectCollection("hsas_calbsentry");
            if (bsEntryColl == null || bsEntryColl.size() == 0) {
                continue;
            }
            Integer lastProrationIndex = null;
            BigDecimal lastValue = null;
            for (DynamicObject calData : bsEntryColl) {
                String uniqueCode = calData.getString("bizitem.uniquecode");
                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }
                int prorationIndex = calData.getInt("bsprorationindex");
                // For example, a result with entries of index 0 (100), index 1 (120) and index 0
                // (90) contributes 100, then 120 after subtracting 100. The last entry is skipped,
                // so the contribution stays 120.
                if (lastProrationIndex != null && lastProrationIndex > prorationIndex) {
                    continue;
                }
                lastProrationIndex = prorationIndex;
                if (lastValue != null) {
                    totalAmount = totalAmount.subtract(lastValue);
                }

                BigDecimal itemValue = null;
                // Only amount and num items produce a value; amounts come from the calculated
                // amount, not from the original amount.
                if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("bscalamountvalue");

                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("bsnumvalue");
                }
                if (itemValue != null) {
                    totalAmount = totalAmount.add(itemValue);
                    lastValue = itemValue;
                }

            }
        }

        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    public void addSlAndBsTotal(Map<String, Map<String, Object>> calResultTplMap,
                                Map<Long, String> itemIdAndUniquecodeMap, Map<String, BigDecimal> slTotalMap,
                                Map<String, BigDecimal> bsTotalMap, Map<String, BigDecimal> acTotalMap,
                                Map<Long, Map<Long, Object>> slItemDataMap, Map<Long, Map<Long, Object>> bsItemDataMap, int currentPage) {

        // Seeds zero for every SL_/SI_ and BS_ template key for this page. Each page task touches
        // only keys that end in its own page number, so concurrent pages never update the same
        // key.
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String) itemInfo.get("dataType");

            if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                slTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            } else if (uniqueCode.startsWith("BS_")) {
                bsTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }

        // 遍历当前核算人员的每一个核算数据
        if (slItemDataMap != null && slItemDataMap.size() > 0) {

            // Each inner map runs from item id to value. The item id is turned back into its
            // unique code, and ids with no known code are skipped.
            for (Map.Entry<Long, Map<Long, Object>> entry : slItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Map.Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    // The cast assumes the query helper returns BigDecimal values.
                    BigDecimal amountVal = (BigDecimal) amountMap.getValue();
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }
                    BigDecimal totalVal = slTotalMap.get(uniqueCode + '_' + currentPage);
                    // Falls back to zero for a code that was not seeded, for example a code
                    // outside the SL_/SI_/BS_ prefixes.
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }
                    // Reading and then putting is not atomic, which is acceptable only because no
                    // other page task writes this key.
                    slTotalMap.put(uniqueCode + '_' + currentPage, totalVal);

                }
            }
        }
        if (bsItemDataMap != null && bsItemDataMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, Object>> entry : bsItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Map.Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    BigDecimal amountVal = (BigDecimal) amountMap.getValue();
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }
                    BigDecimal totalVal = bsTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }
                    bsTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }

    }

    public void addSalaryItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
                                        DynamicObject[] itemDataArray, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {
        // Totals one SL_/SI_ column over all loaded results.
        BigDecimal totalAmount = BigDecimal.ZERO;
        String dataType = (String) itemInfo.get("dataType");
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection slEntryColl = dataObj.getDynamicObjectCollection("hsas_caltableentry");
            if (slEntryColl == null || slEntryColl.size() == 0) {
                continue;
            }
            for (DynamicObject calData : slEntryColl) {
                int prorationIndex = calData.getInt("slprorationindex");
                // Only proration index 0 rows are counted. These are the same rows buildSLData
                // displays, so the total matches the shown values.
                if (prorationIndex != 0) {
                    continue;
                }
                String uniqueCode = calData.getString("salaryitem.uniquecode");
                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }
                BigDecimal itemValue = null;
                // Only amount and num items produce a value. Other data types leave the total at
                // zero.
                if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("calamountvalue");

                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("numvalue");
                }
                if (itemValue != null) {
                    totalAmount = totalAmount.add(itemValue);
                }
            }
        }
        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            // The item's own sign is preferred over the task currency's sign.
            String currencySign = (String) itemInfo.get("sign");
            if (SWCStringUtils.isEmpty(currencySign)) {
                currencySign = currencyObj.getString("sign");
            }
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    private void buildAccData(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
                              DynamicObject calPersonObj, DynamicObject calCurrency) {
        // 获取累积器结果属性ID
        Long accItemId = dataObj.getLong("accresult.acc.id");
        // The accumulator value is the current value plus the initial value.
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
        BigDecimal initVal = dataObj.getBigDecimal("initvalue");
        BigDecimal totalVal = currentVal.add(initVal);
        // Replaces a zero of any scale, such as 0.00, with plain ZERO so the cell shows 0.
        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }
        Map<String, Object> accTplMap = calMap.get(accItemId);
        // Rows whose accumulator is not in the template are skipped, as are templates without a
        // unique code.
        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }
        String uniqueCode = (String) accTplMap.get("uniquecode");
        if (SWCStringUtils.isEmpty(uniqueCode)) {
            return;
        }

        String columnKey = uniqueCode.replace("_", "").toLowerCase();
        String dataType = (String) accTplMap.get("dataType");
        // Only amount and num accumulators are written. The column key is the unique code without
        // underscores, in lower case.
        if (SWCStringUtils.equals(dataType, "amount") || SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalVal(calPersonObj, columnKey, totalVal);
        }
    }

    /**
     * 核算人员币种显示符构建
     *
     * @param calPersonObj
     * @param currencyObj
     * @param currencyKey
     * @param showCurrency
     */
    public void buildCurrencyVal(DynamicObject calPersonObj, DynamicObject currencyObj, String currencyKey,
                                 Boolean showCurrency) {
        // Builds a new currency object of the same type instead of changing the one passed in.
        // Sign and number are filled only when showCurrency is true, and the name also receives
        // the sign.
        String currencyNum = currencyObj.getString("number");
        DynamicObject newObj = new DynamicObject(currencyObj.getDynamicObjectType());
        log.info("start to buildCurrencyVal!!");
        if (showCurrency != null && showCurrency) {
            String currencySign = currencyObj.getString("sign");
            log.info("currencySign val is :{}", currencySign);
            newObj.set("sign", currencySign);
            newObj.set("number", currencyNum);
            newObj.set("name", currencyObj.getString("sign"));
        }
        // Precision is copied even when the symbol is hidden, so amount columns always get the
        // currency's precision.
        String amtprecision = currencyObj.getString("amtprecision");
        newObj.set("amtprecision", amtprecision);
        // Writes only when the row type declares a property named currencyKey; otherwise the row
        // is left unchanged. For example, buildSLData passes the salary item id plus "_c", so item
        // 123 uses "123_c".
        if (calPersonObj.getDynamicObjectType().getProperty(currencyKey) != null) {
            calPersonObj.set(currencyKey, newObj);
        }
    }

    private void buildAccDataToMap(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
                                   Map<String, Object> calPersonObj, Boolean isShowCurrency, DynamicObject currencyObj) {
        // 获取累积器结果属性ID
        Long accItemId = dataObj.getLong("accresult.acc.id");
        // Same value rule as buildAccData, but the result is stored as a plain string in an export
        // map.
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
        BigDecimal initVal = dataObj.getBigDecimal("initvalue");
        BigDecimal totalVal = currentVal.add(initVal);

        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }
        Map<String, Object> accTplMap = calMap.get(accItemId);
        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }
        String uniqueCode = (String) accTplMap.get("uniquecode");
        String dataType = (String) accTplMap.get("dataType");
        if (SWCStringUtils.equals(dataType, "amount")) {
            // The "_sign" column is added only for amounts, only when display is on, and only when
            // the task currency has a non-empty sign.
            if (isShowCurrency) {
                String currencySign = currencyObj.getString("sign");
                if (SWCStringUtils.isNotEmpty(currencySign)) {
                    calPersonObj.put(uniqueCode.replace("_", "").toLowerCase() + "_sign", currencySign);
                }
            }
            // The column key is derived inside setBigDecimalPlainString from the unique code.
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        } else if (SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        }
    }

    /**
     * Loads accumulator rows for the given filters. A batch size of 0 is replaced by the default
     * of 1000. The parameter, not the field of the same name, decides the size.
     */
    private DynamicObject[] getAccProrationRowsData(QFilter[] filters, int totalDataBitchSize) {
        // 获取页面字段
        String field = queryAccFields();

        log.info("step2-->accdataquery-start");
        long st = System.currentTimeMillis();

        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_accdetails", field, filters, "id",
                    totalDataBitchSize == 0 ? bitchSize : totalDataBitchSize);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a business
            // exception that carries the full stack trace.
            Thread.currentThread().interrupt();

            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        stopwatch.stop();

        log.info("累加器列表查询时长:{}", stopwatch.toString());

        // A null result becomes an empty array, so callers can test the length without a null
        // check.
        if (coll == null) {
            coll = new DynamicObject[0];
        }

        long ed = System.currentTimeMillis();
        log.info("step2-->accdataquery-end");
        log.info("query time:{}", ed - st);

        return coll;
    }

    private String queryAccFields() {
        StringBuilder sb = new StringBuilder();
        // Carries the item key (accresult.acc.id), the person key (calpersonid) and the two values
        // that are summed, plus the currency fields.
        sb.append(
                "currency.id,currency.number,currency.name,currency.amtprecision,initvalue,currentvalue,calpersonid,accresult.acc.id");
        return sb.toString();
    }

    private boolean isExitAccItem(Map<String, Map<String, Object>> calResultTplInfo) {
        // Matches the "AC_" prefix case-sensitively, whereas the SL_/BS_ collection in the total
        // path ignores case.
        for (String key : calResultTplInfo.keySet()) {
            if (key.startsWith("AC_")) {
                return true;
            }
        }
        return false;
    }

    private void buildSPData(DynamicObjectCollection spEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                             DynamicObject calPersonObj) {
        // Support items are written only for text, num and date types. Other types, such as
        // amounts, are not written even though spamountvalue is loaded.
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            // Entries whose code is not a template column are skipped.
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) spMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                // A null number leaves the cell unset, because setBigDecimalVal writes nothing for
                // null.
                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.set(columnKey, dateVal);
            }
        }
    }

    private void buildSPDataToMap(DynamicObjectCollection spEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                                  Map<String, Object> calPersonObj) {
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) spMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                // For export, a missing number becomes an empty string and other numbers become
                // plain strings without an exponent.
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.put(columnKey, dateVal);
            }
        }
    }

    private void buildBSData(DynamicObjectCollection bsEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                             DynamicObject calPersonObj, DynamicObject calCurrency) {

        // Tracks the highest proration index already written for each code.
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            // An entry with a lower index than one already written is skipped, while an equal or
            // higher index overwrites it. For example, indexes 1 then 0 keep the value of index 1,
            // and indexes 0 then 1 end with the value of index 1.
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) bsMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");
                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.set(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                // Business amounts use the calculated amount value. A null value leaves the cell
                // unset.
                Object itemValue = dataObj.getBigDecimal("bscalamountvalue");

                setBigDecimalVal(calPersonObj, columnKey, itemValue);
            }
        }

    }

    private void buildBSDataToMap(DynamicObjectCollection bsEntryColl,
                                  Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj, Boolean isShowCurrency,
                                  DynamicObject currencyObj) {

        // Same highest-proration-index rule as buildBSData, applied to an export map.
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) bsMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.put(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                // Business amounts always take their sign from the task currency passed in, never
                // from the entry.
                if (isShowCurrency) {
                    String currencySign = currencyObj.getString("sign");
                    calPersonObj.put(columnKey + "_sign", currencySign);
                }
                Object itemValue = null;
                itemValue = dataObj.getBigDecimal("bscalamountvalue");
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            }

        }

    }

    private void buildSLData(DynamicObjectCollection slEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                             DynamicObject calPersonObj, DynamicObject calCurrency, Boolean showCurrency) {
        // Salary items are written only from proration index 0 rows. Prorated rows with other
        // indexes are ignored here and in the totals.
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) slMap.get("dataType");

            if (itemType.equals("text")) {
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            } else if (itemType.equals("num")) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                // A zero amount is shown as blank when the entry is flagged isnull, because null
                // makes setBigDecimalVal write nothing. Otherwise it is shown as ZERO.
                if (BigDecimal.ZERO.compareTo((BigDecimal) itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }
                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals("amount")) {
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal) itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }
                // 获取页面显示币种
                DynamicObject outputCurrency = dataObj.getDynamicObject("outputcurrency");
                if (outputCurrency == null) {
                    // 无输出币种时使用核算币种
                    outputCurrency = calCurrency;
                }
                // Places a currency object on the row under "<salary item id>_c", so every amount
                // column can have its own currency and precision.
                buildCurrencyVal(calPersonObj, outputCurrency, dataObj.getLong("salaryitem.id") + "_c", showCurrency);
                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals("date")) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            }
        }
    }

    private void buildSLDataToMap(DynamicObjectCollection slEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                                  Map<String, Object> calPersonObj, Boolean isShowCurrency, DynamicObject currencyObj) {
        // Same selection rules as buildSLData, but values are stored in an export map as strings.
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String) slMap.get("dataType");

            if (itemType.equals("text")) {
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            } else if (itemType.equals("num")) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                if (BigDecimal.ZERO.compareTo((BigDecimal) itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        // A real zero becomes Integer 0, which setBigDecimalPlainString stores as
                        // "0". An isnull zero becomes null and is stored as "".
                        itemValue = 0;
                    }
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            } else if (itemType.equals("amount")) {
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal) itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = 0;
                    }
                }
                // 获取页面显示币种
                DynamicObject outputCurrency = dataObj.getDynamicObject("outputcurrency");
                if (outputCurrency == null) {
                    // 无输出币种时使用核算币种
                    outputCurrency = currencyObj;
                }
                if (isShowCurrency) {
                    // The sign comes from the entry's output currency, or from the task currency
                    // when there is none.
                    String currencySign = outputCurrency.getString("sign");
                    calPersonObj.put(columKey + "_sign", currencySign);
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            } else if (itemType.equals("date")) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            }
        }
    }

    private void buildFTData(DynamicObjectCollection ftEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                             DynamicObject calPersonObj) {
        // Fetch items follow the same highest-proration-index rule as business items.
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());
        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            String itemType = (String) ftMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonObj.set(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                long precision = dataObj.getLong("fetchitem.dataprecision.id");
                long dataRound = dataObj.getLong("fetchitem.dataround.id");
                BigDecimal numVal;
                // The value is rounded only when both the precision id and the rounding id are
                // positive. The scale and rounding mode are taken from those ids through
                // ItemDataUtils.
                if (precision > 0 && dataRound > 0) {
                    numVal = dataObj.getBigDecimal("bcnumvalue").setScale(ItemDataUtils.getScal(precision),
                            ItemDataUtils.getRoundingMode(dataRound));
                } else {
                    numVal = dataObj.getBigDecimal("bcnumvalue");
                }

                // A null number leaves the cell unset.
                if (numVal != null) {
                    calPersonObj.set(columKey, numVal);
                }
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonObj.set(columKey, dateVal);
            }
        }
    }

    private void buildFTDataToMap(DynamicObjectCollection ftEntryColl, Map<String, Map<String, Object>> calResultTplMap,
                                  Map<String, Object> calPersonMap) {
        // Export version of buildFTData, using the same proration and rounding rules.
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());
        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            String itemType = (String) ftMap.get("dataType");
            if (SWCStringUtils.equals(itemType, "text")) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonMap.put(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, "num")) {
                long precision = dataObj.getLong("fetchitem.dataprecision.id");
                long dataRound = dataObj.getLong("fetchitem.dataround.id");
                BigDecimal numVal;
                if (precision > 0 && dataRound > 0) {
                    numVal = dataObj.getBigDecimal("bcnumvalue").setScale(ItemDataUtils.getScal(precision),
                            ItemDataUtils.getRoundingMode(dataRound));
                } else {
                    numVal = dataObj.getBigDecimal("bcnumvalue");
                }

                // A null number is stored as a BigDecimal ZERO object, while other numbers are
                // stored as plain strings.
                calPersonMap.put(columKey, numVal == null ? BigDecimal.ZERO : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, "date")) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonMap.put(columKey, dateVal);
            }
        }
    }

    private void setBigDecimalVal(DynamicObject calPersonObj, String columKey, Object itemValue) {
        // Null values are never written, so a cell keeps its earlier content.
        if (itemValue == null) {
            return;
        }
        if (itemValue instanceof BigDecimal) {
            calPersonObj.set(columKey, itemValue);
        } else {
            // Values that are not BigDecimal are converted through their string form; for example,
            // Integer 0 becomes BigDecimal 0.
            calPersonObj.set(columKey, new BigDecimal(itemValue.toString()));
        }
    }

    private Map<String, Object> getCalPersonDynamicFromList(Long calPersonId, List<Map<String, Object>> dataList) {
        // Returns the first map whose id matches. It returns null when there is no match or when
        // calPersonId is null, and it scans the whole list each time.
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long) dataMap.get("id");
            if (calPersonId != null && id.longValue() == calPersonId.longValue()) {
                return dataMap;
            }
        }
        return null;
    }

    private DynamicObject[] getSalaryDetailResultDatas(Map<Long, Long> calResultIdMap, int totalDataBitchSize) {
        // The keys of the map are the result ids, which are the ids of the hsas_caltable rows to
        // load.
        List<Long> calTableIdList = new ArrayList<>(calResultIdMap.size());
        for (Map.Entry<Long, Long> entry : calResultIdMap.entrySet()) {
            calTableIdList.add(entry.getKey());
        }

        QFilter filter = new QFilter("id", "in", calTableIdList);

        // 获取页面字段
        String field = queryFields();

        log.info("step2-->dataquery-start");
        long st = System.currentTimeMillis();

        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        DynamicObject[] coll = null;
        try {
            // Loads the result rows with all four entry collections in batches. A batch size of 0
            // means the default of 1000.
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", field, new QFilter[]{filter},
                    "id", totalDataBitchSize == 0 ? bitchSize : totalDataBitchSize);
            log.info("page query count:{}", totalDataBitchSize == 0 ? bitchSize : totalDataBitchSize);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then rethrows as a business exception with the full
            // stack trace.
            Thread.currentThread().interrupt();

            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }

        stopwatch.stop();

        log.info("核算列表查询时长:{}", stopwatch.toString());

        // A null result becomes an empty array so callers can iterate without a null check.
        if (coll == null) {
            coll = new DynamicObject[0];
        }

        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:{}", ed - st);

        return coll;
    }

    private String queryFields() {
        // Fields are grouped by entry: salary, fetch, business, then support. The build methods
        // read their values from rows loaded with this list.
        StringBuilder sb = new StringBuilder();
        sb.append("salaryitem.uniquecode,textvalue,numvalue,isnull,calamountvalue,datevalue,slprorationindex,outputcurrency,");
        sb.append("bcproratetype,bctextvalue,bcnumvalue,bcdatevalue,fetchitem.uniquecode,ftprorationindex,fetchitem.dataprecision.id,fetchitem.dataround.id,");
        sb.append("bizitem.uniquecode,bsproratetype,bstextvalue,bsnumvalue,bsdatevalue,bscalamountvalue,bsoriamountvalue,bsoricurrency.number,bsoricurrency.name,bsprorationindex,");
        sb.append("supportitem.uniquecode,spproratetype,sptextvalue,spnumvalue,spdatevalue,spamountvalue");
        return sb.toString();
    }

    private Map<Long, Long> getCalResultIdList(List<Long> calPersonList) {
        // Returns result id to person id for the given persons.
        Map<Long, Long> calResultMap = new HashMap<>(calPersonList.size());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", calPersonList);
        // Only the person id and its result id are loaded.
        DynamicObject[] calResultIdArray = calPersonHelper.query("id,calresultid", new QFilter[]{filter});

        if (calResultIdArray == null || calResultIdArray.length == 0) {
            return calResultMap;
        }

        for (DynamicObject dynamicObject : calResultIdArray) {
            // Persons without a result id, or with a result id of 0, are left out, so the map can
            // be smaller than the input list.
            Long calResultId = dynamicObject.getLong("calresultid");
            // 核算结果id为空，跳过
            if (SWCObjectUtils.isEmpty(calResultId) || calResultId == 0) {
            } else {
                calResultMap.put(calResultId, dynamicObject.getLong("id"));
            }
        }

        return calResultMap;

    }

    /**
     * 获取导出数据
     *
     * @param filters          查询字段过滤条件
     * @param gridItemInfo     Grid数据及属性
     * @param calTaskId        核算任务ID
     * @param calPersonInfo    key 某张表的字段名，value对应的别名
     * @param isShowCurrency   币种符号是否在界面中显示
     * @param currencyObj      核算币种
     * @param currentPage      当前页
     * @param pageSize         每页条数
     * @param totalValMap      总计行数据
     * @param orderStr         排序
     * @return
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo,
                                                   Long calTaskId, Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
                                                   int currentPage, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // Returns export rows for one page of persons and puts that page's total row into
        // totalValMap.
        List<Map<String, Object>> exportData = queryExportData(filters, gridItemInfo, calTaskId, calPersonInfo,
                isShowCurrency, currencyObj, currentPage, pageSize, totalValMap, orderStr);
        return exportData;
    }

    private List<Map<String, Object>> queryExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo,
                                                      Long calTaskId, Map<String, String> calPersonInfo, Boolean isShowCurrency, DynamicObject currencyObj,
                                                      int currentPage, int pageSize, Map<String, Object> totalValMap, String orderStr) {
        // Builds export rows in two phases. First come the person columns, desensitized where a
        // privacy rule exists. Then item values and accumulator values are merged into the same
        // maps, and the total row is built from them.
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(10);
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        String fields = helper.buildCalPersonSql(calPersonInfo);
        log.info("calresult export data queryExportData is:{}", fields);
        // Rows are ordered by file number unless the caller passes an order.
        String orderBy = "filenumber asc";
        if (SWCStringUtils.isNotEmpty(orderStr)) {
            orderBy = orderStr;
        }
        log.info("calresult export data order is:{}", orderBy);
        long startTime = System.currentTimeMillis();
        // The bill type to load depends on whether transaction query is in use.
        boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
        String billName = CalPersonListHelper.getCalResultBillType(isUserQueryFlag);
        // Loads exactly one page of persons, chosen by currentPage and pageSize.
        DynamicObject[] coll = BusinessDataServiceHelper.load(billName, fields, filters, orderBy, currentPage, pageSize);
        log.info("query calperson data use time:{}", System.currentTimeMillis() - startTime);
        List<Long> calPersonIdList = new ArrayList<>(10);

        int size = coll.length;
        startTime = System.currentTimeMillis();
        // 缓存实体元数据
        Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = coll[i];
            // A LinkedHashMap keeps the column order: id first, then the fixed columns, then the
            // other fields.
            Map<String, Object> valueMap = new LinkedHashMap<String, Object>(16);
            Long id = dataObj.getLong("id");
            valueMap.put("id", id);
            calPersonIdList.add(id);
            // 先取固定字段，再取其他字段
            Map<String, String> fixCloum = helper.getFixedCloum();
            for (Entry<String, String> entry : fixCloum.entrySet()) {
                String field = entry.getKey();
                // 脱敏相关
                Object desensitizeValue = getPrivacyValue(dataObj.get(field), field, mainEntityTypeMap, dataObj);

                valueMap.put(field, desensitizeValue);
            }
            // A file version id of 0 means the row has no salary file version. In that case the
            // department and group columns use the snapshot keys adminorg.name and empgroup.name.
            long salaryFileVid = dataObj.getLong("salaryfilev.id");

            for (Map.Entry<String, String> entry : calPersonInfo.entrySet()) {
                String field = entry.getKey();
                if (fixCloum.containsKey(field)) {
                    continue;
                }
                Object dataVal = dataObj.get(field);
                if (dataVal instanceof BigDecimal) {
                    // Writes decimals with one or two fraction digits, for example 5 as 5.0 and
                    // 1.256 as 1.26, and then turns the text back into a BigDecimal.
                    DecimalFormat decimalFormat = new DecimalFormat("0.0#");// 格式化设置
                    String strVal = decimalFormat.format(dataVal);// 格式化
                    valueMap.put(field, new BigDecimal(strVal));
                } else {
                    String decodeKey = field;
                    // 特殊处理部门和核算组的取值
                    if (SWCStringUtils.equals("salaryfilev.adminorg.name", field)) {
                        if (salaryFileVid == 0) {
                            // 获取核算快照中的部门名称
                            decodeKey = "adminorg.name";
                            // For the department, the value is re-read from the snapshot field.
                            dataVal = dataObj.get("adminorg.name");
                        }
                    } else if (SWCStringUtils.equals("salaryfilev.empgroup.name", field)) {
                        // 获取核算快照中的核算组名称
                        if (salaryFileVid == 0) {
                            decodeKey = "empgroup.name";
                            // For the group, the value is also re-read from the snapshot field.
                            dataVal = dataObj.get("empgroup.name");
                        }
                    }
                    // 脱敏相关
                    Object desensitizeValue = getPrivacyValue(dataVal, decodeKey, mainEntityTypeMap, dataObj);
                    valueMap.put(field, desensitizeValue);
                }

            }
            dataList.add(valueMap);
        }
        log.info("build private value use time is:{}", System.currentTimeMillis() - startTime);
        // 查询核算结果
        startTime = System.currentTimeMillis();
        // Persons without results keep only their person columns, and if no person has a result,
        // the rows are returned without totals.
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonIdList);
        log.info("getCalResultIdList use time:{}", System.currentTimeMillis() - startTime);
        if (calResultIdMap == null || calResultIdMap.size() == 0) {
            return dataList;
        }
        // 按核算人员id索引导出行
        Map<Long, Map<String, Object>> dataListMap = new HashMap<>(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long) dataMap.get("id");
            if (id != null) {
                dataListMap.put(id, dataMap);
            }
        }
        // 查询核算结果明细
        startTime = System.currentTimeMillis();
        DynamicObject[] itemDataArray = getSalaryDetailResultDatas(calResultIdMap, 0);
        long endTime = System.currentTimeMillis();
        log.info("query salary data use time:{}", endTime - startTime);

        if (itemDataArray != null && itemDataArray.length != 0) {
            startTime = System.currentTimeMillis();
            // 遍历核算数据
            for (DynamicObject calData : itemDataArray) {
                // The result row id matches the result id keys of calResultIdMap.
                Long calResultId = calData.getLong("id");
                Long calPersonId = calResultIdMap.get(calResultId);
                if (SWCObjectUtils.isEmpty(calPersonId)) {
                    // 由于此处核算人员为查询核算结果的基准， 所以无核算人员则不记录核算结果
                } else {
                    // 根据核算人员ID获取核算人员数据
                    Map<String, Object> calPersonMap = dataListMap.get(calPersonId);
                    if (calPersonMap == null || calPersonMap.size() == 0) {
                        continue;
                    }
                    // 取数项目
                    DynamicObjectCollection ftEntryColl = calData.getDynamicObjectCollection("hsas_calbcentry");
                    int ftSize = ftEntryColl.size();
                    // When there are no grid items, nothing from the results is written.
                    if (ftSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                        // 构建取数项目数据
                        buildFTDataToMap(ftEntryColl, gridItemInfo, calPersonMap);
                    }
                    // 薪资项目
                    DynamicObjectCollection slEntryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
                    int entrySize = slEntryColl.size();
                    if (entrySize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                        // 构建薪资项目数据
                        buildSLDataToMap(slEntryColl, gridItemInfo, calPersonMap, isShowCurrency, currencyObj);
                    }
                    // 业务数据
                    DynamicObjectCollection bsEntryColl = calData.getDynamicObjectCollection("hsas_calbsentry");
                    int bsSize = bsEntryColl.size();
                    if (bsSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                        // 构建业务项目数据
                        buildBSDataToMap(bsEntryColl, gridItemInfo, calPersonMap, isShowCurrency, currencyObj);
                    }
                    // 基础数据
                    DynamicObjectCollection spEntryColl = calData.getDynamicObjectCollection("hsas_calspentry");
                    int spSize = spEntryColl.size();
                    if (spSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                        // 构建基础数据
                        buildSPDataToMap(spEntryColl, gridItemInfo, calPersonMap);
                    }
                }
            }
            endTime = System.currentTimeMillis();
            log.info("build salary data use time:{}", endTime - startTime);

        }
        // Accumulators and the total row are built only when grid items are present.
        if (gridItemInfo != null && gridItemInfo.size() > 0) {
            DynamicObject[] accSummaryColl = null;
            // 累积器数据
            if (isExitAccItem(gridItemInfo)) {
                log.info("start query acc Data!");
                Map<Long, Map<String, Object>> calMap = new HashMap<>(gridItemInfo.size());
                // Re-indexes the template by item id, widening Integer ids. Any other type keeps
                // 0L.
                for (Map<String, Object> dataMap : gridItemInfo.values()) {
                    Object idObj = dataMap.get("id");
                    Long id = 0L;
                    if (idObj instanceof Long) {
                        id = (Long) idObj;
                    } else if (idObj instanceof Integer) {
                        id = Long.parseLong(String.valueOf(idObj));
                    }
                    if (id == null) {
                        continue;
                    }
                    calMap.put(id, dataMap);
                }

                QFilter accFilter = new QFilter("caltask", "=", calTaskId);
                // Accumulators are queried for every person on this page, including persons who
                // have no calculation result.
                accFilter.and("calpersonid", "in", calPersonIdList);
                startTime = System.currentTimeMillis();
                accSummaryColl = getAccProrationRowsData(new QFilter[]{accFilter}, 0);
                endTime = System.currentTimeMillis();
                if (accSummaryColl != null && accSummaryColl.length != 0) {
                    startTime = System.currentTimeMillis();
                    for (DynamicObject calData : accSummaryColl) {
                        // 根据核算人员id进行数据赋值
                        assembleAccDataMap(isShowCurrency, currencyObj, calData, dataListMap, calMap);
                    }
                    endTime = System.currentTimeMillis();
                }

            }
            // 构建总计行
            startTime = System.currentTimeMillis();
            // Totals are built from this page's results and accumulators only, so each page
            // contributes its own "column_page" keys.
            addExportTotalRows(dataList, itemDataArray, accSummaryColl, gridItemInfo, isShowCurrency, currencyObj,
                    totalValMap, currentPage);
            log.info("build total data use time:{}", System.currentTimeMillis() - startTime);
        }

        return dataList;
    }

    /**
     * 增加累积器数据
     *
     * @param isShowCurrency
     * @param currencyObj
     * @param calData
     * @param dataListMap
     * @param calMap
     */
    private void assembleAccDataMap(Boolean isShowCurrency, DynamicObject currencyObj, DynamicObject calData,
                                    Map<Long, Map<String, Object>> dataListMap, Map<Long, Map<String, Object>> calMap) {
        // Writes one accumulator row into the matching export row.
        Long calPersonId = calData.getLong("calpersonid");
        // 累积器查询条件以及必要字段不能缺失
        if (calPersonId == null || calPersonId == 0) {
            // Skips rows with no person id and rows whose person is not on the current page.
            return;
        }
        Map<String, Object> calPersonObj = dataListMap.get(calPersonId);
        // 核算人员在当前页数据内，直接取出数据赋值即可

        if (calPersonObj == null || calPersonObj.size() == 0) {
            return;
        }
        buildAccDataToMap(calData, calMap, calPersonObj, isShowCurrency, currencyObj);
    }

    /**
     * 构建导出的总计行
     *
     * @param dataList
     * @param itemDataArray
     * @param accSummaryColl
     * @param gridItemInfo
     * @param isShowCurrency
     * @param currencyObj
     * @param totalValMap
     * @param currentPage
     */
    private void addExportTotalRows(List<Map<String, Object>> dataList, DynamicObject[] itemDataArray,
                                    DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency,
                                    DynamicObject currencyObj, Map<String, Object> totalValMap, int currentPage) {
        // 筛选出总计或货币字段
        gridItemInfo = SalaryDetailResultListHelper.filterSumFields(gridItemInfo);
        // Only fields kept by filterSumFields get a total. SL_ and SI_ columns use the salary
        // totals, BS_ columns use the business totals, and AC_ columns use the accumulator totals.
        Map<String, Object> totalMap = new HashMap<String, Object>(16);
        for (Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
            String fieldId = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            if (fieldId.startsWith("SL_") || fieldId.startsWith("SI_")) {
                // 单项数据总计
                if (itemDataArray != null && itemDataArray.length > 0) {
                    addSalaryItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency, currencyObj,
                            currentPage);
                }

            } else if (fieldId.startsWith("BS_")) {
                // 核算结果业务项目结果总计
                if (itemDataArray != null && itemDataArray.length > 0) {
                    addBusinessItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency, currencyObj,
                            currentPage);
                }
            } else if (fieldId.startsWith("AC_")) {
                // 累积器结果总计
                if (accSummaryColl != null && accSummaryColl.length > 0) {
                    addAccItemTotalToMap(totalMap, fieldId, itemInfo, accSummaryColl, gridItemInfo, dataList,
                            isShowCurrency, currencyObj, currentPage);
                }
            }
        }
        // putAll adds or overwrites keys without clearing, so totals from earlier pages remain in
        // the caller's map under their own page suffix.
        totalValMap.putAll(totalMap);
    }

    private Object getPrivacyValue(Object dataVal, String field, Map<String, MainEntityType> mainEntityTypeMap,
                                   DynamicObject dataObj) {
        Object desensitizeValue = dataVal;
        // The privacy map gives an "entity.property" string for each desensitized field. Fields
        // without an entry are returned unchanged.
        String privacyInfo = (String) SalaryFileExportConstants.PRIVACY_MAP.get(field);
        if (SWCStringUtils.isNotEmpty(privacyInfo)) {
            String[] privacyInfoArr = privacyInfo.split("\\.");
            String entityId = privacyInfoArr[0];
            String key = privacyInfoArr[1];

            // Entity metadata is fetched once per entity and kept in the caller's cache.
            MainEntityType mainEntityType = mainEntityTypeMap.get(entityId);
            if (mainEntityType == null) {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                mainEntityTypeMap.put(entityId, mainEntityType);
            }
            IDataEntityProperty property = mainEntityType.findProperty(key);

            // 脱敏信息
            desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
                    "EXPORT", dataObj, desensitizeValue);
        }
        return desensitizeValue;
    }

    /**
     *
     * 功能描述：将bigdecimal数据转字符串，避免科学计数法
     *
     * @param itemValue
     * @param valueMap
     * @param uniqueCode
     */
    public void setBigDecimalPlainString(Object itemValue, Map<String, Object> valueMap, String uniqueCode) {
        // The column key is built the same way as everywhere else: "SL_A_B" becomes "slab".
        String cloumKey = uniqueCode.replace("_", "").toLowerCase();
        // Null is stored as an empty string, so blank cells export as empty text.
        if (itemValue == null) {
            valueMap.put(cloumKey, "");
        } else {
            if (itemValue instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal) itemValue;
                // A zero of any scale becomes "0", and toPlainString avoids exponent form, so 1E+3
                // is written as "1000".
                if (bd.compareTo(BigDecimal.ZERO) == 0) {
                    bd = BigDecimal.ZERO;
                }
                valueMap.put(cloumKey, bd.toPlainString());
            } else {
                // Non-BigDecimal values are stored through toString; for example, Integer 0
                // becomes "0".
                valueMap.put(cloumKey, itemValue.toString());
            }
        }
    }

    /**
     *
     * 功能描述：从核算结果中获取对应属性的总计数
     *
     * @param calTaskId       核算任务ID
     * @param calResultTplMap 字段筛选条件
     * @param summaryResultList
     * @param showCurrency
     * @param cnyShowPrefix
     * @param appId
     * @param cacheFilterList
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
                                                    List<SummaryResult> summaryResultList, Boolean showCurrency, String cnyShowPrefix, String appId,
                                                    List<QFilter> cacheFilterList) {
        // 筛选出总计字段或货币字段
        calResultTplMap = SalaryDetailResultListHelper.filterSumFields(calResultTplMap);
        // Every filter targets hsas_calperson: the task, any cached list filters, and the user's
        // data-rule permission filters.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(filter);
        if (cacheFilterList != null && cacheFilterList.size() > 0) {
            filterList.addAll(cacheFilterList);
        }
        // 获取用户所维护的分类数据规则
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId,
                "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null && authorizedDataRuleQFilter.size() > 0) {
            filterList.addAll(authorizedDataRuleQFilter);
        }

        // 查询核算结果对应的核算任务信息
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        long startTime = System.currentTimeMillis();
        // The task's payroll group currency is the fallback sign and number for items without
        // their own.
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        long endTime = System.currentTimeMillis();
        log.info("query task info use time:{}", endTime - startTime);
        // 获取薪资核算组币种
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        // key=uniquecode_页码, value=该页合计
        Map<String, BigDecimal> slTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> bsTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> acTotalMap = new ConcurrentHashMap<>(16);

        boolean isExistAccItem = isExitAccItem(calResultTplMap);
        // 属性ID作为键值，属性uniquecode作为字段名
        Map<Long, String> itemIdAndUniquecodeMap = new HashMap<>(calResultTplMap.size());
        // Maps item id to unique code, so values returned by item id can be filed under their
        // column. Integer ids are widened, and a repeated id keeps the last code.
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> valMap = entry.getValue();
            Long itemId = 0L;
            // id可能为整型
            Object itemIdObj = valMap.get("id");
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long) valMap.get("id");
            }

            itemIdAndUniquecodeMap.put(itemId, uniqueCode);
        }
        // 获取核算数量，分批查询

        startTime = System.currentTimeMillis();
        // The count only decides the page size and page count. The ids themselves come from the
        // load below, and the last page stops at the array length.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson",
                filterList.toArray(new QFilter[filterList.size()]));
        endTime = System.currentTimeMillis();

        log.info("query total rownum use time:{}", endTime - startTime);
        // 使用分批查询提升总计查询速度
        startTime = System.currentTimeMillis();
        // Loads every matching person id in file-number order into the shared field that the page
        // tasks slice.
        DynamicObject[] calPersonIdColl = BusinessDataServiceHelper.load("hsas_calperson", "id",
                filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
        calPersonIdArray = calPersonIdColl;
        endTime = System.currentTimeMillis();
        log.info("query all calperson id use time:{}", endTime - startTime);
        // 查询CalResult table的条件
        List<Long> slItemIdList = new ArrayList<>(calResultTplMap.size());
        List<Long> bsItemIdList = new ArrayList<>(calResultTplMap.size());
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();

            Object itemIdObj = itemInfo.get("id");
            Long itemId = 0L;
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long) itemIdObj;
            }
            // Prefixes are matched ignoring case. SI_ items are queried together with SL_ items as
            // salary items.
            if (SWCStringUtils.startsWithIgnoreCase(key, "SL_") || SWCStringUtils.startsWithIgnoreCase(key, "SI_")) {
                // 薪资项目，根据项目id和核算人员查询计算结果
                slItemIdList.add(itemId);
            } else if (SWCStringUtils.startsWithIgnoreCase(key, "BS_")) {
                // 业务项目，根据项目id和核算人员查询计算结果
                bsItemIdList.add(itemId);
            }
        }

        // The page size follows the larger item count. For example, 120 salary items and 30
        // business items give 1200 persons per page.
        int pageSize = getPageSizeByItem(slItemIdList.size() > bsItemIdList.size() ? slItemIdList.size()
                : bsItemIdList.size());

        // With no salary or business items, the size depends on the person count; for example,
        // 3000 persons give 200 per page.
        if (pageSize == 0)
            pageSize = getPageSizeByTotal(totalElements);

        totalDataBitchSize = pageSize;

        // For example, 4500 persons at 2000 per page give 3 pages. Zero persons give zero pages,
        // so the latch starts at zero and the wait returns at once.
        int totalPages = (int) Math.ceil(totalElements * 1.0 / totalDataBitchSize);
        totalPageCount = totalPages;

        // Each page task counts down once when it finishes, even when it throws. A task that
        // throws is recorded, and the wait below then raises an error instead of adding totals.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        Map<Integer, Exception> taskErrors = new ConcurrentHashMap<>(16);
        // Captures the caller's request context so the async task and each pool task can install
        // it with copyAndSet.
        RequestContext ctx = RequestContext.get();

        Map<String, Map<String, Object>> finalCalResultTplMap = calResultTplMap;
        // Pages are submitted from a separate async task, so the calling thread moves straight on
        // to waiting on the latch.
        ThreadPools.executeOnce("CANCULATE_TOTAL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                for (int pageIndex = 0; pageIndex < totalPageCount; pageIndex++) {
                    // Copies the loop index into an effectively final variable for the inner task.
                    int currentPage = pageIndex;

                    // 提交总计任务
                    SWCThreadPoolFactory.getCalresultTotalThreadpool().execute(() -> {
                        try {
                            RequestContext.copyAndSet(ctx);
                            List<Long> calPersonIdList = new ArrayList<>(10);
                            // 构建本页的核算人员id集合
                            if (currentPage != totalPageCount - 1) {
                                for (int i = currentPage * totalDataBitchSize; i < (currentPage + 1)
                                        * totalDataBitchSize; i++) {
                                    DynamicObject dataObj = calPersonIdArray[i];
                                    Long id = dataObj.getLong("id");
                                    calPersonIdList.add(id);
                                }
                            } else {
                                int size = calPersonIdArray.length;

                                for (int i = currentPage * totalDataBitchSize; i < size; i++) {
                                    DynamicObject dataObj = calPersonIdArray[i];
                                    Long id = dataObj.getLong("id");
                                    calPersonIdList.add(id);
                                }
                            }

                            Map<Long, Map<Long, Object>> slItemDataMap = null;
                            // 分算法类型查询核算结果明细数据
                            // 1.薪资项目
                            if (slItemIdList.size() > 0) {
                                long queryStartTime = System.currentTimeMillis();
                                slItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                        SalaryItemTypeEnum.ITEMSL.getCode(), slItemIdList);
                                log.info("getCalResult sl item use time:{}",
                                        System.currentTimeMillis() - queryStartTime);
                            }

                            // 2.业务项目
                            Map<Long, Map<Long, Object>> bsItemDataMap = null;
                            if (bsItemIdList.size() > 0) {
                                long queryStartTime = System.currentTimeMillis();
                                bsItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                        SalaryItemTypeEnum.ITEMBS.getCode(), bsItemIdList);
                                log.info("getCalResult bs item use time:{}",
                                        System.currentTimeMillis() - queryStartTime);
                            }
                            // 累积器数据
                            DynamicObject[] accSummaryColl = null;
                            // Accumulators are queried only when the template has AC_ columns, and
                            // only for those codes.
                            if (isExistAccItem) {
                                accSummaryColl = getAccSummaryColl(calTaskId, finalCalResultTplMap, calPersonIdList);
                            }
                            // 统计各属性值
                            addSlAndBsTotal(finalCalResultTplMap, itemIdAndUniquecodeMap, slTotalMap, bsTotalMap,
                                    acTotalMap, slItemDataMap, bsItemDataMap, currentPage);

                            if (accSummaryColl != null) {
                                addAccItemNewTotal(accSummaryColl, finalCalResultTplMap, acTotalMap, currentPage);
                            }
                        } catch (Exception e) {
                            log.error("getAmountFieldTotalValueByCalResult page task Exception :", e);
                            taskErrors.put(currentPage, e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                }
            } catch (Exception e1) {
                // A failure while submitting is only logged; the pages that were never submitted
                // keep the wait from completing.
                log.error("getAmountFieldTotalValueByCalResult Exception :", e1);
            }
        });
        // 最多等待3分钟，超时则不生成总计
        try {
            // Waits at most three minutes. On timeout nothing is added to summaryResultList, so
            // the list carries no totals.
            if (countDownLatch.await(3, TimeUnit.MINUTES)) {
                if (!taskErrors.isEmpty()) {
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(taskErrors.values().iterator().next()));
                }
                startTime = System.currentTimeMillis();

                Map<String, BigDecimal> allSlMap = new HashMap<>(16);
                // 对key相同值进行累加,即对相同薪资项目在不同核算人员下的数据相加即为总计
                for (Entry<String, BigDecimal> entry : slTotalMap.entrySet()) {
                    String key = entry.getKey();
                    // Removes the page suffix at the last underscore, because codes themselves
                    // contain underscores; "SL_A_B_3" becomes "SL_A_B".
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allSlMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allSlMap.put(columnKey, currentVal);
                }

                // 分支设置SummaryResult
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allSlMap, calCurrency,
                        cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get sl total data use time:{}", endTime - startTime);
                startTime = System.currentTimeMillis();

                Map<String, BigDecimal> allBsMap = new HashMap<>(16);
                // 对key相同值进行累加,即对相同业务项目在不同核算人员下的数据相加即为总计
                for (Entry<String, BigDecimal> entry : bsTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allBsMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allBsMap.put(columnKey, currentVal);
                }
                // 分支设置SummaryResult
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allBsMap, calCurrency,
                        cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get bs total data use time:{}", endTime - startTime);

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allAcMap = new HashMap<>(16);
                // 对key相同值进行累加,即对相同累积器项目在不同核算人员下的数据相加即为总计
                for (Entry<String, BigDecimal> entry : acTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allAcMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allAcMap.put(columnKey, currentVal);
                }
                // 分支设置SummaryResult
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allAcMap, calCurrency,
                        cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get acc total data use time:{}", endTime - startTime);
            }
        } catch (Exception e) {
            log.error("summaryResultList error:{}", e.getMessage());
            // Any error while waiting or folding is logged and rethrown as a business exception
            // with the full stack trace.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * 获得累积器数据
     *
     * @param calTaskId
     * @param calResultTplMap
     * @param calPersonIdList
     * @return
     */
    private DynamicObject[] getAccSummaryColl(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
                                              List<Long> calPersonIdList) {
        // 累积器数据
        QFilter uniqueCodeFilter = filterAccByUniqueCode(calResultTplMap);
        // Restricts accumulators to this task, this page's persons and, when present, the
        // template's AC_ codes.
        QFilter accFilter = new QFilter("caltask", "=", calTaskId);
        accFilter.and("calpersonid", "in", calPersonIdList);
        if (uniqueCodeFilter != null) {
            accFilter.and(uniqueCodeFilter);
        }
        // Uses the instance page size as the batch size instead of the default.
        DynamicObject[] accSummaryColl = getAccProrationRowsData(new QFilter[]{accFilter}, totalDataBitchSize);
        return accSummaryColl;
    }

    private static void assembleSummaryResult(Map<String, Map<String, Object>> calResultTplMap,
                                              List<SummaryResult> summaryResultList, Boolean showCurrency, Map<String, BigDecimal> allBsMap,
                                              DynamicObject calCurrency, String cnyShowPrefix) {
        // Each folded code must be a template key, because its scale, type and sign are read from
        // there.
        for (Entry<String, BigDecimal> entry : allBsMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();

            // The summary targets the same column key the grid uses, for example "BS_X" becomes
            // "bsx".
            String columnKey = key.replace("_", "").toLowerCase();

            SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
            NumberPrecision numberPrecision = new NumberPrecision();
            numberPrecision.setResult(value);

            Map<String, Object> itemInfo = calResultTplMap.get(key);
            // The template's "scale" must hold an Integer for this cast, and it becomes the
            // display precision of the total.
            int scale = (int) itemInfo.get("scale");
            numberPrecision.setPrecision(scale);

            numberPrecision.setSign(getCurrencySign(itemInfo, calCurrency, cnyShowPrefix));

            boolean showSign = false;
            String dataType = (String) itemInfo.get("dataType");
            // The sign is shown only when currency display is on and the item is an amount.
            // Numbers never show a sign even though one is set.
            if (showCurrency != null && showCurrency
                    && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                showSign = true;
            }
            numberPrecision.setShowSign(showSign);
            summaryResult.setNumberPrecision(numberPrecision);

            summaryResultList.add(summaryResult);
        }
    }

    private static String getCurrencySign(Map<String, Object> itemInfo, DynamicObject calCurrency,
                                          String cnyShowPrefix) {
        // Prefix "1" returns the item's sign, or the task sign when the item has none. Prefix "2"
        // returns the item's calCurrencyNum, or the task number. An empty prefix, "3" or any other
        // value returns "".
        if (SWCStringUtils.isEmpty(cnyShowPrefix) || CNYSHOWPREFIX_HIDE.equals(cnyShowPrefix)) {
            return "";
        } else {
            String sign = (String) itemInfo.get("sign");
            if (SWCStringUtils.isEmpty(sign)) {
                sign = calCurrency.getString("sign");
            }
            String number = (String) itemInfo.get("calCurrencyNum");
            if (SWCStringUtils.isEmpty(number)) {
                number = calCurrency.getString("number");
            }

            if (CNYSHOWPREFIX_SIGN.equals(cnyShowPrefix)) {
                return sign;
            } else if (CNYSHOWPREFIX_NUMBER.equals(cnyShowPrefix)) {
                return number;
            } else {
                return "";
            }
        }
    }

    /**
     * Page size by person count: up to 2000 gives 100, up to 5000 gives 200, up to 10000 gives
     * 500, up to 20000 gives 1000, up to 100000 gives 2000, and more gives 5000. For example, 2001
     * persons give 200.
     */
    private int getPageSizeByTotal(int total) {
        if (total <= 2000) {
            return 100;
        } else if (total > 2000 && total <= 5000) {
            return 200;
        } else if (total > 5000 && total <= 10000) {
            return 500;
        } else if (total > 10000 && total <= 20000) {
            return 1000;
        } else if (total > 20000 && total <= 100000) {
            return 2000;
        } else {
            return 5000;
        }
    }

    /**
     * More items per person give fewer persons per page: 1–50 items give 4000, up to 100 give
     * 2000, up to 150 give 1200, up to 200 give 1000, and more give 800. Zero items return 0,
     * which tells the caller to size by person count.
     */
    private int getPageSizeByItem(int itemCount) {
        if (itemCount > 0 && itemCount <= 50) {
            return 4000;
        } else if (itemCount > 50 && itemCount <= 100) {
            return 2000;
        } else if (itemCount > 100 && itemCount <= 150) {
            return 1200;
        } else if (itemCount > 150 && itemCount <= 200) {
            return 1000;
        } else if (itemCount > 200) {
            return 800;
        }
        return 0;
    }

    /**
     * 根据累积器uniquecode过滤累积器查询
     *
     * @param calResultTplMap
     * @return
     */
    private QFilter filterAccByUniqueCode(Map<String, Map<String, Object>> calResultTplMap) {
        // Returns null when there is no template or no AC_ key, and in that case the caller adds
        // no code restriction.
        if (calResultTplMap == null || calResultTplMap.size() == 0) {
            return null;
        }
        List<String> uniqueCodeList = new ArrayList<>(10);
        for (Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("AC_")) {
                continue;
            }
            uniqueCodeList.add(key);
        }

        if (uniqueCodeList != null && uniqueCodeList.size() > 0) {
            // Matches accumulators by unique code, the same AC_ keys used for the template
            // columns.
            QFilter qFilter = new QFilter("accresult.acc.uniquecode", "in", uniqueCodeList);
            return qFilter;
        } else {
            return null;
        }
    }
}
