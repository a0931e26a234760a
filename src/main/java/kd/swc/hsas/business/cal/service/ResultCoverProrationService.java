/*
 * Manages result-cover overrides for proration (segment) values of payroll items. It keeps the
 * page's pending edits, deletions and person rows in a per-task application cache, and it writes
 * them to the proration cover table and the cover table inside a new transaction. It then either
 * rolls calculated people back or recalculates them. It also exports an Excel template, checks an
 * uploaded template's header, and validates imported rows and API requests before saving them the
 * same way. Throughout, a segment is identified by the key personId#itemId#startDate#endDate with
 * dates formatted as yyyy-MM-dd, and every lookup list, change map and delete step relies on that
 * exact string form.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impl.CalResultCalPersonSplit;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 结果覆盖分段数据实现类
 */
public class ResultCoverProrationService extends ResultCoverService {

    private static final Log logger = LogFactory.getLog(ResultCoverProrationService.class);
    /**
     * Passed as the resource group to every ResManager.loadKDString call in this class, so all
     * localized messages and sheet names resolve from the same group.
     */
    private final static String systemType = "swc-hsas-business";

    private static final Pattern PATTERN = Pattern.compile("-?[0-9]+.?[0-9]+");

    /**
     * Saves the page's pending proration edits together with the keys marked for deletion, then
     * runs the back-status or recalculation step with the given version number; all of this is
     * done by saveCoverChangeData.
     */
    @Override
    public Map<String, Object> doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId,
                                              String personPageId, String saveType) {
        // Keys queued for deletion on this page; saveCoverChangeData clears them from storage and
        // also counts them as changes when it picks people to recalculate.
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        String appId = "/UHMBBGZQ65X";
        return saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId,
                personPageId, versionNo, appId);
    }

    /**
     * Same path as doSaveAndReCal but with an empty version number. saveCoverChangeData still runs
     * the back-status or recalculation step after saving.
     */
    @Override
    public Map<String, Object> doOnlySave(boolean needBackStatus, String saveType, Long taskId,
                                          String personPageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        String appId = "/UHMBBGZQ65X";
        return saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId,
                personPageId, "", appId);
    }

    /**
     * Drops the given segment keys from two cached structures: the page's cached proration person
     * rows and the change map of the current page index. If the page has no cached rows it returns
     * at once, so the change map is left as it is.
     */
    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId,
                                        List<String> idList) {
        // The cache region is per task, and both the person rows and the change data of every page
        // of that task live in it.
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKeyProration =
                String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId,
                        pageId);
        List<Map<String, String>> personProrationDataList =
                appCache.get(cacheKeyProration, List.class);
        // A null or empty cached list means there is nothing to filter. Returning here also skips
        // the change-map cleanup below.
        if (personProrationDataList == null || personProrationDataList.size() == 0) {
            return;
        }
        List<Map<String, String>> newDataList = new ArrayList<Map<String, String>>(10);
        // Rows are matched on their idstr segment key, so idList must hold keys in the
        // personId#itemId#start#end form and not bare person ids.
        for (Map<String, String> data : personProrationDataList) {
            if (!idList.contains(data.get("idstr"))) {
                newDataList.add(data);
            }
        }
        // The filtered list is written back under the same key. A new list is put back instead of
        // editing the fetched one, so the cache holds the result.
        appCache.put(cacheKeyProration, newDataList);
        // Change data is held for all pages in one map keyed by page index. Only the current
        // page's entry is edited, and the whole map is stored again.
        Map<String, Map<String, Object>> prorationChangeData =
                CalResultCoverHelper.getProrationChangeDataAllPage(pageId, taskId);
        Map<String, Object> valueDataMap = prorationChangeData.get(curPageIndex);
        if (valueDataMap != null && valueDataMap.size() > 0) {
            // Each entry of idList is removed as a key of the page's change map, so the removed
            // keys are the same strings that were filtered out of the cached rows.
            for (String personId : idList) {
                valueDataMap.remove(personId);
            }
            CalResultCoverHelper.updateCacheProrationChangeData(prorationChangeData, taskId,
                    pageId);
        }
    }

    /**
     * Adds proration rows for newly picked people to the page cache. It keeps only people the
     * calculation-person query returns, reads their proration items from the task's calculation
     * rule version, turns those items into cover rows, and merges them with what is already
     * cached. Any empty step ends the call without touching the cache.
     */
    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId,
                                 String appId) {
        DynamicObjectCollection calPersonData =
                CalResultCoverHelper.getCalPersonData(personIdList, "2DXPSF5JTISP", appId);
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        // Only ids found by the calculation-person query go on, so ids the query does not return
        // (for example, outside the app's permission scope) never reach the cache.
        List<Long> validPersonIdList =
                calPersonData.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // Proration items are read from the rule version the task references in calrulev, not from
        // the latest rule.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> prorationItemDataList = CalResultCoverHelper.getProrationItemDataList(
                calRuleHisObj.getLong("id"), validPersonIdList, false, taskId, appId);
        if (SWCListUtils.isEmpty(prorationItemDataList)) {
            return;
        }
        List<Map<String, String>> prorationItemCoverDataList =
                CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemDataList, false);
        List<Map<String, String>> cachedProrationItemCoverList = CalResultCoverHelper.getCacheProrationCoverDataList(taskId,
                personPageId, false);
        // Rows already in the cache win over freshly built rows with the same idstr, so edits made
        // earlier on the page are not overwritten.
        List<Map<String, String>> newProrationCoverDataList = mergeProrationCoverDataList(prorationItemCoverDataList,
                cachedProrationItemCoverList);
        CalResultCoverHelper.updateProrationCachePersonDataMap(newProrationCoverDataList, taskId,
                personPageId);
    }

    /**
     * Writes operation-log records for deleted segments only. Each wait-delete key is mapped to a
     * null new value, turned into log entities in delete mode, and saved to hsas_resultcoveroplog
     * in one batch.
     */
    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        // The null values make each log record's new value empty, and delete mode also makes the
        // stored after-text an empty string.
        Map<String, Object> waitDeleteChangeData = assembleWaitDeleteChangeData(waitDeleteIdList);
        List<DynamicObject> coverLogDataList =
                assembleCoverLogDataList(null, waitDeleteIdList, true, waitDeleteChangeData, taskId,personPageId);
        logger.info("saveImportLogData_begin");
        long start = System.currentTimeMillis();
        SWCDataServiceHelper logServiceHelper =
                new SWCDataServiceHelper("hsas_resultcoveroplog");
        Object[] saveResult = logServiceHelper
                .save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
        logger.info("saveImportLogData_finish,count:{},cost:{} ms", saveResult.length,
                System.currentTimeMillis() - start);
    }

    /**
     * Thin entry point that hands every argument unchanged to doExportExcelTemplate.
     */
    @Override
    public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable,
                                    boolean carryPersonInfo) {
        doExportExcelTemplate(tplType, view, taxCalEnable, carryPersonInfo);

    }

    /**
     * Builds and downloads the import template. It reads taskId, pageId, the sort settings and the
     * description info from the form's custom parameters, and it takes the person ids from the
     * task cache. When carryPersonInfo is set, it writes each person's proration segments in
     * batches of 500, then adds the description sheet and flushes the workbook to the browser. Any
     * failure is logged and shown to the user as a notification instead of being thrown.
     */
    private void doExportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable,
                                       boolean carryPersonInfo) {
        FormShowParameter parameter = view.getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");
        Map<String, String> personSortColumnMap =
                (Map<String, String>) parameter.getCustomParam("personSortColumnMap");
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, pageId);
        // The person id list is read from the import cache key of this task and page. If nothing
        // is cached, the partition stays empty and the template has only its header rows.
        List<Long> personIdList = appCache.get(cacheKey, List.class);
        List<List<Long>> partition = new ArrayList<>(0);
        // The permission app id is worked out once from the view and then used by every batch
        // query, so all batches are filtered by the same rights.
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, "/UHMBBGZQ65X");
        if (!SWCListUtils.isEmpty(personIdList)) {
            // Batches of 500 limit the size of each proration query. For example, 1,234 people
            // give three batches of 500, 500 and 234.
            partition = Lists.partition(personIdList, 500);
        }
        // try-with-resources closes the streaming workbook even when the export fails partway.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            Map<String, String> exportDescInfo = SWCJSONUtils.cast(
                    parameter.getCustomParam("exportDescInfo").toString(), LinkedHashMap.class);
            String dd = (new Date()).getTime() + "";
            String exportFileName = MessageFormat.format(ResManager
                    .loadKDString("分段数据覆盖_数据导入模板_{0}", "ResultCoverProrationService_0", systemType),
                dd);

            String sheetName =
                    ResManager.loadKDString("覆盖数据填写", "ResultCoverProrationService_1", systemType);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // A window size of -1 keeps every row of this sheet in memory instead of flushing to
            // disk, so rows already written can still be reached later.
            sheet.setRandomAccessWindowSize(-1);

            writeTaskInfoRow(false, sheet, exportDescInfo, true, "1");
            writeExportHeadRow(sheet, "1",taskId,tplType);
            // Data rows start at index 3, below the task info row and the header row written just
            // above.
            int index = 3;
            long start = System.currentTimeMillis();
            if (carryPersonInfo && !SWCListUtils.isEmpty(partition)) {
                for (List<Long> singleList : partition) {
                    List<Map<String, String>> singleDataList = CalResultCoverHelper
                            .getProrationCoverDataForImport(singleList, taskId,checkRightAppId);
                    // Sort keys 6 and 7 are set on every batch so rows are ordered by item name
                    // and then start date after any columns the caller asked for. Putting them
                    // again is harmless because the keys are the same.
                    personSortColumnMap.put("6", "itemname|asc");
                    personSortColumnMap.put("7", "startdate|asc");
                    CalResultCoverHelper.sortProrationPersonData(personSortColumnMap, singleDataList);
                    // writeExportPersonData returns the next free row index, and feeding it back
                    // keeps the batches in one unbroken run of rows.
                    index = writeExportPersonData(index, sheet, singleDataList);
                }
                logger.info("createCalResultCoverDataSheet cost:{} ms",
                    (System.currentTimeMillis() - start));
            }
            start = System.currentTimeMillis();
            createCalResultCoverDescSheet(wb, taxCalEnable, taskId);
            logger.info("flushAllAndDownload begin");
            flushAllAndDownload(wb, exportFileName, view);
            logger.info("flushAllAndDownload end cost:{} ms", System.currentTimeMillis() - start);
        } catch (Exception exception) {
            logger.error("ResultCoverProrationService  error : ", exception);
            String str = ResManager.loadKDString("导出失败", "ResultCoverProrationService_2", systemType);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * Checks that an uploaded sheet is this task's proration template. There must be at least
     * three header rows, row 0 column 1 must equal the task name, and row 2 must hold the expected
     * column titles. A false result means the file is rejected before any data row is read.
     */
    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Fewer than three header rows means the title row at index 2 is missing.
        if (SWCListUtils.isEmpty(dataHead) || dataHead.size() < 3) {
            return false;
        }
        // 核算任务行
        Map<Integer, String> taskRowMap = dataHead.get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        String taskName = task.getString("name");
        // The task name is compared exactly with column 1 of the first row, so a template exported
        // from another task fails here.
        String taskNameStr = taskRowMap.get(1);
        if (!SWCStringUtils.equals(taskName, taskNameStr)) {
            return false;
        }
        Map<Integer, String> headItemMap = dataHead.get(2);
        // At least seven title cells are required. The memo title at index 7 is checked later by
        // checkExcelHead, so in practice eight are needed.
        if (headItemMap.size() < 7) {
            return false;
        }
        String fileNumberStr = headItemMap.get(2);
        // A leading asterisk marks a required column in the template and is stripped before
        // comparing. Name, employee number and memo titles are compared without stripping.
        if (SWCStringUtils.isNotEmpty(fileNumberStr) && fileNumberStr.startsWith("*")) {
            fileNumberStr = fileNumberStr.substring(1);
        }
        String nameStr = headItemMap.get(1);
        String empNumberStr = headItemMap.get(0);
        String itemStr = headItemMap.get(3);
        if (SWCStringUtils.isNotEmpty(itemStr) && itemStr.startsWith("*")) {
            itemStr = itemStr.substring(1);
        }
        String startDateStr = headItemMap.get(4);
        if (SWCStringUtils.isNotEmpty(startDateStr) && startDateStr.startsWith("*")) {
            startDateStr = startDateStr.substring(1);
        }
        String endDateStr = headItemMap.get(5);
        if (SWCStringUtils.isNotEmpty(endDateStr) && endDateStr.startsWith("*")) {
            endDateStr = endDateStr.substring(1);
        }
        String coverValueStr = headItemMap.get(6);
        if (SWCStringUtils.isNotEmpty(coverValueStr) && coverValueStr.startsWith("*")) {
            coverValueStr = coverValueStr.substring(1);
        }
        // Column layout: 0 employee number, 1 name, 2 file number, 3 salary item, 4 segment start,
        // 5 segment end, 6 cover value, 7 memo.
        String memo = headItemMap.get(7);
        if (!checkExcelHead(fileNumberStr, nameStr, empNumberStr, itemStr, startDateStr, endDateStr, coverValueStr, memo)) {
            return false;
        }
        return true;
    }

    /**
     * Compares each header title with its localized resource text. Every title must be present and
     * equal, and the first mismatch returns false. Because the expected texts come from
     * ResManager, a template written in another language than the current one fails.
     */
    private boolean checkExcelHead(String fileNumberStr, String nameStr, String empNumberStr, String itemStr, String startDateStr, String endDateStr, String coverValueStr, String memo) {
        if (SWCStringUtils.isEmpty(fileNumberStr) || !(SWCStringUtils.equals(ResManager.loadKDString("档案编号", "ResultCoverProrationService_13", systemType), fileNumberStr))) {
            return false;
        }
        if (SWCStringUtils.isEmpty(nameStr) || !(SWCStringUtils.equals(ResManager.loadKDString("姓名", "ResultCoverProrationService_14", systemType), nameStr))) {
            return false;
        }
        if (SWCStringUtils.isEmpty(empNumberStr) || !(SWCStringUtils.equals(ResManager.loadKDString("工号", "ResultCoverProrationService_15", systemType), empNumberStr))) {
            return false;
        }

        if (SWCStringUtils.isEmpty(itemStr) || !(SWCStringUtils.equals(ResManager.loadKDString("薪酬项目", "ResultCoverProrationService_17", systemType), itemStr))) {
            return false;
        }

        if (SWCStringUtils.isEmpty(startDateStr) || !(SWCStringUtils.equals(ResManager.loadKDString("分段开始日期", "ResultCoverProrationService_18", systemType), startDateStr))) {
            return false;
        }

        if (SWCStringUtils.isEmpty(endDateStr) || !(SWCStringUtils.equals(ResManager.loadKDString("分段结束日期", "ResultCoverProrationService_19", systemType), endDateStr))) {
            return false;
        }

        if (SWCStringUtils.isEmpty(coverValueStr) || !(SWCStringUtils.equals(ResManager.loadKDString("覆盖值", "ResultCoverProrationService_20", systemType), coverValueStr))) {
            return false;
        }
        if (SWCStringUtils.isEmpty(memo) || !(SWCStringUtils.equals(ResManager.loadKDString("备注", "ResultCoverProrationService_23", systemType), memo))) {
            return false;
        }
        return true;
    }

    /**
     * Imports one batch of proration cover rows. It validates and builds entities in memory, then
     * in a new transaction clears the affected stored segments, saves the new ones and their
     * operation logs. It ends by reporting progress for traceId. An assembly failure is turned
     * into a single error row and a progress update, not an exception, while a save failure rolls
     * back and throws.
     */
    @Override
    public void doSaveImportResultCoverData(String traceId, int dataIndex,
                                            List<Long> needReCalList, int precision, Map<String, Map<String, String>> salaryItemMap,
                                            Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId,
                                            List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList,
                                            List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData, Boolean taxCalEnable) {
        long st = System.currentTimeMillis();
        logger.info("ResultCoverProrationService_doSaveImportResultCoverData_begin");
        // The change map and person-row list are local to this batch. Their keys decide which
        // stored segments clearPersonCoverData replaces.
        Map<String, Object> prorationChangeData = new HashMap<String, Object>(dataRow.size());
        List<Map<String, String>> prorationPersonDataList = new ArrayList<>(dataRow.size());
        String appId = "/UHMBBGZQ65X";
        try {
            assembleResultCoverDataObjs(dataIndex, needReCalList, precision, dataRow, taskId,
                validCoverDataList, errDataList, coverLogDataList, importData,
                taxCalEnable, prorationChangeData, prorationPersonDataList,appId);
        } catch (Exception exception) {
            logger.error("assembleResultCoverDataObjs_error", exception);
            // The whole exception is serialized as the error text of row 0, and progress counts
            // every row of the batch as failed.
            errDataList.add(assembleErrMap(0, true, "",
                JSON.toJSONString(exception)));
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(),
                "prorationcoverimport_%s");
            return;
        }
        logger.info("CalResultCoverImportTask_assembleResultCoverDataObjs_finish,cost:{} ms",
            (System.currentTimeMillis() - st));
        // When no person or no row passed validation there is nothing to write, so only the error
        // count is reported and no transaction is opened.
        if (importData.size() == 0 || validCoverDataList.size() == 0) {
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, errDataList.size(),
                "prorationcoverimport_%s");
            return;
        }

        // The clear, the save and the log writes share one new transaction, so a failure in any of
        // them rolls back all three.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Keys of the validated rows tell clearPersonCoverData exactly which stored segments
            // to replace.
            List<String> idStrList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            clearPersonCoverData(idStrList, taskId,appId);
            saveImportData(validCoverDataList, "1");
            st = System.currentTimeMillis();
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveCoverLog_finish,cost:{} ms", (System.currentTimeMillis() - st));
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }
        CalResultCoverHelper.updateImportProgress(traceId, taskId, validCoverDataList.size(), errDataList.size(),
            "prorationcoverimport_%s");
    }

    /**
     * Works out which people must be recalculated for a page without saving anything. The keys of
     * edited segments and wait-delete segments are grouped into person-to-item sets, cached
     * calculation statuses are added, and CalResultCoverHelper picks the people.
     */
    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        // 获取被删除数据的人员id
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        List<Map<String, String>> prorationPersonDataList = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(pageId, taskId);
        // Edited and deleted keys are merged into one list because both change a person's
        // proration items and can both require a recalculation.
        List<String> changeIdList = new ArrayList<>(10);
        if (prorationChangeData != null && !prorationChangeData.isEmpty()) {
            changeIdList.addAll(prorationChangeData.keySet());
        }
        if (CollectionUtils.isNotEmpty(waitDeleteIdList)) {
            changeIdList.addAll(waitDeleteIdList);
        }
        Map<Long, Set<Long>> changeItemMap = getChangeItemMap(changeIdList);
        Map<Long, String> personStatusMap = getPersonStatusMap(prorationPersonDataList);
        Set<Long> calPersonIdSet =
                CalResultCoverHelper.getReCalListForResultCover(changeItemMap, personStatusMap);
        return new ArrayList<>(calPersonIdSet);
    }

    /**
     * Always returns true, so proration imports apply no duplicate-item check through this hook.
     */
    @Override
    public boolean checkItemDuplicate(Map<Integer, String> itemMap) {
        return true;
    }

    /**
     * API entry point for saving proration cover values. It runs the shared request checks, loads
     * the task's rule salary items, confirms that the people have proration items, and then
     * validates each item. Valid rows are saved in a new transaction, after which the people who
     * were already calculated are either rolled back (calType unCal) or recalculated. The returned
     * map carries the success flag, a message and per-person errors.
     */
    @Override
    public Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest request) {
        Map<String, Object> resultMap = initResultMap();
        String appId = "/UHMBBGZQ65X";
        Map<Long, Object> errMap = new HashMap<>(16);
        // When the common request checks fail, resultMap already holds the failure details and is
        // returned as it is.
        boolean normalCheck = normalCheckForApi(resultMap, request, errMap, appId);
        if (!normalCheck) {
            return resultMap;
        }
        // 核算任务id
        Long calTaskId = request.getCalTaskId();
        Map<Long,List<Map<String,String>>> prorationData = request.getProrationData();
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> salaryItemMapTemp =
            service.getTaskRuleSalaryItemInfo(calTaskId);
        // The name-keyed item info from CalResultCoverService is re-keyed by item id here, because
        // API items are identified by itemId and not by name.
        Map<Long, Map<String, String>> salaryItemMap = convertSalaryItemMap(salaryItemMapTemp);
        List<Long> personIdList = new ArrayList<>(prorationData.keySet());
        // An empty map is passed for the name-to-id output because the API path looks items up by
        // id. Only the returned key list is used.
        List<String> personProrationItemList = assembleItemProrationData(calTaskId, personIdList,
            new HashMap<>(0), appId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            resultMap.put("message", ResManager.loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。", "ResultCoverProrationService_7", systemType));
            resultMap.put("success", false);
            return resultMap;
        }
        List<DynamicObject> validCoverDataList = new ArrayList<>(10);
        List<DynamicObject> coverLogDataList = new ArrayList<>(10);
        Map<Long, List<Long>> coverPersonItemMap = new HashMap<>(16);
        Map<String, Object> prorationChangeData = new HashMap<String, Object>(16);
        List<Long> caledPersonIdList = new ArrayList<>(10);
        Map<String,Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        // Currency precision comes from the task and is used for amount checks and for rounding
        // the values written to logs.
        int precision = Integer.parseInt(taskMap.get("precision")+"");
        assembleResultCoverObjsForApi(prorationChangeData, precision, request,
            salaryItemMap, validCoverDataList, coverLogDataList, coverPersonItemMap,
            caledPersonIdList, errMap,appId);
        // If nothing valid is left, the call ends as a failure with the collected errors and
        // nothing is written.
        if (coverPersonItemMap.size() == 0 || validCoverDataList.size() == 0) {
            return handleErrorResult(resultMap,true,errMap);
        }
        // Partial errors are written into resultMap, but processing goes on so that the valid rows
        // are still saved.
        if(errMap.size() > 0){
            handleErrorResult(resultMap,false,errMap);
        }

        // Clearing, saving, logging and the back-status or recalculation step run in one new
        // transaction, so if recalculation fails the saved cover data is rolled back as well.
        TXHandle txHandle = TX.requiresNew();
        try {
            List<String> idStrList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            clearPersonCoverData(idStrList, calTaskId,appId);
            saveImportData(validCoverDataList, "1");
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveCoverLog_finish");
            String calType = request.getCalType();
            // Only people whose status was in caledStatusList were collected, so people who were
            // never calculated are not rolled back or recalculated.
            if (SWCStringUtils.equals("unCal",calType)) {
                CalResultCoverHelper.doCalBack(calTaskId, caledPersonIdList);
            } else {
                CalResultCoverHelper.doReCal(calType, calTaskId, caledPersonIdList);
            }
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }
        return resultMap;
    }

    /**
     * Validates an API request and builds entities from it. For each person it checks tax-declare
     * and calculation status, then checks each item row against rule items, proration events,
     * existing summary covers, number format, precision, memo length and dates. Rows that fail are
     * removed from the request's own lists and their errors are stored per person. The rows that
     * remain become proration cover entities, change keys and log records.
     */
    public void assembleResultCoverObjsForApi(Map<String, Object> prorationChangeData,
        int precision, SaveResultCoverRequest request,
        Map<Long, Map<String, String>> salaryItemMap,
        List<DynamicObject> validCoverDataList, List<DynamicObject> coverLogDataList,
        Map<Long, List<Long>> coverPersonItemMap,
        List<Long> caledPersonIdList, Map<Long, Object> errMap, String appId) {
        Map<Long,List<Map<String,String>>> prorationData = request.getProrationData();
        // 核算任务id
        Long calTaskId = request.getCalTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        List<Long> personIdList = new ArrayList<>(prorationData.keySet());
        List<Long> resultIdList = new ArrayList<>(10);
        // 薪资档案信息
        Map<Long, Map<String, String>> taskPersonMap = CalResultCoverHelper.getPersonInfo(personIdList, resultIdList, appId);
        // 个税状态
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(calTaskId, personIdList);
        // 已覆盖的分段数据
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMap(personIdList);
        // Items that already have a summary-value cover are collected per person, so detail
        // (proration) covers for those items are refused in checkItemForApi.
        Map<Long, Set<Long>> existPersonItemMap =
            CalResultCoverHelper.assembleExistPersonItemMap(new ArrayList<>(personIdList), new ArrayList<Long>(0), "2");
        List<String> personProrationItemList = assembleItemProrationData(calTaskId, personIdList, new HashMap<>(0), appId);
        // Item ids are taken from the second field of each segment key, so a fast "is this item
        // prorated at all" check can run before the exact date check.
        List<Long> prorationItemIdList = Lists.newArrayListWithCapacity(personProrationItemList.size());
        personProrationItemList.stream().forEach(single -> {
            String[] split = single.split("#");
            prorationItemIdList.add(Long.parseLong(split[1]));
        });
        SWCDataServiceHelper prorationHelper = new SWCDataServiceHelper("hsas_proratecoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        Date belongPeriod = getTaskBelongPeriod(calTaskId);
        Map<Long, Long> personOrgMap = getPersonOrgMap(prorationData.keySet());
        for (Map.Entry<Long, List<Map<String, String>>> prorationEntry : prorationData.entrySet()) {
            Long personId = prorationEntry.getKey();
            List<Map<String, String>> itemDataList = prorationEntry.getValue();
            Map<String, String> personMap = taskPersonMap.get(personId);
            String calStatus = personMap.get("calstatus");
            // A person who fails the status check is skipped entirely, and none of that person's
            // item rows are checked or saved.
            boolean statusCheck = checkPersonStatusForApi(declareStatusMap.get(personId),
                personId, taxCalEnable, calStatus, errMap);
            if(!statusCheck){
                continue;
            }
            Set<Long> existItemSet = existPersonItemMap.get(personId);
            Map<Long,String> itemErrMap = new HashMap<>(16);
            // An explicit iterator is used so invalid rows can be removed from the request's list
            // while it is walked. Later code only sees rows that passed.
            for(Iterator<Map<String, String>> iterator = itemDataList.iterator(); iterator.hasNext();){
                Map<String, String> itemData = iterator.next();
                boolean itemCheck = checkItemForApi(precision, personId, itemData, itemErrMap, salaryItemMap,
                    existItemSet, personProrationItemList, prorationItemIdList);
                if(!itemCheck){
                    iterator.remove();
                }
            }
            // Item errors are keyed by item id inside a per-person map, so one person can report
            // several failing items at once.
            if(itemErrMap.size() > 0){
            	errMap.put(personId,itemErrMap);
            }
            if (SWCListUtils.isEmpty(itemDataList)) {
                continue;
            }
            for(Map<String, String> itemData : itemDataList){
                assembleProrationCoverDataObjsForApi(belongPeriod, personOrgMap.get(personId), prorationHelper,
                    prorationChangeData, validCoverDataList,coverPersonItemMap, calTaskId, personMap, itemData);
                assembleProrationCoverLogObjsForApi(coverLogHelper, precision, itemData, oldCoverDataMap,
                    coverLogDataList, personMap, calTaskId);
            }
            // caledStatusList is the calculated-status set of the parent class. Only these people
            // go on to the back-status or recalculation step.
            if (caledStatusList.contains(calStatus)) {
                caledPersonIdList.add(personId);
            }
        }
    }

    /**
     * Validates imported Excel rows and builds entities from them. It resolves people through the
     * task person map (matching by file number or employee number), loads tax status, old cover
     * values, existing summary covers, proration segments and item metadata in bulk, and then
     * checks and assembles each row. dataIndex counts rows so that every error points to its
     * source row, and it advances whether the row passes or fails.
     */
    public void assembleResultCoverDataObjs(int dataIndex, List<Long> needReCalList, int precision,
                                            List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
                                            List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList,
                                            Map<Long, List<Long>> importData, Boolean taxCalEnable,
                                            Map<String, Object> prorationChangeData, List<Map<String, String>> prorationPersonDataList,String appId) {
        // 收集全部人员id
        List<Long> personIdList = new ArrayList<>(10);
        // 获取薪资档案
        long st = System.currentTimeMillis();
        // personIdList is passed in empty and is read by every later bulk query. The empty lists
        // passed after it narrow nothing.
        Map<String, Map<String, String>> taskPersonMap = CalResultCoverHelper.getTaskPersonMap(taskId, personIdList,
            new ArrayList<String>(0), new ArrayList<Long>(0),appId);
        logger.info("ResultCoverProrationService.getTaskPersonMap_cost:{} ms",
            System.currentTimeMillis() - st);
        // No people visible in the task means every row is reported as a permission error. The
        // employee number is named only when the file number cell is empty.
        if (taskPersonMap.size() == 0) {
            for (Map<Integer, String> row : dataRow) {
                String empNumber = row.get(0);
                String fileNumber = row.get(2);
                if (SWCStringUtils.isEmpty(fileNumber) && SWCStringUtils.isNotEmpty(empNumber)) {
                    errDataList.add(assembleErrMap(dataIndex++, false, empNumber, MessageFormat.format(
                        ResManager.loadKDString("没有工号为“{0}”的数据权限，请联系管理员申请权限。", "ResultCoverProrationService_31",
                            systemType), empNumber)));
                } else {
                    errDataList.add(assembleErrMap(dataIndex++, false, fileNumber, MessageFormat.format(
                        ResManager.loadKDString("没有薪资档案编号为“{0}”的数据权限，请联系管理员申请权限。", "ResultCoverProrationService_22",
                            systemType), fileNumber)));
                }
            }
            return;
        }
        // One employee number can map to several file numbers, so the list is passed to
        // checkPerson to resolve the row's person.
        Map<String, List<String>> empToFileNumberMap = new HashMap<>(16);
        for(Map.Entry<String, Map<String, String>> entry : taskPersonMap.entrySet()){
            String empNum = entry.getValue().get("empnumber");
            if(SWCStringUtils.isNotEmpty(empNum)){
                empToFileNumberMap.computeIfAbsent(empNum, k -> new ArrayList<>()).add(entry.getKey());
            }
        }
        st = System.currentTimeMillis();
        // 查询人员个税状态
        Map<Long, String> declareStatusMap =
                CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMap(personIdList);
        logger.info("ResultCoverProrationService.getOldCoverDataMap_cost:{} ms",
                System.currentTimeMillis() - st);
        st = System.currentTimeMillis();
        Map<Long, Set<Long>> existPersonItemMap =
                CalResultCoverHelper.assembleExistPersonItemMap(new ArrayList<>(personIdList) , new ArrayList<Long>(0), "2");
        logger.info("ResultCoverProrationService.assembleExistPersonItemMap_cost:{} ms",
                System.currentTimeMillis() - st);
        st = System.currentTimeMillis();
        Map<String, Long> salaryItemMap = new HashMap<>(16);
        // 组装分段事件薪酬项目和分段日期
        List<String> personProrationItemList = assembleItemProrationData(taskId, personIdList,
                salaryItemMap, appId);
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> itemDataMap = service.getTaskRuleSalaryItemInfo(taskId);
        // Rule item info is re-keyed by item id. The toMap collector throws if two entries share
        // an item id.
        Map<Long, Map<String, String>> salaryItemDataMap = itemDataMap.values().stream()
                .collect(Collectors.toMap(key -> Long.parseLong(key.get("itemid")), Function.identity()));
        logger.info("ResultCoverProrationService.assembleItemProrationData_cost:{} ms",
                System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // No proration segments for any of these people rejects the whole batch with one error
        // that is not tied to a row.
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            errDataList.add(assembleErrMap(dataIndex, true, "", ResManager
                    .loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。", "ResultCoverProrationService_7", systemType)));
            return;
        }
        Date belongPeriod = getTaskBelongPeriod(taskId);
        // 人员所属组织
        Map<Long, Long> personOrgMap = getPersonOrgMap(personIdList);
        for (Map<Integer, String> row : dataRow) {
            String fileNumber = row.get(2);
            String name = row.get(1);
            String empNumber = row.get(0);
            // checkPerson returns the matched file number, or an empty value after it has recorded
            // the row's error itself.
            String matchFileNumber = checkPerson(declareStatusMap, needReCalList, dataIndex, fileNumber, name,
                empNumber, taskPersonMap, errDataList, taxCalEnable,empToFileNumberMap);
            if (SWCStringUtils.isEmpty(matchFileNumber)) {
                dataIndex++;
                continue;
            }
            dataRowCheckAndAssembleData(belongPeriod,
                    personOrgMap, importData, coverLogDataList, validCoverDataList, precision, taskId, salaryItemMap,
                    existPersonItemMap, oldCoverDataMap, dataIndex, row, errDataList, taskPersonMap.get(matchFileNumber),
                    needReCalList, personProrationItemList, prorationChangeData, prorationPersonDataList, salaryItemDataMap);
            // The index also moves on after a successful row, so the next row's errors point to
            // the right line.
            dataIndex++;
        }
        logger.info("checkAndAssembleData_cost:{} ms", System.currentTimeMillis() - st);
    }

    private Map<Long, Map<String, String>> assembleSalaryItemDataMap(Set<Long> itemIdSet) {
        Map<Long, Map<String, String>> salaryItemMap = new HashMap<>(itemIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection dynamicObjects = helper
                .queryOriginalCollection(fields, new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return salaryItemMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            Map<String ,String> itemMap = salaryItemMap.computeIfAbsent(obj.getLong("id"), single -> {
                return new HashMap<>(16);
            });
            itemMap.put("itemid", obj.getLong("id") + "");
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
        return salaryItemMap;
    }

    /**
     * Runs the ordered row checks and, only if all pass, builds the row's proration cover entity
     * and its operation-log record. The timing logs show the check and assembly costs per row.
     */
    private void dataRowCheckAndAssembleData(Date belongPeriod, Map<Long, Long> personOrgMap,
                                             Map<Long, List<Long>> importData, List<DynamicObject> coverLogDataList,
                                             List<DynamicObject> validCoverDataList, int precision, Long taskId,
                                             Map<String, Long> salaryItemMap, Map<Long, Set<Long>> existPersonItemMap,
                                             Map<String, Object> oldCoverDataMap, int dataIndex, Map<Integer, String> row,
                                             List<Map<String, String>> errDataList, Map<String, String> personMap,
                                             List<Long> needReCalList, List<String> personProrationItemList,
                                             Map<String, Object> prorationChangeData, List<Map<String, String>> prorationPersonDataList,
                                             Map<Long, Map<String, String>> salaryItemDataMap) {
        long st = System.currentTimeMillis();
        boolean dataCheck = checkData(precision, salaryItemMap, existPersonItemMap, dataIndex,
                row, errDataList, personMap, needReCalList, personProrationItemList, salaryItemDataMap);
        logger.info("ResultCoverProrationService.checkData.cost:{} ms",
                System.currentTimeMillis() - st);
        st = System.currentTimeMillis();
        // A failed check has already recorded its error and removed the person from needReCalList,
        // so the row is simply dropped.
        if (!dataCheck) {
            return;
        }
        assembleProrationCoverDataObjs(belongPeriod,
                personOrgMap, importData, taskId, validCoverDataList, row, salaryItemMap,
                personMap, prorationChangeData, prorationPersonDataList, salaryItemDataMap);
        assembleProrationCoverLogObjs(precision, row, oldCoverDataMap, coverLogDataList, personMap,
                taskId, salaryItemMap);
        logger.info("ResultCoverProrationService.assembleData.cost:{} ms",
                System.currentTimeMillis() - st);
    }

    /**
     * Builds one API operation-log record. Dates are normalized to yyyy-MM-dd so the lookup key
     * matches the keys of old cover values, and the old value found under that key becomes the
     * log's before-value. The log is written with result-cover type 3.
     */
    private void assembleProrationCoverLogObjsForApi(SWCDataServiceHelper helper, int precision,
        Map<String, String> itemData, Map<String, Object> oldCoverDataMap,
        List<DynamicObject> coverLogDataList, Map<String, String> personMap,
        Long calTaskId) {
        try {
            String startDate = SWCDateTimeUtils
                .format(SWCDateTimeUtils.parseDate(itemData.get("startDate")), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils
                .format(SWCDateTimeUtils.parseDate(itemData.get("endDate")), "yyyy-MM-dd");
            String newValue = itemData.get("itemValue");
            String memo = itemData.get("memo");
            Long itemId = Long.valueOf(itemData.get("itemId"));
            String personId = personMap.get("id");
            String salaryfileId = personMap.get("salaryfileid");
            StringBuilder idStrSb = new StringBuilder();
            // For example, person 11, item 22 and two dates give "11#22#<start>#<end>". A segment
            // with no earlier cover has no entry, so the old value is null.
            String idStr = idStrSb.append(personId).append('#').append(itemId).append('#')
                .append(startDate).append('#').append(endDate).toString();
            Object oldValue = oldCoverDataMap.get(idStr);
            // Dates are reparsed from their formatted text, which drops any time part so the
            // logged dates are whole days.
            DynamicObject coverLogObj =
                assembleSingleCoverLogObj(helper, memo, precision, calTaskId, Long.parseLong(personId),
                    Long.parseLong(salaryfileId), itemId, oldValue, newValue, false,
                    SWCDateTimeUtils.parseDate(startDate, "yyyy-MM-dd"),
                    SWCDateTimeUtils.parseDate(endDate, "yyyy-MM-dd"), "3");
            coverLogDataList.add(coverLogObj);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * Builds one import operation-log record, like the API version but resolving the item id from
     * column 3 through the name-to-id map and using result-cover type 2.
     */
    private void assembleProrationCoverLogObjs(int precision, Map<Integer, String> row,
                                               Map<String, Object> oldCoverDataMap, List<DynamicObject> coverLogDataList,
                                               Map<String, String> personMap, Long taskId, Map<String, Long> salaryItemMap) {
        try {
            String itemName = row.get(3);
            String startDate =
                    SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(4)), "yyyy-MM-dd");
            String endDate =
                    SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(5)), "yyyy-MM-dd");
            String newValue = row.get(6);
            String memo = row.get(7);
            // The item name was already resolved by checkAllowCover, so a row that reaches here
            // always finds an id.
            Long itemId = salaryItemMap.get(itemName);
            String personId = personMap.get("id");
            String salaryfileId = personMap.get("salaryfileid");
            StringBuilder idStrSb = new StringBuilder();
            String idStr = idStrSb.append(personId).append('#').append(itemId).append('#')
                    .append(startDate).append('#').append(endDate).toString();
            Object oldValue = oldCoverDataMap.get(idStr);
            // A new service helper is created for every row, and it is used only to make an empty
            // log entity.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcoveroplog");
            DynamicObject coverLogObj =
                    assembleSingleCoverLogObj(helper, memo, precision, taskId, Long.parseLong(personId),
                            Long.parseLong(salaryfileId), itemId, oldValue, newValue, false,
                            SWCDateTimeUtils.parseDate(startDate, "yyyy-MM-dd"),
                            SWCDateTimeUtils.parseDate(endDate, "yyyy-MM-dd"), "2");
            coverLogDataList.add(coverLogObj);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * Turns one validated API item into a proration cover entity with datasource 2, and records
     * the item per person and the change key with its new value. The change keys later drive
     * clearPersonCoverData, so a stored segment with the same key is replaced, not duplicated.
     */
    private void assembleProrationCoverDataObjsForApi(Date belongPeriod, Long orgId,
        SWCDataServiceHelper helper, Map<String, Object> prorationChangeData,
        List<DynamicObject> validCoverDataList, Map<Long,List<Long>> coverPersonItemMap,
        Long taskId, Map<String, String> personMap, Map<String, String> itemMap) {
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = SWCDateTimeUtils.parseDate(itemMap.get("startDate"), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.parseDate(itemMap.get("endDate"), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("data parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        String coverValue = itemMap.get("itemValue");
        Long itemId = Long.valueOf(itemMap.get("itemId"));
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        Long personId = Long.valueOf(personMap.get("id"));
        object.set("calperson", personId);
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");
        object.set("covervalue", coverValue);
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltaskid",taskId);
        object.set("belongperiod", belongPeriod);
        object.set("org", orgId);
        validCoverDataList.add(object);
        // The item id is added to the person's list only once, because several segments of the
        // same item must count as one changed item.
        List<Long> itemIdList = coverPersonItemMap.computeIfAbsent(personId, single -> {
            return new ArrayList<>(10);
        });
        if (!itemIdList.contains(itemId)) {
            itemIdList.add(itemId);
        }
        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId).append('#')
            .append(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd")).append('#')
            .append(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd")).toString();
        prorationChangeData.put(idStr, coverValue);
    }

    /**
     * Turns one validated Excel row into a proration cover entity and also stores a cached person
     * row with idstr, item id, calculation block and calculation status. Dates are parsed with an
     * explicit yyyy-MM-dd pattern, and a parse failure aborts the whole batch through a
     * KDBizException.
     */
    private void assembleProrationCoverDataObjs(Date belongPeriod,
                                                Map<Long, Long> personOrgMap, Map<Long, List<Long>> importData, Long taskId,
                                                List<DynamicObject> validCoverDataList, Map<Integer, String> row,
                                                Map<String, Long> salaryItemMap, Map<String, String> personMap,
                                                Map<String, Object> prorationChangeData, List<Map<String, String>> prorationPersonDataList,
                                                Map<Long, Map<String, String>> salaryItemDataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String itemName = row.get(3);
        Date startDate = null;
        Date endDate = null;
        try {
            startDate =
                    SWCDateTimeUtils.parseDate(row.get(4), "yyyy-MM-dd");
            endDate =
                    SWCDateTimeUtils.parseDate(row.get(5), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("data parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        String coverValue = row.get(6);
        // The name-to-id lookup already succeeded in checkAllowCover and checkItemProration, so
        // the id is not null here.
        Long itemId = salaryItemMap.get(itemName);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        Long personId = Long.valueOf(personMap.get("id"));
        object.set("calperson", personId);
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");
        object.set("covervalue", coverValue);
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltaskid",taskId);
        object.set("belongperiod", belongPeriod);
        object.set("org", personOrgMap.get(personId));
        validCoverDataList.add(object);
        // Unlike the API path this list does not skip repeats, so an item with two segments shows
        // up twice for the person.
        List<Long> itemIdList = importData.computeIfAbsent(personId, single -> {
            return new ArrayList<>(10);
        });
        itemIdList.add(itemId);
        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId).append('#')
                .append(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd")).append('#')
                .append(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd")).toString();
        prorationChangeData.put(idStr, coverValue);
        Map<String, String> map = new HashMap<>(16);
        // checkAllowCover made sure metadata exists for this id, so reading calblock cannot fail
        // on a missing entry.
        Map<String, String> itemMap = salaryItemDataMap.get(itemId);
        map.put("personid", personId + "");
        map.put("idstr", idStr);
        map.put("itemid", itemId + "");
        map.put("calblock", itemMap.get("calblock"));
        map.put("calstatus", personMap.get("calstatus"));
        prorationPersonDataList.add(map);
    }

    /**
     * Checks one API item row. Required fields are checked first, then that the item is in the
     * rule, allows result cover, is prorated with matching dates, has no existing summary cover,
     * is numeric, fits precision and length, has a memo of at most 255 characters and has
     * parseable dates. The first failure writes one message into itemErrMap and returns false.
     */
    private boolean checkItemForApi(int precision, Long personId, Map<String, String> itemData,
        Map<Long,String> itemErrMap, Map<Long, Map<String, String>> salaryItemMap,
        Set<Long> existItemSet, List<String> personProrationItemList, List<Long> prorationItemIdList) {
        boolean emptyCheck = checkEmptyForApi(itemData);
        String itemIdStr = itemData.get("itemId");
        if(!emptyCheck){
            itemErrMap.put(personId, ResManager.loadKDString("必填参数为空。", "ResultCoverProrationService_26", systemType));
            return false;
        }
        // itemId was confirmed not empty just above, but a non-numeric value still throws
        // NumberFormatException here.
        Long itemId = Long.valueOf(itemIdStr);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        if(itemMap == null){
        	itemErrMap.put(itemId, ResManager.loadKDString("该核算任务对应的计算规则版本不存在薪酬项目“{0}”，请检查后重新填写。",
                "ResultCoverProrationService_30", systemType, itemId));
            return false;
        }
        String itemName = itemMap.get("itemname");
        String allowResultCover = itemMap.get("allowresultcover");
        if (!SWCStringUtils.equals("1", allowResultCover)) {
        	itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。",
                "ResultCoverSumService_25", systemType, itemName));
            return false;
        }
        boolean itemCheck = checkItemProrationForApi(personId, itemData, personProrationItemList, prorationItemIdList);
        if (!itemCheck) {
        	itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”不在分段事件中，或分段开始结束日期与分段事件不匹配，请检查后重新填写。",
                "ResultCoverProrationService_27", systemType, itemName));
            return false;
        }
        // A null set means the person has no summary covers at all, so every item passes this
        // check.
        if (existItemSet != null && existItemSet.contains(itemId)) {
        	itemErrMap.put(itemId, ResManager.loadKDString("“{0}”存在汇总值的覆盖数据，不允许再覆盖分段明细值，请检查后重新填写。",
                "ResultCoverProrationService_11", systemType, itemName));
            return false;
        }
        String itemValue = itemData.get("itemValue");
        boolean isNumberCheck = FormulaUtils.isNumber(itemValue);
        if (!isNumberCheck) {
        	itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”覆盖值只能填写数字，请检查后重新填写。",
                "ResultCoverProrationService_28", systemType, itemName));
            return false;
        }
        // checkPrecisionForApi returns an empty string when the value fits and the full error text
        // otherwise.
        String precisionCheck = checkPrecisionForApi(itemMap, itemValue, precision);
        if(SWCStringUtils.isNotEmpty(precisionCheck)){
        	itemErrMap.put(itemId, precisionCheck);
            return false;
        }
        String memo = itemData.get("memo");
        if(SWCStringUtils.isNotEmpty(memo) && memo.length() > 255){
        	itemErrMap.put(itemId, ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                "ResultCoverSumService_19", systemType));
            return false;
        }
        // Date parse success is checked last, but checkItemProrationForApi has already parsed the
        // same dates and throws on failure, so this branch only catches cases that parser passes.
        try {
            SWCDateTimeUtils.parseDate(itemData.get("startDate"));
            SWCDateTimeUtils.parseDate(itemData.get("endDate"));
        } catch(ParseException e){
        	itemErrMap.put(itemId, ResManager.loadKDString("开始结束日期转换异常，请检查后重新填写。",
                "ResultCoverSumService_26", systemType));
            return false;
        }
        return true;
    }

    /**
     * Runs the row checks in a fixed order: required cells, item allowed, item and dates in a
     * proration event, no summary cover, numeric value, precision, memo length. The order matters
     * because later checks assume earlier ones: precision parses the value as a BigDecimal and
     * would throw on non-numeric text if checkIsNumber had not run first.
     */
    private boolean checkData(int precision, Map<String, Long> salaryItemMap,
                              Map<Long, Set<Long>> existPersonItemMap, int dataIndex, Map<Integer, String> row,
                              List<Map<String, String>> errDataList, Map<String, String> personMap,
                              List<Long> needReCalList, List<String> personProrationItemList,
                              Map<Long, Map<String, String>> salaryItemDataMap) {
        boolean emptyCheck = checkEmpty(dataIndex, row, errDataList, personMap, needReCalList);
        if (!emptyCheck) {
            return false;
        }
        boolean allowCheck = checkAllowCover(salaryItemMap, salaryItemDataMap, dataIndex, row, errDataList, personMap, needReCalList);
        if (!allowCheck) {
            return false;
        }
        boolean itemCheck = checkItemProration(salaryItemMap, dataIndex, row, errDataList,
                personMap, needReCalList, personProrationItemList);
        if (!itemCheck) {
            return false;
        }
        boolean existSumDataCheck =
                checkExistSumData(salaryItemMap, existPersonItemMap, row, errDataList, personMap, needReCalList, dataIndex);
        if (!existSumDataCheck) {
            return false;
        }
        boolean isNumberCheck = checkIsNumber(row, errDataList, personMap, needReCalList, dataIndex);
        if (!isNumberCheck) {
            return false;
        }
        boolean precisionCheck = checkPrecision(salaryItemMap, salaryItemDataMap, precision, row,
                errDataList, personMap, needReCalList, dataIndex);
        if (!precisionCheck) {
            return false;
        }
        boolean memoLengthCheck = checkMemoLength(row, errDataList, personMap, needReCalList, dataIndex);
        if (!memoLengthCheck) {
            return false;
        }
        return true;
    }

    /**
     * Precision check for API values. Number items are checked against the item's scale and data
     * length, amount items against the task precision, and other data types are not checked. The
     * returned text is empty on success, or the collected errors followed by a request to re-enter
     * the value.
     */
    private String checkPrecisionForApi(Map<String, String> itemMap, String coverValue,
            int precision){
        String dataType = itemMap.get("datatype");
        // 数据精度
        int scale = Integer.parseInt(itemMap.get("scale"));
        // 数据长度
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        // lastIndexOf gives the position of the decimal point, or -1 for whole numbers, and
        // checkNum and checkAmount use it to count digits.
        int hasRadix = coverValue.lastIndexOf('.');
        StringBuilder errSb = new StringBuilder();
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            checkNum("1", errSb, coverValue, "", scale, datalength, hasRadix);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            checkAmount("1", errSb, precision, coverValue, "", hasRadix);
        }
        if(errSb.length() > 0){
        	errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType));
        }
        return errSb.toString();
    }

    /**
     * Precision check for import rows. Trailing zeros are removed first so that, for example,
     * "12.500" is judged as "12.5". Number items use the item scale and data length; amount items
     * use the item's export scale when it is greater than zero, otherwise the task precision. On
     * failure the person is dropped from recalculation and a row error is recorded.
     */
    private boolean checkPrecision(Map<String, Long> itemMap, Map<Long, Map<String, String>> salaryItemDataMap, int precision,
                                   Map<Integer, String> row, List<Map<String, String>> errDataList,
                                   Map<String, String> personMap, List<Long> needReCalList, int dataIndex) {
        String coverValue = row.get(6);
        // Needs a parseable number; checkIsNumber has run earlier in checkData, so this conversion
        // does not throw for rows that get this far.
        coverValue = numberRemoveZero(coverValue);
        String fileNumber = personMap.get("filenumber");
        String itemName = row.get(3);
        Long itemId = itemMap.get(itemName);
        Map<String ,String> salaryItemMap = salaryItemDataMap.get(itemId);
        String dataType = salaryItemMap.get("datatype");
        // 显示精度
        int scale = Integer.parseInt(salaryItemMap.get("scale"));
        // 导出精度
        int outScale = Integer.parseInt(salaryItemMap.get("outscale"));
        // 数据长度
        int datalength = Integer.parseInt(salaryItemMap.get("datalength"));
        int hasRadix = coverValue.lastIndexOf('.');
        StringBuilder errSb = new StringBuilder();
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            boolean numCheck =
                    checkNum("1", errSb, coverValue, "", scale, datalength, hasRadix);
            if (!numCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType));
                removeErrorPerson(personMap, needReCalList);
                errDataList.add(
                        assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
                return false;
            }
            return numCheck;
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // For example, with outscale 0 and a task precision of 2, a value of "3.456" is
            // checked against 2 decimal places and fails.
            int itemPrecision = outScale > 0 ? outScale : precision;
            boolean amountCheck =
                    checkAmount("1", errSb, itemPrecision, coverValue, "", hasRadix);
            if (!amountCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType));
                removeErrorPerson(personMap, needReCalList);
                errDataList.add(
                        assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
            }
            return amountCheck;
        }
        return true;
    }

    /**
     * Rejects a cover value that FormulaUtils does not accept as a number, removes the person from
     * recalculation and records the row error.
     */
    private boolean checkIsNumber(Map<Integer, String> row, List<Map<String, String>> errDataList,
                                  Map<String, String> personMap, List<Long> needReCalList, int dataIndex) {
        String coverValue = row.get(6);
        String fileNumber = personMap.get("filenumber");
        boolean check = FormulaUtils.isNumber(coverValue);
        if (!check) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = ResManager.loadKDString("覆盖值只能填写数字，请检查后重新填写。",
                    "ResultCoverProrationService_21", systemType);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        return true;
    }

    private boolean checkMemoLength(Map<Integer, String> row, List<Map<String, String>> errDataList,
                                    Map<String, String> personMap, List<Long> needReCalList, int dataIndex) {
        String memo = row.get(7);
        String fileNumber = personMap.get("filenumber");
        // An empty memo always passes; otherwise the memo must be at most 255 characters, so 256
        // fails.
        boolean check = !SWCStringUtils.isNotEmpty(memo) || memo.length() <= 255;
        if (!check) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                    "ResultCoverProrationService_24", systemType);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        return true;
    }

    /**
     * Normalizes a numeric string: zero in any form becomes "0", and other values lose trailing
     * zeros without scientific notation, for example "1.2300" becomes "1.23" and "100" stays
     * "100". Throws NumberFormatException if the text is not a number.
     */
    private String numberRemoveZero(String coverValue) {
        BigDecimal value = new BigDecimal(coverValue);
        String newValue;
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            newValue = "0";
        } else {
            newValue = value.stripTrailingZeros().toPlainString();
        }
        return newValue;
    }

    /**
     * Rejects a proration cover for an item that already has a summary-value cover for the same
     * person. People with no entry in the map pass.
     */
    private boolean checkExistSumData(Map<String, Long> salaryItemMap,
                                      Map<Long, Set<Long>> existPersonItemMap, Map<Integer, String> row,
                                      List<Map<String, String>> errDataList, Map<String, String> personMap,
                                      List<Long> needReCalList, int dataIndex) {
        String personId = personMap.get("id");
        String fileNumber = personMap.get("filenumber");
        String itemName = row.get(3);
        Long itemId = salaryItemMap.get(itemName);
        Set<Long> existSumDataPersonSet = existPersonItemMap.get(Long.parseLong(personId));
        if (existSumDataPersonSet == null || !existSumDataPersonSet.contains(itemId)) {
            return true;
        }
        removeErrorPerson(personMap, needReCalList);
        String errMsg = MessageFormat.format(ResManager.loadKDString("“{0}”存在汇总值的覆盖数据，不允许再覆盖分段明细值，请检查后重新填写。",
                "ResultCoverProrationService_11", systemType), itemName);
        errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
        return false;
    }

    /**
     * Resolves the item id from the row's item text and requires rule metadata with
     * allowresultcover equal to "1". A missing item and a disallowed item produce the same
     * message.
     */
    private boolean checkAllowCover(Map<String, Long> salaryItemMap, Map<Long, Map<String, String>> salaryItemDataMap, int dataIndex, Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap, List<Long> needReCalList) {
        String itemName = row.get(3);
        String fileNumber = personMap.get("filenumber");
        Long itemId = salaryItemMap.get(itemName);
        if (itemId == null || salaryItemDataMap.get(itemId) == null) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat.format(ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”或该薪酬项目不允许结果覆盖，请检查后重新填写。",
                "ResultCoverProrationService_10", systemType), itemName);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        Map<String,String> itemMap = salaryItemDataMap.get(itemId);
        String allowResultCover = itemMap.get("allowresultcover");
        if (!SWCStringUtils.equals("1", allowResultCover)) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat
                        .format(ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”或该薪酬项目不允许结果覆盖，请检查后重新填写。",
                                "ResultCoverProrationService_10", systemType), itemName);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        return true;
    }

    /**
     * Confirms that an API item is prorated and that its exact person#item#start#end key exists
     * among the person's proration segments. Dates are normalized to yyyy-MM-dd first, and a parse
     * failure throws instead of returning false.
     */
    private boolean checkItemProrationForApi(Long personId, Map<String, String> itemData,
        List<String> personProrationItemList, List<Long> prorationItemIdList){
        String itemId = itemData.get("itemId");
        // Quick check that the item belongs to any proration event before the key is built.
        if(!prorationItemIdList.contains(Long.valueOf(itemId))){
            return false;
        }
        StringBuilder idStrSb = new StringBuilder();
        try {
            String startDate = SWCDateTimeUtils
                .format(SWCDateTimeUtils.parseDate(itemData.get("startDate")), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils
                .format(SWCDateTimeUtils.parseDate(itemData.get("endDate")), "yyyy-MM-dd");
            idStrSb.append(personId).append('#').append(itemId).append('#')
                .append(startDate).append('#').append(endDate);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        // An exact match is needed, so dates that fall inside an event but do not match its
        // boundaries are rejected.
        if(!personProrationItemList.contains(idStrSb.toString())){
            return false;
        }
        return true;
    }

    /**
     * Import version of the proration check. The item must appear in some proration segment, and
     * the row's person, item and normalized dates must form an existing segment key. The two
     * failures give different messages so the user can tell a wrong item from wrong dates.
     */
    private boolean checkItemProration(Map<String, Long> salaryItemMap, int dataIndex,
                                       Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                       List<Long> needReCalList, List<String> personProrationItemList) {
        String personId = personMap.get("id");
        String fileNumber = personMap.get("filenumber");
        String itemName = row.get(3);
        String startDate = null;
        String endDate = null;
        // A date that cannot be parsed throws KDBizException, which aborts the whole batch instead
        // of rejecting only this row; doSaveImportResultCoverData catches it.
        try {
            startDate = SWCDateTimeUtils
                    .format(SWCDateTimeUtils.parseDate(row.get(4)), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils
                    .format(SWCDateTimeUtils.parseDate(row.get(5)), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        // The item id list is rebuilt from the segment keys for every row, so the cost grows with
        // rows times segments.
        List<Long> itemIdList = Lists.newArrayListWithCapacity(personProrationItemList.size());
        personProrationItemList.stream().forEach(single -> {
            String[] split = single.split("#");
            itemIdList.add(Long.parseLong(split[1]));
        });
        Long itemId = salaryItemMap.get(itemName);
        // A null id means the item text did not resolve through the name map.
        if (itemId == null || !itemIdList.contains(itemId)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, ResManager.loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。",
                    "ResultCoverProrationService_7", systemType)));
            return false;
        }
        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId).append('#')
                .append(startDate).append('#').append(endDate).toString();
        // For example, person 11 and item 22 with a start date one day off from the event's
        // boundary produce a key that is not in the list, so the date-mismatch error is reported.
        if (!personProrationItemList.contains(idStr)) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg =
                    MessageFormat.format(ResManager.loadKDString("“{0}”的“分段开始日期”或“分段结束日期”与分段事件不匹配，请检查后重新填写。",
                            "ResultCoverProrationService_8", systemType), itemName);
            errDataList
                    .add(assembleErrMap(dataIndex, false, row.get(2), errMsg));
            return false;
        }
        return true;
    }

    /**
     * All of unionId, itemId, startDate, endDate and itemValue must be non-empty; memo is
     * optional.
     */
    private boolean checkEmptyForApi(Map<String, String> itemData){
        String unionId = itemData.get("unionId");
        String itemId = itemData.get("itemId");
        String startDate = itemData.get("startDate");
        String endDate = itemData.get("endDate");
        String itemValue = itemData.get("itemValue");
        if(SWCStringUtils.isEmpty(unionId) || SWCStringUtils.isEmpty(itemId) || SWCStringUtils.isEmpty(startDate)
        || SWCStringUtils.isEmpty(endDate) || SWCStringUtils.isEmpty(itemValue)){
            return false;
        }
        return true;
    }

    /**
     * Checks the required cells in order: item, start date, end date, cover value. The first empty
     * one removes the person from recalculation and records one error naming that column.
     */
    private boolean checkEmpty(int dataIndex, Map<Integer, String> row,
                               List<Map<String, String>> errDataList, Map<String, String> personMap,
                               List<Long> needReCalList) {
        String itemName = row.get(3);
        if (SWCStringUtils.isEmpty(itemName)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(2), ResManager
                    .loadKDString("“薪酬项目”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_3", systemType)));
            return false;
        }
        String startDate = row.get(4);
        if (SWCStringUtils.isEmpty(startDate)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(2), ResManager
                    .loadKDString("“分段开始日期”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_4", systemType)));
            return false;
        }
        String endDate = row.get(5);
        if (SWCStringUtils.isEmpty(endDate)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(2), ResManager
                    .loadKDString("“分段结束日期”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_5", systemType)));
            return false;
        }
        String coverValue = row.get(6);
        if (SWCStringUtils.isEmpty(coverValue)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(2), ResManager
                    .loadKDString("“覆盖值”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_6", systemType)));
            return false;
        }
        return true;
    }

    /**
     * Reads the proration segments that the task's rule version defines for the given people, and
     * returns one personId#itemId#start#end key per segment. As a side effect it fills
     * salariItemMap with the item label used in templates mapped to the item id.
     */
    private List<String> assembleItemProrationData(Long taskId, List<Long> personIdList,
                                                   Map<String, Long> salariItemMap, String appId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemObjList =
                CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId,appId);
        List<String> personProrationItemList =
                Lists.newArrayListWithCapacity(personProrationItemObjList.size());
        // When duplicate item names are allowed, the label becomes number + separator + name so
        // that two items sharing a name get separate map entries.
        boolean allowDuplicateName = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
        String separator = allowDuplicateName ? SWCSalaryParameterServiceHelper.getDuplicateNameSeparator() : null;
        for (DynamicObject obj : personProrationItemObjList) {
            StringBuilder idStrSb = new StringBuilder();
            String personId = obj.getString("calpersonid");
            long itemId = obj.getLong("salaryitem.id");
            String itemName = obj.getString("salaryitem.name");
            String itemNumber = obj.getString("salaryitem.number");
            String startDate = SWCDateTimeUtils
                    .format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils
                    .format(obj.getDate("enddate"), "yyyy-MM-dd");
            idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append(
                    '#').append(endDate);
            personProrationItemList.add(idStrSb.toString());
            // When duplicate names are not allowed, or an item has no number, the plain name is
            // the key, and a later item with the same name overwrites the earlier id.
            String mapKey = itemName;
            if(allowDuplicateName && SWCStringUtils.isNotEmpty(itemNumber)){
                mapKey = itemNumber + separator + itemName;
            }
            salariItemMap.put(mapKey, itemId);
        }
        return personProrationItemList;
    }

    /**
     * Writes one template row per proration segment, starting at dataIndex, and returns the next
     * free index. Writing stops once the index passes 1000002; starting from 3 that is at most
     * 1,000,000 data rows, which keeps the sheet under the Excel row limit.
     */
    private int writeExportPersonData(int dataIndex, SXSSFSheet sheet,
                                      List<Map<String, String>> prorationCoverDataList) {
        for (Map<String, String> data : prorationCoverDataList) {
            // The limit is checked before each row, so an over-limit batch is cut off quietly and
            // the later batches are skipped the same way.
            if (dataIndex > 1000002) {
                break;
            }
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = data.get("filenumber");
            String name = data.get("name");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            String startDate = data.get("startdate");
            String endDate = data.get("enddate");
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber, itemName,
                    startDate, endDate);
        }
        return dataIndex;
    }

    /**
     * Fills the six fixed person and segment cells of a row. In an error workbook every column
     * moves one to the right, leaving column 0 free.
     */
    public void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber,
                                            String name, String empNumber, String itemName, String startDate, String endDate) {

        // Column order: employee number, name, file number, item name, start date, end date,
        // matching the header that checkExcelTemplate expects.
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 3 : 2);
        SXSSFCell itemNameCell = row.createCell(isErrExcel ? 4 : 3);
        SXSSFCell startDateCell = row.createCell(isErrExcel ? 5 : 4);
        SXSSFCell endDateCell = row.createCell(isErrExcel ? 6 : 5);

        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
        itemNameCell.setCellValue(itemName);
        startDateCell.setCellValue(startDate);
        endDateCell.setCellValue(endDate);
    }

    // 合并缓存和新增人员数据
    private List<Map<String, String>> mergeProrationCoverDataList(
            List<Map<String, String>> prorationItemCoverDataList,
            List<Map<String, String>> cachedProrationItemCoverList) {
        // New rows come first and cached rows are appended. When an idstr appears in both lists,
        // the cached copy is kept and the new one is dropped.
        List<Map<String, String>> validDataList = new ArrayList<>(10);
        // Lookups in this list are linear, so merging n new rows against m cached rows costs about
        // n times m comparisons.
        List<String> idStrList = cachedProrationItemCoverList.stream()
                .map(single -> single.get("idstr")).collect(Collectors.toList());
        for (Map<String, String> map : prorationItemCoverDataList) {
            String idstr = map.get("idstr");
            if (idStrList.contains(idstr)) {
                continue;
            }
            validDataList.add(map);
        }
        validDataList.addAll(cachedProrationItemCoverList);
        return validDataList;
    }

    /**
     * Maps every wait-delete key to null, so assembleCoverLogDataList logs these segments as
     * deletions with no new value.
     */
    private Map<String, Object> assembleWaitDeleteChangeData(List<String> waitDeleteIdList) {
        Map<String, Object> deleteMap = new HashMap<>(16);
        for (String idStr : waitDeleteIdList) {
            deleteMap.put(idStr, null);
        }
        return deleteMap;
    }

    /**
     * Builds one operation-log entity per changed segment key. The before-value comes from the
     * stored cover value under the same key. The salary-file id comes from a stored lookup of
     * wait-delete keys in delete mode, and otherwise from the cached person rows. The memo comes
     * from memoChangeData when it is given. All records use result-cover type 1.
     */
    public List<DynamicObject> assembleCoverLogDataList(Map<String, String> memoChangeData,
                                                        List<String> waitDeleteIdList, boolean isDelete,
                                                        Map<String, Object> changeData, Long calTaskId, String personPageId) {
        List<DynamicObject> list = new ArrayList<>(10);
        // 已缓存的数据
        List<Map<String, String>> prorationDataList =
                CalResultCoverHelper.getCacheProrationCoverDataList(calTaskId, personPageId, false);
        // 人员id和薪资档案id对应关系
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        // In delete mode the people may no longer be in the page cache, so their salary files are
        // read from the stored segment records instead.
        if (isDelete) {
            // 删除覆盖记录
            personSalaryfileMap = CalResultCoverHelper.getProrationPersonSalaryfileMap(waitDeleteIdList);
        } else {
            for (Map<String, String> data : prorationDataList) {
                personSalaryfileMap.put(Long.valueOf(data.get("personid")),
                        Long.valueOf(data.get("salaryfileid")));
            }
        }
        // Old values are fetched in one query for all changed keys before the loop, instead of one
        // query per segment.
        List<String> idList = changeData.keySet().stream().collect(Collectors.toList());
        Map<String, Object> oldCoverDataMap =
                CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(idList);
        // Log values are rounded to the task's currency precision, whatever the item's own scale
        // is.
        int precision = getTaskCurrencyPrecision(calTaskId);
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcoveroplog");
            for (Map.Entry<String, Object> data : changeData.entrySet()) {
                String idStr = data.getKey();
                Object newValue = data.getValue();
                Object oldValue = oldCoverDataMap.get(idStr);
                String[] split = idStr.split("#");
                Long personId = Long.valueOf(split[0]);
                Long itemId = Long.valueOf(split[1]);
                Date startDate =
                        SWCDateTimeUtils.parseDate(split[2], "yyyy-MM-dd");
                Date endDate =
                        SWCDateTimeUtils.parseDate(split[3], "yyyy-MM-dd");
                Long salaryfileId = personSalaryfileMap.get(personId);
                String memo = "";
                // A key with no memo entry gives a null memo, and assembleSingleCoverLogObj then
                // leaves the memo field unset.
                if (memoChangeData != null) {
                    memo = memoChangeData.get(idStr);
                }
                DynamicObject coverLogObj = assembleSingleCoverLogObj(helper, memo, precision,
                        calTaskId, personId, salaryfileId, itemId, oldValue, newValue, isDelete,
                        startDate, endDate, "1");
                list.add(coverLogObj);
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        return list;
    }

    /**
     * Fills one hsas_resultcoveroplog entity. Before and after values are rounded half-up to the
     * given precision, for example "12.345" becomes "12.35" at precision 2. The flags bisnull and
     * aisnull record whether each value was absent. A delete stores an empty after-text.
     */
    public DynamicObject assembleSingleCoverLogObj(SWCDataServiceHelper helper, String memo, int precision,
            Long calTaskId, Long personId, Long salaryfileId, Long itemId, Object itemOldValue,
            Object itemNewValue, boolean isDelete, Date startDate, Date endDate,
            String resultCoverType) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        // A value whose text is "null" is treated like an absent value and left as it is, instead
        // of being passed to BigDecimal, which would throw.
        if (itemOldValue != null
                && !SWCStringUtils.equals("null", itemOldValue + "")) {
            itemOldValue = new BigDecimal(itemOldValue + "")
                    .setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        if (itemNewValue != null
                && !SWCStringUtils.equals("null", itemNewValue + "")) {
            itemNewValue = new BigDecimal(itemNewValue + "")
                    .setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", calTaskId);
        object.set("calperson", personId);
        object.set("salaryfile", salaryfileId);
        object.set("salaryitem", itemId);
        object.set("resultcovertype", resultCoverType);
        // The flag is set from the value after rounding, so it is true only when the value was
        // really null.
        object.set("bisnull", itemOldValue == null);
        object.set("aisnull", itemNewValue == null);
        object.set("btextvalue", itemOldValue);
        object.set("atextvalue", (isDelete ? "" : itemNewValue)); // 删除时记为空串
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("covertype", "1");
        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }
        return object;
    }

    /**
     * Deletes stored proration segments that are being replaced or that no longer belong to the
     * rule version, then removes the type-1 cover header of people left with no segment. The keys
     * in idList give the people and items involved; segments of other items are kept and keep
     * their person's header.
     */
    public void clearPersonCoverData(List<String> idList, Long taskId, String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
        // 人员id集合
        Set<Long> personIdSet = new HashSet<>(16);
        // 薪酬项目id集合
        Set<Long> itemIdSet = new HashSet<>(16);
        // Only the person and item parts of each key are used here; the dates matter only in the
        // exact key comparison below.
        for (String idstr : idList) {
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(
                "id,calperson,salaryitem.id,startdate,enddate", new QFilter[]{filter});
        // If the people have no stored segments, the method returns before anything is deleted,
        // including the cover headers.
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }
        // 任务计算规则版本下分段事件
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = CalResultCoverHelper.getProrationItemDataList(
                calRuleHisObj.getLong("id"), new ArrayList<>(personIdSet), false, taskId, appId);
        // Keys of the segments that the task's current rule version defines for the changed items;
        // stored segments not in this list are stale.
        List<String> newProrationItemIdStrList = CalResultCoverHelper
                .assembleNewVersionProrationList(personProrationItemList,itemIdSet);
        List<Long> dataIdList = new ArrayList<>(10);
        Set<Long> existPersonIdSet = new HashSet<>(16);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            Long itemId = coverObj.getLong("salaryitem.id");
            Long personId = coverObj.getLong("calperson");
            // A segment of an item not being changed is kept, and its person still counts as
            // having cover data.
            if (!itemIdSet.contains(itemId)) {
                existPersonIdSet.add(personId);
                continue;
            }
            idSb.append(coverObj.getString("calperson")).append('#')
                    .append(coverObj.getString("salaryitem.id")).append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // Stored segments no longer in the rule version are deleted. Segments whose key is
            // being rewritten are also deleted so the save can insert them again. Any other
            // segment of a changed item is kept.
            if (!newProrationItemIdStrList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            } else if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            } else {
                existPersonIdSet.add(personId);
            }
        }
        // All marked rows are deleted with one filter on their ids.
        filter = new QFilter("id", "in", dataIdList);
        helper.deleteByFilter(new QFilter[]{filter});
        // People who kept at least one segment are excluded, so only those left with nothing lose
        // their type-1 cover record.
        personIdSet.removeAll(existPersonIdSet);
        deleteExistCoverData(new ArrayList<>(personIdSet), coverDataHelper, "1");
    }

    /**
     * Persists a page's proration edits and then triggers recalculation. Inside a new transaction
     * it logs the changes, clears the affected stored segments, saves the non-empty edited values
     * with any new cover headers, and updates the task status. After commit it either rolls back
     * the status of affected calculated people (returning the record id) or recalculates them. It
     * then marks those people as not calculated in the cached rows.
     */
    public Map<String, Object> saveCoverChangeData(boolean needBackStatus,
        List<String> waitDeleteData, String saveType, Long taskId,
        String personPageId, String versionNo, String appId) {
        Map<String, Object> map = null;
        List<String> changeIdsList = null;
        List<Map<String, String>> prorationPersonDataList = null;
        // The transaction covers only the writes. The back-status or recalculation step below runs
        // after commit, so its failure does not undo the saved data.
        TXHandle txHandle = TX.requiresNew();
        // 拿到变动的数据
        try {
            Map<String, Object> prorationChangeData =
                CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
            // 备注记录
            Map<String, String> memoChangeData =
                CalResultCoverHelper.getMemoChangeData(personPageId, taskId);
            prorationPersonDataList =
                CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
            // 人员id和薪资档案id对应关系
            Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
            for (Map<String, String> data : prorationPersonDataList) {
                personSalaryfileMap.put(Long.valueOf(data.get("personid")),
                    Long.valueOf(data.get("salaryfileid")));
            }
            // Deleted keys are added to the edited keys so that clearing and recalculation cover
            // both.
            changeIdsList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            changeIdsList.addAll(waitDeleteData);
            // When only deletions exist, nothing is cleared or saved here; the task status update
            // still runs.
            if (prorationChangeData.size() > 0) {
                // 分段覆盖数据业务模型
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
                SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
                List<DynamicObject> coverDataList = new ArrayList<>(10);
                // 收集操作记录
                List<DynamicObject> coverLogDataList =
                    assembleCoverLogDataList(memoChangeData, waitDeleteData, false,
                        prorationChangeData, taskId,personPageId);
                // The log is built before clearing, so the old values it reads are still in
                // storage.
                clearPersonCoverData(changeIdsList, taskId,appId);
                // Segments are cleared first and then inserted again from the change map, which
                // means every edit is a delete followed by an insert.
                List<DynamicObject> saveData =
                    assembleSaveData(waitDeleteData, coverDataHelper, coverDataList,
                            prorationChangeData, helper, saveType, taskId, personSalaryfileMap);
                helper.save(saveData.toArray(new DynamicObject[saveData.size()]));
                logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
                saveResultCoverOpLogData(coverLogDataList);
                coverDataHelper
                    .save(coverDataList.toArray(new DynamicObject[coverDataList.size()]));
            }
            // Runs whether or not there were edits, so the task status always follows the latest
            // data.
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("saveCoverChangeData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }
        // These maps are built from the list read inside the transaction. If the try failed, the
        // exception was already rethrown, so they are never built from null.
        Map<Long, Set<Long>> changeItemMap = getChangeItemMap(changeIdsList);
        Map<Long, String> personStatusMap = getPersonStatusMap(prorationPersonDataList);
        Map<Long, String> salaryItemCalBlockMap = getItemCalBlockMap(prorationPersonDataList);
        Set<Long> calPersonIdSet = null;
        // With needBackStatus set, affected people are rolled back to not calculated instead of
        // recalculated, and the result holds the roll-back record id.
        if (needBackStatus) {
            calPersonIdSet = CalResultCoverHelper.getCancelCalListForResultCover(changeItemMap,
                personStatusMap, salaryItemCalBlockMap);
            long recordId =
                CalResultCoverHelper.doCalBack(taskId, new ArrayList<>(calPersonIdSet));
            map = new HashMap<>(1);
            map.put("calRecordId", recordId);
            map.put("calCount", calPersonIdSet.size());
        } else {
            // The recalculation split gets the changed items and their calculation blocks, so only
            // the blocks touched by the changes need to be recalculated.
            calPersonIdSet = CalResultCoverHelper.getReCalListForResultCover(changeItemMap,
                personStatusMap);
            try {
            	map = doReCal(versionNo, new ArrayList<>(calPersonIdSet),
                        taskId, appId, new CalResultCalPersonSplit(changeItemMap, salaryItemCalBlockMap));
            	map.put("calCount", calPersonIdSet.size());
            } catch (Exception exception) {
                logger.error("saveCoverChangeData_doReCal_error", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        // Cached rows are updated only when someone was affected. The whole list is written back
        // so the page shows the new not-calculated status.
        if (CollectionUtils.isNotEmpty(calPersonIdSet)) {
            updatePersonDataStatus(prorationPersonDataList, calPersonIdSet);
            CalResultCoverHelper.updateProrationCachePersonDataMap(prorationPersonDataList,
                    taskId, personPageId);
        }
        return map;
    }

    /**
     * Sets calstatus to the not-calculated code in place on every cached row whose person is in
     * the set.
     */
    private void updatePersonDataStatus(List<Map<String, String>> prorationPersonDataList,
        Set<Long> personIdSet) {
        for(Map<String, String> personMap : prorationPersonDataList) {
            long personId = Long.parseLong(personMap.get("personid"));
            if(personIdSet.contains(personId)) {
                personMap.put("calstatus",CalStateEnum.UNCAL.getCode());
            }
        }
    }

    /**
     * Builds proration cover entities for the non-empty values in changeData, and adds to
     * coverDataList one type-1 cover header per person who has none stored. Null or empty values
     * stand for deletions already handled by clearPersonCoverData, so they are skipped. Dates are
     * parsed from the key, which throws ParseException if a key is malformed.
     */
    public List<DynamicObject> assembleSaveData(List<String> waitDeleteData, SWCDataServiceHelper coverDataHelper,
                                                List<DynamicObject> coverDataList, Map<String, Object> changeData, SWCDataServiceHelper helper, String saveType,
                                                Long calTaskId, Map<Long, Long> personSalaryfileMap) throws Exception {
        List<DynamicObject> saveData = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 核算任务所属期间
        Date belongPeriod = getTaskBelongPeriod(calTaskId);
        // 人员所属组织
        Map<Long, Long> personOrgMap = getPersonOrgMap(personSalaryfileMap.keySet());
        // 判断数据是否为新增
        Map<Long, DynamicObject> coverDataMap = new HashMap<>(16);
        // 变动数据的人员id
        Set<Long> personIdSet = new HashSet<>(16);
        // A first pass collects the people so their existing type-1 cover headers can be loaded in
        // one query.
        for (Map.Entry<String, Object> data : changeData.entrySet()) {
            String idStr = data.getKey();
            String[] split = idStr.split("#");
            Long personId = Long.valueOf(split[0]);
            personIdSet.add(personId);
        }
        // Only covertype 1 headers count, so a person with other cover types still gets a new
        // header here.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("covertype", "=", "1");
        DynamicObjectCollection existCoverDataObjs = coverDataHelper
                .queryOriginalCollection("calperson", new QFilter[]{filter});
        Set<Long> existPersonIdSet = existCoverDataObjs.stream()
                .map(single -> single.getLong("calperson")).collect(Collectors.toSet());
        for (Map.Entry<String, Object> data : changeData.entrySet()) {
            String idStr = data.getKey();
            Object value = data.getValue();
            String[] split = idStr.split("#");
            // Skipping empty values is what makes a cleared cell end up as a removed segment
            // instead of an empty one being stored.
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            DynamicObject object = helper.generateEmptyDynamicObject();
            Long personId = Long.valueOf(split[0]);
            DynamicObject coverDataObj = coverDataMap.get(personId);
            Long salaryFileId = personSalaryfileMap.get(personId);
            // A header is created only for a person with no stored header, whose key is not marked
            // for deletion, and who has not already had one created in this call; coverDataMap
            // stops a second header for the same person.
            if (!existPersonIdSet.contains(personId) && !waitDeleteData.contains(idStr) && coverDataObj == null) {
                coverDataObj = assembleCoverDataObjs(coverDataHelper, coverDataList, calTaskId,
                        personId, salaryFileId, currUserId, now, "1");
                coverDataMap.put(personId, coverDataObj);
            }
            Long itemId = Long.valueOf(split[1]);
            object.set("caltaskid", calTaskId);
            object.set("calperson", personId);
            object.set("salaryfile", salaryFileId);
            object.set("salaryitem", itemId);
            object.set("startdate", SWCDateTimeUtils.parseDate(split[2], "yyyy-MM-dd"));
            object.set("enddate", SWCDateTimeUtils.parseDate(split[3], "yyyy-MM-dd"));
            object.set("covervalue", value);
            object.set("datasource", saveType);
            object.set("creator", currUserId);
            object.set("modifier", currUserId);
            object.set("createtime", now);
            object.set("modifytime", now);
            object.set("belongperiod", belongPeriod);
            object.set("org", personOrgMap.get(personId));
            saveData.add(object);
        }
        return saveData;
    }

    /**
     * Adds the import instructions sheet: it sets the column widths, writes the description text
     * from row 0, and then merges columns 0 and 1 on rows 0, 6 and 7.
     */
    @Override
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable, Long taskId) {
        String sheetName =
                ResManager.loadKDString("导入说明", "ResultCoverService_8", systemType);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        setDescSheetColumnWidth(sheet);
        // 写入导入说明
        writeDescSheet(sheet, taxCalEnable, 0);
        mergeCell(sheet, 0, 0, 0, 1);
        mergeCell(sheet, 6, 6, 0, 1);
        mergeCell(sheet, 7, 7, 0, 1);
        return sheet;
    }

    /**
     * Maps each item id in the cached rows to its calculation block. When several rows share an
     * item, the last one wins.
     */
    private Map<Long, String> getItemCalBlockMap(List<Map<String, String>> prorationPersonDataList) {
        if (CollectionUtils.isEmpty(prorationPersonDataList)) {
            return new HashMap<>(0);
        }
        Map<Long, String> itemCalblockMap = new HashMap<>(16);
        prorationPersonDataList.stream().forEach(dataMap -> {
            String itemId = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            itemCalblockMap.put(Long.valueOf(itemId), calblock);
        });
        return itemCalblockMap;
    }

    /**
     * Maps each person id in the cached rows to its calculation status. The last row of a person
     * sets the value, and all rows of a person are expected to carry the same status.
     */
    private Map<Long, String> getPersonStatusMap(List<Map<String, String>> prorationPersonDataList) {
        if (CollectionUtils.isEmpty(prorationPersonDataList)) {
            return new HashMap<>(0);
        }
        Map<Long, String> personStatusMap = new HashMap<>(16);
        prorationPersonDataList.stream().forEach(dataMap -> {
            String personId = dataMap.get("personid");
            String status = dataMap.get("calstatus");
            personStatusMap.put(Long.valueOf(personId), status);
        });
        return personStatusMap;
    }

    /**
     * Groups segment keys into person id to set of item ids. For example, "11#22#<start>#<end>"
     * and "11#23#<start>#<end>" give {11: {22, 23}}, and different dates of the same item collapse
     * into one entry.
     */
    private Map<Long, Set<Long>> getChangeItemMap(List<String> changeIdsList) {
        if (CollectionUtils.isEmpty(changeIdsList)) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> changeItemMap = new HashMap<>(changeIdsList.size());
        for (String idStr : changeIdsList) {
            String[] split = idStr.split("#");
            String personId = split[0];
            String itemId = split[1];
            Set<Long> salaryItemIds = changeItemMap.computeIfAbsent(Long.valueOf(personId),
                    key -> new HashSet<>(16));
            salaryItemIds.add(Long.valueOf(itemId));
        }
        return changeItemMap;
    }
}
