/*
 * Turns the persons of one calculation record into calculation batches. The injected
 * CalPersonSplit sorts person ids into lists per calculation mode, and each non-empty list is cut
 * into chunks. Each chunk gets a generated batch id, a batch row and an app-cache entry holding
 * its person ids and calculation type. Along the way the record's progress cache is primed with
 * how many persons each mode will push through the pre-tax and tax stages. The returned map gives
 * the batch rows, batch ids and the detail rows the splitter filled back to the caller.
 */
package kd.swc.hsas.business.cal.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalModeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PreCalCheckService {

    private static final Log logger = LogFactory.getLog(PreCalCheckService.class);
    /**
     * 核算任务id.
     */
    private Long calTaskId;
    /**
     * 核算记录id.
     */
    private Long calRecordId;

    /**
     * PreCalCheckService .
     *
     * @param calTaskId   calTaskId
     * @param calRecordId calRecordId
     */
    public PreCalCheckService(Long calTaskId, Long calRecordId) {
        // Both ids are fixed for the instance; calRecordId is part of every cache key built below,
        // so one instance serves exactly one calculation record.
        this.calRecordId = calRecordId;
        this.calTaskId = calTaskId;
    }

    /***
     * Group the calculation persons by calculation mode, divide each group into batches and create the calbatch.
     * @param calPersonArray calPersonArray
     * @param calModeMap calModeMap
     * @param openTaxCal openTaxCal
     * @param split split
     * @param param param
     * @return map
     */
    public Map<String, Object> handlePreTaxCal(DynamicObject[] calPersonArray,
                                               Map<String, String> calModeMap, boolean openTaxCal, CalPersonSplit split, Map<String, Object> param) {

        logger.info("handlePreTaxCal begin");
        Map<String, Object> resultMap = new HashMap<>(16);
        // Handed to the splitter to fill; this method never reads it and only returns it under
        // calDetailList.
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        //核算模式分组-不同计算模式处理
        Map<String, List<Long>> calModeGroupIdListMap = split
                .splitCalPersonByCalMode(calPersonArray, calModeMap, calDetailList, openTaxCal, calTaskId, calRecordId, param);
        // The keys are the fixed names the splitter uses; a mode with no persons may come back
        // null or empty, and every branch below tests with CollectionUtils.isEmpty, so both cases
        // are skipped.
        List<Long> calOrReCalIdList = calModeGroupIdListMap.get("calOrReCalIdList");
        List<Long> onlyPreCalIdList = calModeGroupIdListMap.get("onlyPreCalIdList");
        List<Long> pushTaxIdList = calModeGroupIdListMap.get("pushTaxIdList");
        List<Long> afterCalIdList = calModeGroupIdListMap.get("afterCalIdList");
        List<Long> pullTaxIdList = calModeGroupIdListMap.get("pullTaxIdList");
        List<Long> reAfterTaxCalIdList = calModeGroupIdListMap.get("reAfterTaxCalIdList");
        logger.info("PreCalCheckService_calModeGroupIdListMap:{}", calModeGroupIdListMap.toString());

        DynamicObjectCollection calBatchDataList = new DynamicObjectCollection();
        // Batch ids from every mode are appended here as strings, in the order the batches are
        // created, so they line up with calBatchDataList.
        List<String> calBatchIdList = new ArrayList<>(10);

        //calBath data stored in app cache
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // 核算进度缓存
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));

        //发放后-只算一遍税
        if (!CollectionUtils.isEmpty(afterCalIdList)) {
            // After-tax persons are added to both the pre-tax and the tax progress counters. Pull,
            // push and direct modes only add to the pre-tax counter, only-pre-tax records its
            // count in a separate map, and normal calculation adds to none.
            addCalBatchData(afterCalIdList, calBatchDataList, appCache, calRecordId, "afterTaxCal", calBatchIdList);
            //更新每类计算模式待核算的总人数
            FormulaCacheUtils.updateProgress(calProgressAppCache, afterCalIdList.size(), 0, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, afterCalIdList.size(), 0, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", calRecordId));
        }
        //发放后-重算一遍税
        if (!CollectionUtils.isEmpty(reAfterTaxCalIdList)) {
            addCalBatchData(reAfterTaxCalIdList, calBatchDataList, appCache, calRecordId, "reAfterTaxCal", calBatchIdList);
            //更新每类计算模式待核算的总人数
            FormulaCacheUtils.updateProgress(calProgressAppCache, reAfterTaxCalIdList.size(), 0, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
            FormulaCacheUtils.updateProgress(calProgressAppCache, reAfterTaxCalIdList.size(), 0, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", calRecordId));
        }
        //拉取个税
        if (!CollectionUtils.isEmpty(pullTaxIdList)) {
            addCalBatchData(pullTaxIdList, calBatchDataList, appCache, calRecordId, "pullTax", calBatchIdList);
            //更新每类计算模式待核算的总人数
            FormulaCacheUtils.updateProgress(calProgressAppCache, pullTaxIdList.size(), 0, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
        }

        // No progress counter is updated for this group.
        if (!CollectionUtils.isEmpty(calOrReCalIdList)) {
            // Starts as cal, and either openTaxCal or the direct-connect check turns it into
            // preTaxCal. getCalMode maps both cal and preTaxCal to CalModeEnum.CAL, so the two
            // differ only in the type stored in the app cache.
            String calType = "cal";
            if (openTaxCal) {
                calType = "preTaxCal";
            }
            //判断是否直连模式-是就把cal改成preTaxCal
            if (isTaxDirectConnect(param)) {
                calType = "preTaxCal";
            }
            addCalBatchData(calOrReCalIdList, calBatchDataList, appCache, calRecordId, calType, calBatchIdList);
        }

        if (!CollectionUtils.isEmpty(onlyPreCalIdList)) {
            addCalBatchData(onlyPreCalIdList, calBatchDataList, appCache, calRecordId, "onlyPreTaxCal", calBatchIdList);
            //只算税前的总人数放入缓存记录每类计算模式的待核算总人数
            addTypeCalProgress(onlyPreCalIdList, calProgressAppCache);
        }

        if (!CollectionUtils.isEmpty(pushTaxIdList)) {
            addCalBatchData(pushTaxIdList, calBatchDataList, appCache, calRecordId, "taxCal", calBatchIdList);
            //更新每类计算模式待核算的总人数
            FormulaCacheUtils.updateProgress(calProgressAppCache, pushTaxIdList.size(), 0, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
        }
        //税后、前置个税直连
        List<Long> directTaxCalIdList = calModeGroupIdListMap.get("directTaxCalIdList");
        if (!CollectionUtils.isEmpty(directTaxCalIdList)) {
            // directTaxCal has no case in getCalMode, so its batch rows carry the CAL mode code
            // while the cache entry keeps directTaxCal as the type.
            addCalBatchData(directTaxCalIdList, calBatchDataList, appCache, calRecordId, "directTaxCal", calBatchIdList);
            //更新每类计算模式待核算的总人数 (只算税前)
            FormulaCacheUtils.updateProgress(calProgressAppCache, directTaxCalIdList.size(), 0, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", calRecordId));
        }

        // The caller receives the collections built above; nothing in this method saves the batch
        // rows.
        resultMap.put("calBatchDataList", calBatchDataList);
        resultMap.put("calBatchIdList", calBatchIdList);
        resultMap.put("calDetailList", calDetailList);

        logger.info("handlePreTaxCal end");

        return resultMap;
    }

    /**
     * Merges into the record's type-count map instead of replacing it, so other keys already
     * stored there survive; a second call overwrites onlyPreCalCount rather than adding to it.
     */
    private void addTypeCalProgress(List<Long> onlyPreCalIdList, ISWCAppCache calProgressAppCache) {
        // 统计每类计算模式的总人数
        Map<String, Integer> typeCountMap = calProgressAppCache.get(String.format(Locale.ROOT, "cal_type_count_progress_%s", calRecordId), Map.class);
        // Absent the first time anything is stored for this record.
        if (typeCountMap == null) {
            typeCountMap = new HashMap<>(16);
        }
        typeCountMap.put("onlyPreCalCount", onlyPreCalIdList.size());
        calProgressAppCache.put(String.format(Locale.ROOT, "cal_type_count_progress_%s", calRecordId), typeCountMap);
    }

    /**
     * 核算类型转核算模式
     * @param calType 核算类型
     * @return 核算模式
     */
    private String getCalMode(String calType) {
        String calMode = null;
        switch (calType) {
            case "preTaxCal":
                calMode = CalModeEnum.CAL.getCode();
                break;
            case "onlyPreTaxCal":
                calMode = CalModeEnum.ONLYPRECAL.getCode();
                break;
            case "taxCal":
                calMode = CalModeEnum.PUSHTAX.getCode();
                break;
            case "pullTax":
                calMode = CalModeEnum.PULLTAX.getCode();
                break;
            case "afterTaxCal":
                calMode = CalModeEnum.AFTERCAL.getCode();
                break;
            case "reAfterTaxCal":
                calMode = CalModeEnum.REAFTERCAL.getCode();
                break;
            // Catches cal, directTaxCal and any unrecognised type; a null calType would throw a
            // NullPointerException from the string switch.
            default:
                calMode = CalModeEnum.CAL.getCode();
                break;
        }
        return calMode;
    }

    /**
     * divide the list into batches of CalHelper.getSplitCount() persons, create the calbatch
     * packaging data below:
     * <p>
     * 1.calbatch data
     * <p>
     * 2.temp appcache
     *
     * @param calPersonIdList    calPersonIdList
     * @param calBatchDataList   calBatchDataList
     * @param appCache           appCache
     * @param calRecordId        calRecordId
     * @param calType            calType
     * @param calBatchIdList     calBatchIdList
     */
    private void addCalBatchData(List<Long> calPersonIdList, DynamicObjectCollection calBatchDataList,
                                 ISWCAppCache appCache,
                                 long calRecordId, String calType, List<String> calBatchIdList) {
        // spilt 人员
        List<List<Long>> splitCalPersonIdList = SWCListUtils.split(calPersonIdList, CalHelper.getSplitCount());
        // One id per chunk is reserved in a single call, so if split returns three chunks, three
        // ids come back and chunk i is paired with calBatchIdArray[i] through index.
        long[] calBatchIdArray = getCalBatchPkId(splitCalPersonIdList.size());
        String calMode = getCalMode(calType);

        int index = 0;
        Map<String, Object> calBatchMap = null;
        // All chunks of one call share the same calType and calMode; only the person ids and the
        // batch id vary.
        for (List<Long> tempIdList : splitCalPersonIdList) {
            long calBatchId = calBatchIdArray[index];
            //build calBatch obj
            calBatchDataList.add(CalTableCalHelper.buildCalBatchObj(calRecordId, tempIdList.size(), calBatchId, "1", calMode));
            //add calBatchId
            calBatchIdList.add(String.valueOf(calBatchId));
            //build temp appcache map
            calBatchMap = new HashMap<>(3);
            // The cache entry, keyed calbatch_ plus the batch id, lets a batch be resolved to its
            // persons and type from the id alone; the chunk list itself is stored as the value.
            calBatchMap.put("calPersonIdList", tempIdList);
            calBatchMap.put("calType", calType);
            //calBatch data stored in app cache
            appCache.put(String.format(Locale.ROOT, "calbatch_%s", calBatchId), calBatchMap);

            index += 1;
        }
    }

    /**
     * True only when all three flags agree: opentaxcal is the string "2", istrdtaxcal is
     * Boolean.TRUE, and trdtaxcalmethod equals "2". A null param or any missing key gives false.
     */
    private boolean isTaxDirectConnect(Map<String, Object> param) {
        if (param == null) {
            return false;
        }

        boolean isCalEngineMode = SWCStringUtils.equals("2", (String) param.get("opentaxcal"));
        Object istrdtaxcalObj = param.get("istrdtaxcal");
        // Only a stored Boolean counts; a string such as "true" fails Boolean.TRUE.equals.
        boolean isThirdCalTax = istrdtaxcalObj != null && Boolean.TRUE.equals(istrdtaxcalObj);
        // Compared with equals on the raw value, so only the string "2" matches and the Integer 2
        // does not.
        boolean isDirectConnect = "2".equals(param.get("trdtaxcalmethod"));
        return isCalEngineMode && isThirdCalTax && isDirectConnect;
    }

    /**
     * Asks DB.genLongIds for count ids from the t_hsas_calbatch table's id source.
     */
    private long[] getCalBatchPkId(int count) {
        // 生成核算批次主键
        long[] calBatchIdArray = DB.genLongIds("t_hsas_calbatch", count);
        return calBatchIdArray;
    }
}
