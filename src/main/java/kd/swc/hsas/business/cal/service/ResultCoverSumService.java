/*
 * Maintains per-employee summary result-override (cover) data for a payroll calculation task, from
 * three sources: edits cached by an interactive page, rows imported from an Excel template, and an
 * external API request. Page edits flow from the task's app cache through saveCoverChangeData,
 * which in one new transaction writes operation logs, deletes overwritten cover rows and saves new
 * ones, then rolls the affected persons back or recalculates them. Imports and API calls validate
 * each person and item first and collect cover rows and log rows into caller-supplied lists. They
 * save those lists together only after deleteExistCoverData has removed the matching old rows.
 * Values written to logs are formatted by each item's data type, scale, output scale and rounding
 * setting, with amounts falling back to the task currency precision. The class also builds the
 * import template workbook and checks that an uploaded sheet still matches it.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impl.CalResultCalPersonSplit;
import kd.swc.hsas.business.cal.thread.CalResultCoverOperateLogSaveTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 按员工汇总的计算结果覆盖服务类
 */
public class ResultCoverSumService extends ResultCoverService {

    private static final Log logger = LogFactory.getLog(ResultCoverSumService.class);

    /**
     * Resource group passed to every ResManager.loadKDString call in this class, so all localized
     * messages resolve from the same group.
     */
    private static final String systemType = "swc-hsas-business";

    /**
     * Reads the persons queued for deletion from the page cache, then delegates to
     * saveCoverChangeData with the given versionNo; whether persons are afterwards rolled back or
     * recalculated depends only on needBackStatus inside that method.
     */
    @Override
    public Map<String, Object> doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId,
            String personPageId, String saveType) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId,
                taskId);
        String appId = "/UHMBBGZQ65X";

        return saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId,
                personPageId, versionNo, appId);
    }

    /**
     * Same path as doSaveAndReCal but with an empty versionNo; saveCoverChangeData still runs its
     * rollback-or-recalculate step after saving, so needBackStatus decides what happens to the
     * affected persons.
     */
    @Override
    public Map<String, Object> doOnlySave(boolean needBackStatus, String saveType, Long taskId,
            String personPageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId,
                taskId);
        String appId = "/UHMBBGZQ65X";

        return saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId,
                personPageId, "", appId);
    }

    /**
     * Drops the given person ids from two entries of the task's cache region: the page's person
     * summary and the current page's slice of the change data. Both entries are read, edited and
     * written back whole.
     */
    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId,
            List<String> idList) {
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId,
                pageId);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> personSimpleDataMap = appCache.get(cacheKey, Map.class);
        // An absent or empty person cache ends the method here, so the change-data entry is left
        // untouched in that case as well.
        if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
            return;
        }

        // 移除缓存信息
        idList.stream().forEach(personId -> {
            @SuppressWarnings("unused")
            Map<String, String> map = personSimpleDataMap.remove(personId);
        });
        // The map read from the cache is only a local copy of the cached value, so it must be put
        // back for the removal to persist.
        appCache.put(cacheKey, personSimpleDataMap);

        // {page:{pcsId:{itemId:itemVlue}}}
        Map<String, Map<String, Map<String, Object>>> changeData = CalResultCoverHelper
                .getSumChangeDataAllPage(pageId, taskId);
        // Change data is keyed first by page index; only the current page's slice is cleaned, and
        // other pages keep any entries for these ids.
        Map<String, Map<String, Object>> valueDataMap = changeData.get(curPageIndex);
        if (valueDataMap == null || valueDataMap.size() <= 0) {
            return;
        }
        for (String personId : idList) {
            valueDataMap.remove(personId);
        }
        // valueDataMap is the inner map held by changeData, so writing back the whole all-page
        // structure carries the removals made above.
        CalResultCoverHelper.updateCacheChangeData(changeData, taskId, pageId);
    }

    /**
     * Loads calculation-person records for the new ids, turns them into simple per-person maps,
     * and merges them into the page's cached person map.
     */
    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId,
            String appId) {
        DynamicObject[] calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, taskId,
                false, "2DXPSF5JTISP", appId);

        // 避免空指针异常
        if (calPersonData == null || calPersonData.length == 0) {
            // No records for these ids: the page cache stays exactly as it was.
            return;
        }
        List<DynamicObject> personObjList = Arrays.asList(calPersonData);
        // 按员工汇总
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper
                .assembleCalPersonSimpleDataMap(personObjList, taskId, false);

        // 获取缓存中已有的人员信息，与新增人员信息合并后写回缓存
        Map<String, Map<String, String>> cachePersonDataMap = CalResultCoverHelper
                .getCachePersonSimpleDataMap(taskId, personPageId, false);
        // putAll copies the cached entries over the newly loaded ones, so for an id present in
        // both the cached map wins; e.g. if person 7 is new and already cached, the cached data
        // for 7, including its status, survives.
        calPersonSimpleDataMap.putAll(cachePersonDataMap);
        CalResultCoverHelper.updateSumCachePersonDataMap(calPersonSimpleDataMap, taskId,
                personPageId);
    }

    /**
     * Writes deletion log rows for persons removed on the page: each queued person gets every
     * cached item marked as cleared, and assembleCoverLogDataList in delete mode turns their
     * existing cover rows into old-value-to-empty log entries.
     */
    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        // Item ids come from the keys of the page's cached item map, so the deletion logs can
        // cover every item the page shows.
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper
                .getCacheSalaryItemMap(taskId, personPageId);
        // 薪资项目列表
        List<String> itemIdList = salaryItemMap.keySet().stream().collect(Collectors.toList());
        String appId = "/UHMBBGZQ65X";

        // Item keys here are bare ids; the delete branch of assembleCoverLogDataList reads only
        // the person keys of this map, so the null values only mark persons as cleared.
        Map<String, Map<String, Object>> waitDeleteChangeData = assembleWaitDeleteChangeData(
                waitDeleteIdList, itemIdList);
        int precision = getTaskCurrencyPrecision(taskId);

        // memoChangeData is null, which works only because isDelete true skips the branch that
        // reads memos.
        List<DynamicObject> coverLogDataList = assembleCoverLogDataList(null, precision,
                salaryItemMap, true, waitDeleteChangeData, taskId, personPageId, itemIdList, appId);
        logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
        CalResultCoverOperateLogSaveTask saveLogTask = new CalResultCoverOperateLogSaveTask(
                coverLogDataList);
        // The task is submitted without keeping its Future, so log rows are written asynchronously
        // after this method returns and a failure there never reaches the caller.
        saveLogExecutorService.submit(saveLogTask);
        logger.info("CalItemOperateLogSaveTask_saveCoverLog_end");
    }

    /**
     * 组装结果覆盖数据
     *
     * @param dataIndex
     * @param needReCalList
     * @param precision
     * @param salaryItemMap
     * @param dataHead
     * @param dataRow
     * @param taskId
     * @param validCoverDataList
     * @param errDataList
     * @param coverLogDataList
     * @param importData
     * @param taxCalEnable
     * @param appId
     */
    public int assembleResultCoverImportDataObjs(int dataIndex, List<Long> needReCalList,
            int precision, Map<String, Map<String, String>> salaryItemMap,
            Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId,
            List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList,
            List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
            Boolean taxCalEnable, String appId) {
        // Validates one batch of imported rows, fills validCoverDataList, coverLogDataList,
        // importData and errDataList, and returns how many rows passed. dataIndex advances once
        // per row so error entries carry row positions. personIdList and resultIdList start empty
        // and are handed to getTaskPersonMap; every later query here uses whatever ids they hold
        // after that call.
        List<Long> personIdList = new ArrayList<>(10);
        List<Long> resultIdList = new ArrayList<>(10);
        long st = System.currentTimeMillis();
        Map<String, Map<String, String>> taskPersonMap = CalResultCoverHelper.getTaskPersonMap(
                taskId, personIdList, new ArrayList<>(0), resultIdList, appId);
        logger.info("coverService.getTaskPersonMap_cost:{} ms", System.currentTimeMillis() - st);
        // 该任务下没有要导入的人数据权限
        if (taskPersonMap.size() == 0) {
            // With no visible persons every row fails: the message names the employee number only
            // when the file number cell is empty and the employee number is present, otherwise it
            // names the file number.
            for (Map<Integer, String> row : dataRow) {
                String empNumber = row.get(0);
                String fileNumber = row.get(2);
                if (SWCStringUtils.isEmpty(fileNumber) && SWCStringUtils.isNotEmpty(empNumber)) {
                    errDataList
                            .add(assembleErrMap(dataIndex++, false, empNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString(
                                                    "没有工号为“{0}”的数据权限，请联系管理员。",
                                                    "ResultCoverSumService_27", systemType,
                                                    new Object[0]),
                                            empNumber)));
                } else {
                    errDataList
                            .add(assembleErrMap(dataIndex++, false, fileNumber,
                                    MessageFormat.format(
                                            ResManager.loadKDString(
                                                    "没有薪资档案编号为“{0}”的数据权限，请联系管理员。",
                                                    "ResultCoverSumService_15", systemType,
                                                    new Object[0]),
                                            fileNumber)));
                }
            }
            return 0;
        }

        // Index from employee number to file numbers; a list is kept because several file numbers
        // in the task can share one employee number. checkPerson receives it together with
        // taskPersonMap.
        Map<String, List<String>> empToFileNumberMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : taskPersonMap.entrySet()) {
            String empNum = entry.getValue().get("empnumber");
            if (SWCStringUtils.isNotEmpty(empNum)) {
                empToFileNumberMap.computeIfAbsent(empNum, k -> new ArrayList<>())
                        .add(entry.getKey());
            }
        }

        st = System.currentTimeMillis();

        // 人员的个税申报状态
        Map<Long, String> declareStatusMap = CalResultCoverHelper
                .getCalPersonTaxDeclareStatus(taskId, personIdList);
        logger.info("coverService.getCalPersonTaxDeclareStatus_cost:{} ms",
                System.currentTimeMillis() - st);
        // 按人效的已存在的覆盖数据
        st = System.currentTimeMillis();
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(
                personIdList, null);
        logger.info("coverService.getOldCoverDataMap_cost:{} ms",
                System.currentTimeMillis() - st);
        // 计算结果表中的薪资项目值
        st = System.currentTimeMillis();
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = CalResultCoverHelper
                .getCalDataMap(taskId, resultIdList);
        logger.info("coverService.getCalDataMap_cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // 存在分段数据明细的薪资项目
        List<Long> itemIds = salaryItemMap.values().stream()
                .map(item -> Long.parseLong(item.get("itemid"))).collect(Collectors.toList());
        // Per person, the items that already have segment-detail cover data;
        // checkSalaryItemAndAssembleData refuses a summary value for any of them.
        Map<Long, Set<Long>> existPersonItemMap = CalResultCoverHelper
                .assembleExistPersonItemMap(personIdList, itemIds, "1");
        logger.info("assembleExistPersonItemMap_cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper(
                "hsas_calresultcoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper(
                "hsas_resultcoveroplog");
        // Belong period and person organisations are resolved once per batch and stamped on every
        // cover row built below.
        Date belongPeriod = getTaskBelongPeriod(taskId);
        Map<Long, Long> personOrgMap = getPersonOrgMap(personIdList);
        String remark = ResManager.loadKDString("备注", "ResultCoverService_34", systemType,
                new Object[0]);
        // The remark column defaults to index 3 but follows the header cell whose text equals the
        // localized remark label; if several cells match, the last one iterated wins.
        Integer remarkIndex = 3;
        for (Map.Entry<Integer, String> entry : dataHead.entrySet()) {
            if (remark.equals(entry.getValue())) {
                remarkIndex = entry.getKey();
            }
        }
        int successCount = 0;
        for (Map<Integer, String> row : dataRow) {
            String fileNumber = row.get(2);
            String name = row.get(1);
            String empNumber = row.get(0);
            String memo = row.get(remarkIndex);
            // itemIndex starts at 4, the count of fixed cells (employee number, name, file number,
            // remark), and drops by one for each empty fixed cell. E.g. remark empty and the other
            // three filled gives 3, so a row map with 3 entries fails the size check below as
            // having no item value.
            int itemIndex = 4;
            if (SWCStringUtils.isEmpty(row.get(2))) {
                itemIndex--;
            }
            if (SWCStringUtils.isEmpty(name)) {
                itemIndex--;
            }
            if (SWCStringUtils.isEmpty(empNumber)) {
                itemIndex--;
            }
            if (SWCStringUtils.isEmpty(memo)) {
                itemIndex--;
            }
            // The remark length is checked before the person match, so an overlong remark rejects
            // the row even for a person that would not match.
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                        ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                                "ResultCoverSumService_19", systemType, new Object[0])));
                dataIndex++;
                continue;
            }
            // checkPerson returns the file number the row resolves to; an empty result skips the
            // row without an error entry from this method, and the matched number, not the typed
            // one, selects the person map below.
            String matchFileNumber = checkPerson(declareStatusMap, needReCalList, dataIndex,
                    fileNumber, name, empNumber, taskPersonMap, errDataList, taxCalEnable,
                    empToFileNumberMap);

            if (SWCStringUtils.isEmpty(matchFileNumber)) {
                dataIndex++;
                continue;
            }
            if (row.size() <= itemIndex) {
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(
                        assembleErrMap(dataIndex, false, fileNumber,
                                ResManager.loadKDString("请至少为一个薪酬项目填写结果覆盖值。",
                                        "ResultCoverSumService_3", systemType, new Object[0])));
                dataIndex++;
                continue;
            }

            // Cover and log objects are added only when this returns false, so a row with any
            // error contributes nothing to the save lists.
            boolean hasErr = checkSalaryItemAndAssembleData(belongPeriod, personOrgMap,
                    coverDataHelper, coverLogHelper, existPersonItemMap, needReCalList, dataIndex,
                    precision, calDataMap, taskId, oldCoverDataMap, row, salaryItemMap, dataHead,
                    validCoverDataList, errDataList, taskPersonMap.get(matchFileNumber),
                    coverLogDataList, importData, declareStatusMap, remarkIndex);
            if (!hasErr) {
                successCount++;
            }
            dataIndex++;
        }
        logger.info("checkAndAssembleData_cost:{} ms", System.currentTimeMillis() - st);
        return successCount;
    }

    @Override
    public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable,
            boolean carryPersonInfo) {
        doExportExcelTemplate(tplType, view, taxCalEnable, carryPersonInfo);
    }

    /**
     * Builds the import template as a streaming workbook and sends it to the client: a fill-in
     * sheet with task info, headings and optionally one row per cached person, followed by the
     * instructions sheet. Inputs come from the form's custom parameters and the task's cache
     * region.
     */
    private void doExportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable,
            boolean carryPersonInfo) {
        FormShowParameter parameter = view.getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");

        // calResultTplId is optional; an empty value leaves calTplId null for writeExportHeadRow.
        String calTplIdStr = (String) parameter.getCustomParam("calResultTplId");
        Long calTplId = null;
        if (SWCStringUtils.isNotEmpty(calTplIdStr)) {
            calTplId = Long.valueOf(calTplIdStr);
        }

        @SuppressWarnings("unchecked")
        Map<String, String> personSortColumnMap = (Map<String, String>) parameter
                .getCustomParam("personSortColumnMap");

        // 从缓存中获取人员id信息
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Person ids are read from the cache under this key; a missing entry yields no partitions
        // and therefore no person rows.
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s",
                taskId, pageId);
        @SuppressWarnings("unchecked")
        List<Long> personIdList = (List<Long>) appCache.get(cacheKey, List.class);
        List<List<Long>> partition = new ArrayList<>(0);
        if (!SWCListUtils.isEmpty(personIdList)) {
            // Batches of 500 ids bound each getPersonDataMap query; sorting is applied inside each
            // batch, so order across batches follows the cached id order.
            partition = Lists.partition(personIdList, 500);
        }

        // Keeps up to 1000 rows per sheet in memory before flushing; try-with-resources closes the
        // workbook on success and failure.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            // The millisecond timestamp makes the file name differ between exports.
            String dd = new Date().getTime() + "";
            String exportFileName = MessageFormat.format(ResManager.loadKDString("计算结果覆盖_数据导入模板_{0}", // 导出excel文件名
                    "ResultCoverSumService_2", systemType, new Object[0]), dd);
            // exportDescInfo must be present, since toString is called on it; a missing parameter
            // throws and ends in the catch block as an export failure.
            @SuppressWarnings("unchecked")
            Map<String, String> exportDescInfo = SWCJSONUtils
                    .cast(parameter.getCustomParam("exportDescInfo").toString(), LinkedHashMap.class);

            // 填写数据
            String sheetName = ResManager.loadKDString("覆盖数据填写", // 结果覆盖相关信息工作空间
                    "ResultCoverSumService_0", systemType, new Object[0]);
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // -1 turns off row flushing for this sheet, so every row stays addressable in memory
            // while the header and person writers run.
            sheet.setRandomAccessWindowSize(-1);
            // 相关信息
            writeTaskInfoRow(false, sheet, exportDescInfo, true, "2");

            // 标题头
            writeExportHeadRow(sheet, "2", taskId, tplType, calTplId);
            // Person rows begin at index 3, below the rows written by writeTaskInfoRow and
            // writeExportHeadRow; writeExportPersonData returns the next free index so batches
            // stack without gaps.
            int index = 3;
            logger.info("writeExportPersonData begin");
            long start = System.currentTimeMillis();
            // 人员信息
            if (carryPersonInfo && !SWCListUtils.isEmpty(partition)) {

                // Person rows are written only when requested and the cache supplied ids;
                // otherwise the template carries headings only.
                for (List<Long> singleList : partition) {
                    Map<String, Map<String, String>> personDataInfo = CalResultCoverHelper
                            .getPersonDataMap(singleList);
                    personDataInfo = CalResultCoverHelper.sortSumPersonData(personSortColumnMap,
                            personDataInfo);
                    index = writeExportPersonData(index, sheet, personDataInfo);
                }
                logger.info("writeExportPersonData end cost:{} ms",
                        System.currentTimeMillis() - start);
            }

            // 说明sheet：导入说明
            createCalResultCoverDescSheet(wb, taxCalEnable, taskId);

            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            // Failures are shown to the user as an error notification and not rethrown, so the
            // caller returns normally either way.
            logger.error("ResultCoverSumService  error : ", exception);
            String str = ResManager.loadKDString("导出失败", "ResultCoverSumService_1", systemType,
                    new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * Creates the instructions sheet: column widths, the generic text from writeDescSheet, then
     * the list of overridable items, and finally merges three fixed regions once their cells
     * exist.
     */
    @Override
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable,
            Long taskId) {
        String sheetName = ResManager.loadKDString("导入说明", "ResultCoverSumService_20", systemType,
                new Object[0]);// 导入说明工作空间
        SXSSFSheet sheet = wb.createSheet(sheetName);

        setDescSheetColumnWidth(sheet);
        writeDescSheet(sheet, taxCalEnable, 2);
        writeDescSheetItemInfo(sheet, taskId);

        // 合并单元格中的内容
        mergeCell(sheet, 0, 0, 2, 3);
        mergeCell(sheet, 6, 6, 2, 3);
        mergeCell(sheet, 7, 7, 2, 3);
        return sheet;
    }

    /**
     * 说明sheet 中加载任务规则下可覆盖的薪资项目
     * 
     * @param sheet
     * @param taskId
     */
    public void writeDescSheetItemInfo(SXSSFSheet sheet, Long taskId) {
        // commonColumnStyle and boldColumnStyle are built from identical arguments and differ only
        // by what is set afterwards: wrap text on the first, a bold font on the second.
        CellStyle commonColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        CellStyle boldColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        CellStyle yellowColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.CENTER, sheet.getWorkbook(),
                HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);

        commonColumnStyle.setWrapText(true);

        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        boldColumnStyle.setFont(font);
        yellowColumnStyle.setFont(font);
        // Loads the task rule's items keyed by the text that is written into the sheet's item
        // list.
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(
                taskId);

        // 第一行可覆盖薪资项目
        SXSSFRow row0 = sheet.getRow(0);
        row0.setHeight((short) 400);
        addRowCellInfo(row0, 0, commonColumnStyle, // 可覆盖薪资项目列表
                ResManager.loadKDString("可覆盖的薪酬项目列表", "ResultCoverSumService_21", systemType,
                        new Object[0]));
        // 薪资项目名称
        SXSSFRow row1 = sheet.getRow(1);
        row1.setHeight((short) 400);
        // The item column heading depends on the duplicate-name parameter: when duplicate item
        // names are allowed it reads item code plus joiner plus name, otherwise item name.
        addRowCellInfo(row1, 0, yellowColumnStyle,
                SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()
                        ? ResManager.loadKDString("薪酬项目编码+拼接符+名称", "ResultCoverSumService_42",
                                systemType, new Object[0])
                        : ResManager.loadKDString("薪酬项目名称", "ResultCoverSumService_22",
                                systemType, new Object[0]));

        if (salaryItemMapTemp == null || salaryItemMapTemp.size() == 0) {
            return;
        }
        List<String> itemNameList = new ArrayList<>(salaryItemMapTemp.size());

        for (Map.Entry<String, Map<String, String>> entry : salaryItemMapTemp.entrySet()) {
            Map<String, String> itemDataMap = entry.getValue();
            String allowResultCover = itemDataMap.get("allowresultcover");
            String itemId = itemDataMap.get("itemid");
            // Only items whose allowresultcover is "1" and whose itemid is non-empty are listed,
            // so the sheet shows only overridable items.
            if (SWCStringUtils.equals("1", allowResultCover) && SWCStringUtils.isNotEmpty(itemId)) {
                itemNameList.add(entry.getKey());
            }
        }
        int startRow = 2;
        for (String itemName : itemNameList) {
            // Rows from index 2 may already exist from writeDescSheet; existing rows are reused so
            // their other cells survive, and only missing rows are created with the standard
            // height.
            SXSSFRow row = sheet.getRow(startRow);
            if (row == null) {
                row = sheet.createRow(startRow);
                row.setHeight((short) 400);
            }
            addRowCellInfo(row, 0, commonColumnStyle, itemName);
            startRow++;
        }
    }

    /**
     * 校验模板是否正确
     *
     * @param dataHead
     * @return
     */
    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {

        // Needs at least three header rows: row 0 carries the task name in column 1 and row 2 the
        // column headings; fewer rows fail immediately.
        if (SWCListUtils.isEmpty(dataHead) || dataHead.size() < 3) {
            return false;
        }

        Map<Integer, String> taskRowMap = dataHead.get(0);
        // The task is re-read by id and the sheet must name it exactly, so a template exported for
        // another task is refused.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        String taskName = task.getString("name");
        String taskNameStr = taskRowMap.get(1);
        // 计算任务名称是否相同
        if (!SWCStringUtils.equals(taskName, taskNameStr)) {
            return false;
        }
        Map<Integer, String> headItemMap = dataHead.get(2);
        String fileNumberStr = headItemMap.get(2);

        // A leading asterisk is removed before comparing, so both *File number and File number
        // headings pass.
        if (SWCStringUtils.isNotEmpty(fileNumberStr) && fileNumberStr.startsWith("*")) {
            fileNumberStr = fileNumberStr.substring(1);
        }
        String nameStr = headItemMap.get(1);
        String empNumberStr = headItemMap.get(0);
        // Columns 0, 1 and 2 must read employee number, name and file number in that order, and a
        // remark heading must appear in some column; the remark column's position is not fixed.
        Collection<String> headValueCollection = headItemMap.values();
        // 工号、姓名、档案编号、备注列须与模板一致
        if ((SWCStringUtils.isEmpty(fileNumberStr) || !SWCStringUtils.equals(
                ResManager.loadKDString("档案编号", "ResultCoverSumService_11", systemType, new Object[0]),
                fileNumberStr))) {
            return false;
        } else if ((SWCStringUtils.isEmpty(nameStr) || !SWCStringUtils.equals(
                ResManager.loadKDString("姓名", "ResultCoverSumService_12", systemType, new Object[0]),
                nameStr))) {
            return false;
        } else if ((SWCStringUtils.isEmpty(empNumberStr) || !SWCStringUtils.equals(
                ResManager.loadKDString("工号", "ResultCoverSumService_13", systemType, new Object[0]),
                empNumberStr))) {
            return false;
        } else if (!headValueCollection
                .contains(ResManager.loadKDString("备注", "ResultCoverSumService_18", systemType, new Object[0]))) {
            return false;
        }
        // A sheet whose column 4 heading reads salary item, or column 5 heading reads segment
        // start date (asterisk stripped), is refused even when the fixed columns match.
        String salaryItem = headItemMap.get(4);
        if (SWCStringUtils.isNotEmpty(salaryItem) && salaryItem.startsWith("*")) {
            salaryItem = salaryItem.substring(1);
        }
        String startDate = headItemMap.get(5);
        if (SWCStringUtils.isNotEmpty(startDate) && startDate.startsWith("*")) {
            startDate = startDate.substring(1);
        }
        if (SWCStringUtils.isNotEmpty(salaryItem) && SWCStringUtils.equals(
                ResManager.loadKDString("薪酬项目", "ResultCoverSumService_16", systemType, new Object[0]),
                salaryItem)) {
            return false;
        }
        if (SWCStringUtils.isNotEmpty(startDate)
                && SWCStringUtils.equals(ResManager.loadKDString("分段开始日期",
                        "ResultCoverSumService_17", systemType, new Object[0]), startDate)) {
            return false;
        }
        return true;
    }

    /**
     * 删除已存在的结果覆盖数据
     * 
     * @param importData
     */
    public void deleteExistCoverData(Map<Long, List<Long>> importData) {
        // Deletes, for each person in importData, the summary cover rows of exactly the listed
        // items, then removes those persons' hsas_coverdata records through the list-based
        // overload with the literal "2".
        long st = System.currentTimeMillis();
        // 需要删除的覆盖数据的id列表
        List<Long> coverDataIdList = new ArrayList<>(10);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_calresultcoverdata");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper(
                "hsas_coverdata");
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);

        for (Map.Entry<Long, List<Long>> entry : importData.entrySet()) {
            personIdSet.add(entry.getKey());
            itemIdSet.addAll(entry.getValue());
        }
        // The filter is the cross product of all persons and all items, so it can return pairs
        // nobody asked for; the loop below keeps only pairs present in importData. E.g. {1:[10],
        // 2:[20]} also fetches person 1 with item 20, which is skipped because 20 is not in person
        // 1's list.
        QFilter queryFilter = new QFilter("calperson", "in", personIdSet);
        queryFilter.and("salaryitem.id", "in", itemIdSet);

        // 查询已有的覆盖数据id列表
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id",
                new QFilter[] { queryFilter });
        // With no existing rows the method ends here, so hsas_coverdata records are not touched
        // either.
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");
            List<Long> personItemIdList = importData.get(personId);
            if (SWCListUtils.isEmpty(personItemIdList)) {
                continue;
            }
            if (personItemIdList.contains(salaryItemId)) {
                coverDataIdList.add(obj.getLong("id"));
            }
        }

        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[] { deleteFilter });
        logger.info("deleteExistCoverData_end,cost:{} ms", System.currentTimeMillis() - st);
        // 同时删除hsas_coverdata中对应人员的覆盖记录
        deleteExistCoverData(new ArrayList<>(personIdSet), coverDataHelper, "2");
    }

    @Override
    public void doSaveImportResultCoverData(String traceId, int dataIndex, List<Long> needReCalList,
            int precision, Map<String, Map<String, String>> salaryItemMap,
            Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId,
            List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList,
            List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
            Boolean taxCalEnable) {
        // Validates a batch, then saves it atomically in a new transaction: matching old cover
        // rows are deleted, the new rows saved and the log rows written. Progress for traceId is
        // updated on every exit except a failed save, which rolls back and rethrows.
        long st = System.currentTimeMillis();
        int successCount = 0;
        String appId = "/UHMBBGZQ65X";

        try {
            successCount = assembleResultCoverImportDataObjs(dataIndex, needReCalList, precision,
                    salaryItemMap, dataHead, dataRow, taskId, validCoverDataList, errDataList,
                    coverLogDataList, importData, taxCalEnable, appId);
        } catch (Exception exception) {
            logger.error("assembleResultCoverImportDataObjs_error", exception);
            // An assembly exception becomes one error entry at index 0 holding the exception as
            // JSON, and the progress reports the whole batch as failed.
            errDataList.add(
                    assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(),
                    "resultcoverimport_%s");
            return;
        }

        logger.info("ResultCoverSumService_assembleResultCoverImportDataObjs_finihs,cost:{} ms",
                System.currentTimeMillis() - st);
        // Nothing valid to save: progress records zero successes and the number of collected
        // errors.
        if (importData.size() == 0 || validCoverDataList.size() == 0) {
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, errDataList.size(),
                    "resultcoverimport_%s");
            return;
        }

        // requiresNew keeps this save in its own transaction; markRollback in the catch discards
        // the delete together with the inserts before close.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 先删除已存在的覆盖数据
            deleteExistCoverData(importData);

            // Saving comes after deleteExistCoverData; in the other order the delete query would
            // also match the rows just inserted for the same person and item.
            saveImportData(validCoverDataList, "2");

            st = System.currentTimeMillis();
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveSumCoverLog_finish cost:{}", System.currentTimeMillis() - st);
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }

        // Reached only after the transaction closed without error; successCount counts rows, not
        // items.
        CalResultCoverHelper.updateImportProgress(traceId, taskId, successCount, errDataList.size(),
                "resultcoverimport_%s");
    }

    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        // 获取待删除数据pcsIds
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        // <人员，<薪酬项目，值>>
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(pageId, taskId);

        Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId,
                pageId, false);

        // <人员，涉及到的薪酬项目的itemId>
        Map<Long, Set<Long>> changeItemMap = getChangeItemMap(sumChangeData);
        // 人员状态
        Map<Long, String> personStatusMap = getPersonStatusMap(personSimpleDataMap);
        // 获取需要重算的人员Id集合
        Set<Long> calPersonIdSet = CalResultCoverHelper.getReCalListForResultCover(changeItemMap, personStatusMap);
        // The result is the union of persons chosen by getReCalListForResultCover from the changed
        // items and statuses and every person queued for deletion; the set removes duplicates
        // before the list is returned.
        List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single -> Long.valueOf(single))
                .collect(Collectors.toList());
        // 需要重新计算的人员id=需要重算的人员id+待删除的覆盖数据人员id
        calPersonIdSet.addAll(waitDeletePersonIdList);
        return new ArrayList<>(calPersonIdSet);
    }

    @Override
    public boolean checkItemDuplicate(Map<Integer, String> itemMap) {
        // Returns false as soon as a heading in column 4 or later repeats an earlier one, and true
        // when all such headings are distinct; columns 0 to 3 are skipped. E.g. {4:A, 5:B, 6:A}
        // returns false.
        List<String> itemNameList = Lists.newArrayListWithCapacity(itemMap.size());
        for (Map.Entry<Integer, String> entry : itemMap.entrySet()) {
            Integer itemIndex = entry.getKey();
            String itemName = entry.getValue();
            if (itemIndex < 4) {
                continue;
            }
            if (itemNameList.contains(itemName)) {
                return false;
            }
            itemNameList.add(itemName);
        }
        return true;
    }

    /**
     * 对外提供：结果覆盖保存接口
     * 
     * @param request
     * @return
     */
    @Override
    public Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest request) {
        // Saves override values sent through the API: after general checks, items are validated
        // per person, valid persons are saved, and already-calculated persons are rolled back or
        // recalculated, all in one new transaction. Invalid persons are reported in errMap by
        // person id without blocking the valid ones.
        String appId = "/UHMBBGZQ65X";
        // 结果
        Map<String, Object> resultMap = initResultMap();

        // 错误信息。key:人员id
        Map<Long, Object> errMap = new HashMap<>(16);

        // 常规验证
        boolean normalCheck = normalCheckForApi(resultMap, request, errMap, appId);
        if (!normalCheck) {
            return resultMap;
        }

        Long calTaskId = request.getCalTaskId();
        // 获取任务规则下的薪资项目信息
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(calTaskId);
        Map<Long, Map<String, String>> salaryItemMap = convertSalaryItemMap(salaryItemMapTemp);

        // 人员数据校验通过，待保存的覆盖数据信息
        List<DynamicObject> validCoverDataList = new ArrayList<>(10);
        // 操作日志数据信息
        List<DynamicObject> coverLogDataList = new ArrayList<>(10);
        // 需要删除已存在覆盖数据的人员及薪资项目信息
        Map<Long, List<Long>> coverPersonItemMap = new HashMap<>(16);
        // 已计算的人员id
        List<Long> caledPersonIdList = new ArrayList<>(10);
        // 获取核算币别精度
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        // Precision is read through its string form, so the map may hold it as any numeric type.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        assembleResultCoverObjsForApi(precision, salaryItemMap, request, validCoverDataList, errMap,
                coverLogDataList, coverPersonItemMap, caledPersonIdList, appId);

        // No valid person: the result is marked failed with all collected errors and nothing is
        // written.
        if (coverPersonItemMap.size() == 0 || validCoverDataList.size() == 0) {
            return handleErrorResult(resultMap, true, errMap);
        }

        // Some persons failed: their errors are recorded as a partial result, then saving
        // continues for the valid ones.
        if (errMap.size() > 0) {
            // 部分成功
            handleErrorResult(resultMap, false, errMap);
        }

        TXHandle txHandle = TX.requiresNew();
        try {
            // 先删除已存在的覆盖数据
            deleteExistCoverData(coverPersonItemMap);

            saveImportData(validCoverDataList, "2");

            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveSumCoverLog_finish");

            // 保存完后执行回退或重算
            String calType = request.getCalType();
            // Rollback or recalculation runs inside the same transaction as the save and only for
            // persons collected as calculated; calType unCal selects rollback, any other value
            // goes to doReCal.
            if (SWCStringUtils.equals("unCal", calType)) {
                CalResultCoverHelper.doCalBack(calTaskId, caledPersonIdList);
            } else {
                CalResultCoverHelper.doReCal(calType, calTaskId, caledPersonIdList);
            }
        } catch (Exception exception) {
            // Any failure, including in the rollback or recalculation step, undoes the whole save
            // and reports the message under key 0L instead of a person id.
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            errMap.put(0L, exception.getMessage());
            handleErrorResult(resultMap, true, errMap);
            return resultMap;
        } finally {
            txHandle.close();
        }
        return resultMap;
    }

    /**
     * 组装结果覆盖数据
     * 
     * @param request
     * @param validCoverDataList
     * @param coverLogDataList
     * @param coverPersonItemMap
     * @param caledPersonIdList
     */
    private void assembleResultCoverObjsForApi(int precision,
            Map<Long, Map<String, String>> salaryItemMap, SaveResultCoverRequest request,
            List<DynamicObject> validCoverDataList, Map<Long, Object> errMap,
            List<DynamicObject> coverLogDataList, Map<Long, List<Long>> coverPersonItemMap,
            List<Long> caledPersonIdList, String appId) {
        // sumData maps person id to that person's item entries, each with keys itemId, itemValue
        // and memo; its key set drives every bulk query below.
        Map<Long, List<Map<String, String>>> sumData = request.getSumData();
        Long calTaskId = request.getCalTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);

        List<Long> personIdList = new ArrayList<>(sumData.keySet());
        List<Long> resultIdList = new ArrayList<>(10);

        // 查询任务下人员的包含核算类所属组织、薪资档案id、计算结果表id的信息
        Map<Long, Map<String, String>> taskPersonMap = CalResultCoverHelper.getPersonInfo(personIdList, resultIdList,
                appId);
        // 人员的个税申报状态
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(calTaskId, personIdList);
        // 按人效的已存在的覆盖数据
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, null);
        // 计算结果
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = CalResultCoverHelper.getCalDataMap(calTaskId,
                resultIdList);
        // 存在分段明细的薪资项目
        List<Long> itemIds = new ArrayList<>(salaryItemMap.keySet());
        Map<Long, Set<Long>> existPersonItemMap = CalResultCoverHelper.assembleExistPersonItemMap(personIdList, itemIds,
                "1");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        Date belongPeriod = getTaskBelongPeriod(calTaskId);
        Map<Long, Long> personOrgMap = getPersonOrgMap(personIdList);

        for (Map.Entry<Long, List<Map<String, String>>> data : sumData.entrySet()) {
            Long personId = data.getKey();
            List<Map<String, String>> itemDataList = data.getValue();

            // calstatus from the task person info decides both the status check and whether the
            // person joins caledPersonIdList.
            Map<String, String> personMap = taskPersonMap.get(personId);
            String calStatus = personMap.get("calstatus");
            // 校验人员信息是否合规
            boolean statusCheck = checkPersonStatusForApi(declareStatusMap.get(personId), personId, taxCalEnable,
                    calStatus, errMap);

            if (!statusCheck) {
                continue;
            }
            if (SWCListUtils.isEmpty(itemDataList)) {
                errMap.put(personId,
                        ResManager.loadKDString("请至少为一个薪酬项目填写结果覆盖值。", "ResultCoverSumService_3", systemType,
                                new Object[0]));
                continue;
            }

            // 校验薪资项目是否合规
            boolean itemCheck = checkItem(personId, existPersonItemMap.get(personId), precision, salaryItemMap,
                    itemDataList, errMap);
            // checkItem checks every item of the person before returning, so one bad item stops
            // the whole person while the response still lists all bad items.
            if (!itemCheck) {
                continue;
            }

            // 封装需要保存的数据
            assembleItemCoverAndLogData(belongPeriod, personOrgMap.get(personId), precision, personMap, calTaskId,
                    personId, itemDataList, salaryItemMap, coverDataHelper, coverLogHelper,
                    oldCoverDataMap.get(personId), calDataMap.get(personId), validCoverDataList, coverLogDataList,
                    coverPersonItemMap);

            // 已计算的人员
            if (caledStatusList.contains(calStatus)) {
                // Only persons whose calstatus is in caledStatusList are collected, and only they
                // are rolled back or recalculated after the save.
                caledPersonIdList.add(personId);
            }
        }

    }

    /**
     * 封装一个人所有包含薪资项目的覆盖/操作日志数据
     * 
     * @param taskId
     * @param personId
     * @param itemDataList
     * @param coverDataHelper
     * @param coverLogHelper
     * @param salaryItemMap
     * @param oldCoverData
     * @param calItemData
     * @param validCoverDataList
     * @param coverLogDataList
     * @param coverPersonItemMap
     */
    private void assembleItemCoverAndLogData(Date belongPeriod, Long orgId, int precision, Map<String, String> personMap,
            Long taskId, Long personId, List<Map<String, String>> itemDataList,
            Map<Long, Map<String, String>> salaryItemMap, SWCDataServiceHelper coverDataHelper,
            SWCDataServiceHelper coverLogHelper, Map<Long, Map<String, Object>> oldCoverData,
            Map<Long, Map<String, Object>> calItemData, List<DynamicObject> validCoverDataList,
            List<DynamicObject> coverLogDataList, Map<Long, List<Long>> coverPersonItemMap) {
        // For each item entry: records the person/item pair for the later delete, then builds one
        // summary cover row and one log row with operation literal "3". salaryItemMap must hold
        // every itemId, which checkItem guarantees on the API path before this runs.
        for (Map<String, String> itemData : itemDataList) {
            Long itemId = Long.valueOf(itemData.get("itemId"));
            String itemValue = itemData.get("itemValue");
            String memo = itemData.get("memo");
            Map<String, String> itemMap = salaryItemMap.get(itemId);
            String dataType = itemMap.get("datatype");

            // 被覆盖的人和对应覆盖数据的薪资项目集合
            List<Long> itemIdList = coverPersonItemMap.computeIfAbsent(personId,
                    single -> new ArrayList<>(0));
            // Pairs collected here decide which existing rows deleteExistCoverData removes before
            // the new rows are saved.
            itemIdList.add(itemId);

            assembleSingleResultCoverData(belongPeriod, orgId, coverDataHelper, taskId, personMap, itemId, dataType,
                    itemValue, validCoverDataList);

            assembleItemCoverLogData(memo, coverLogHelper, itemMap, precision, calItemData, taskId, oldCoverData,
                    personMap, itemId, dataType, itemValue, coverLogDataList, "3");
        }
    }

    /**
     * Writes one row per person starting at dataIndex and returns the next unused row index; the
     * map's iteration order becomes the row order.
     */
    private int writeExportPersonData(int dataIndex, SXSSFSheet sheet,
            Map<String, Map<String, String>> personDataInfo) {
        for (Map.Entry<String, Map<String, String>> entry : personDataInfo.entrySet()) {
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = entry.getValue().get("filenumber");
            String name = entry.getValue().get("name");
            String empNumber = entry.getValue().get("empnumber");
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
        }
        return dataIndex;
    }

    /**
     * Fixed person cells start at column 0 in the template and at column 1 in the error workbook,
     * leaving column 0 unwritten there; e.g. the file number goes to column 2 normally and to
     * column 3 when isErrExcel is true.
     */
    public void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber,
            String name, String empNumber) {
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 3 : 2);
        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
    }

    /**
     * 封装待删除id列表为清空对应的人员及薪资项目的值
     * 
     * @param waitDeletePersonIdList
     * @param itemIdList
     * @return
     */
    public Map<String, Map<String, Object>> assembleWaitDeleteChangeData(
            List<String> waitDeletePersonIdList, List<String> itemIdList) {
        // Builds {personId:{itemId:null}} for every queued person and every item, a change map
        // where every value is cleared; keys are bare item ids, not the key_ form used in page
        // change data.
        Map<String, Map<String, Object>> waitDeleteChangeData = new HashMap<>(16);

        for (String personId : waitDeletePersonIdList) {
            Map<String, Object> itemMap = new HashMap<>(16);
            for (String itemId : itemIdList) {
                itemMap.put(itemId, null);
            }
            waitDeleteChangeData.put(personId, itemMap);
        }
        return waitDeleteChangeData;
    }

    /**
     * 组装操作日志数据信息
     *
     * @param memoChangeData 备注数据
     * @param precision 核算币别精度
     * @param salaryItemMap
     * @param isDelete
     * @param changeData
     * @param calTaskId 计算任务id
     * @param personPageId
     * @param itemIdList
     * @param appId
     * @return
     */
    public List<DynamicObject> assembleCoverLogDataList(Map<String, String> memoChangeData,
            int precision, Map<String, Map<String, String>> salaryItemMap, boolean isDelete,
            Map<String, Map<String, Object>> changeData, Long calTaskId, String personPageId,
            List<String> itemIdList, String appId) {
        // Produces one log object per person/item change. In delete mode every existing cover row
        // of the listed persons is logged as old value to empty; otherwise each changed item is
        // logged with its formatted new value and, when present, its old cover value. All objects
        // share the current user and one timestamp.
        List<DynamicObject> list = new ArrayList<>(10);
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper(
                "hsas_resultcoveroplog");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        List<Long> personIdList = changeData.keySet().stream().map(personId -> Long.valueOf(personId))
                .collect(Collectors.toList());
        List<Long> itemIds = itemIdList.stream().map(single -> Long.valueOf(single))
                .collect(Collectors.toList());
        // Old cover values are read from the stored rows, so this must run before those rows are
        // deleted; saveCoverChangeData relies on that order.
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, itemIds);
        if (isDelete) {
            // Delete mode builds person data with assembleSumPersonDataMapForView instead of
            // reading the page cache used by the other branch.
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper
                    .assembleSumPersonDataMapForView(personIdList, calTaskId, "", personPageId, appId);
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> oldCoverData : oldCoverDataMap.entrySet()) {
                Long personId = oldCoverData.getKey();
                Map<Long, Map<String, Object>> coverData = oldCoverData.getValue();
                for (Map.Entry<Long, Map<String, Object>> itemEntry : coverData.entrySet()) {
                    // 获取旧的覆盖值
                    Long itemId = itemEntry.getKey();
                    // salaryItemMap is keyed by the item id as a string in this method.
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Map<String, Object> itemMap = itemEntry.getValue();
                    Object itemOldValue = getOldItemCoverValue(precision, itemData, itemMap);

                    DynamicObject coverLogObj = assembleSingleCoverLogObj("", coverLogHelper, currUserId,
                            now, calTaskId, personId, personSimpleDataMap, itemId, itemOldValue,
                            null, true);
                    list.add(coverLogObj);
                }
            }
        } else {
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper
                    .getCachePersonSimpleDataMap(calTaskId, personPageId, false);
            for (Map.Entry<String, Map<String, Object>> changeEntry : changeData.entrySet()) {
                String personId = changeEntry.getKey();
                Map<String, Object> itemMap = changeEntry.getValue();
                if (itemMap == null || itemMap.size() == 0) {
                    continue;
                }
                // memoChangeData must be non-null in this branch; one memo per person is attached
                // to all of that person's log rows.
                String memo = memoChangeData.get(personId);
                for (Map.Entry<String, Object> itemEntry : itemMap.entrySet()) {
                    String itemKey = itemEntry.getKey();
                    // Change keys have the form key_<itemId>; dropping the first four characters
                    // yields the id, e.g. key_1001 gives 1001.
                    Long itemId = Long.valueOf(itemKey.substring(4));
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Object itemNewValue = getNewItemCoverValue(precision, itemData, itemEntry.getValue());
                    Object itemOldValue;
                    // Without any existing cover data the old value is null, which
                    // assembleSingleCoverLogObj records with bisnull true.
                    if (oldCoverDataMap == null || oldCoverDataMap.size() == 0) {
                        itemOldValue = null;
                    } else {
                        Map<Long, Map<String, Object>> oldCoverMap = oldCoverDataMap
                                .getOrDefault(Long.valueOf(personId), new HashMap<>(16));
                        itemOldValue = getOldItemCoverValue(precision, itemData, oldCoverMap.get(itemId));
                    }
                    DynamicObject coverLogObj = assembleSingleCoverLogObj(memo, coverLogHelper, currUserId, now,
                            calTaskId, Long.valueOf(personId), personSimpleDataMap, itemId, itemOldValue,
                            itemNewValue, false);
                    list.add(coverLogObj);
                }
            }
        }

        return list;
    }

    /**
     * 生成单条覆盖日志数据
     * 
     * @param memo
     * @param coverLogHelper
     * @param currUserId
     * @param now
     * @param calTaskId
     * @param personId
     * @param personSimpleDataMap
     * @param itemId
     * @param itemOldValue
     * @param itemNewValue
     * @param isDelete
     *            如果是待删除的时候，新值始终为空，仅历史值有值
     * @return
     */
    public DynamicObject assembleSingleCoverLogObj(String memo, SWCDataServiceHelper coverLogHelper, long currUserId, Date now,
            Long calTaskId, Long personId, Map<String, Map<String, String>> personSimpleDataMap, Long itemId, Object itemOldValue,
            Object itemNewValue, boolean isDelete) {
        // Builds an unsaved log object. The null flags come from the raw values, so an empty
        // string counts as non-null; in delete mode the after-text is forced to an empty string
        // while aisnull still reflects the null new value.
        DynamicObject object = coverLogHelper.generateEmptyDynamicObject();
        Map<String, String> personDataMap = personSimpleDataMap.get(String.valueOf(personId));
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", calTaskId);
        object.set("calperson", personId);
        // A person missing from personSimpleDataMap gets an empty salary file value instead of
        // failing.
        object.set("salaryfile", personDataMap == null ? "" : personDataMap.get("salaryfile"));
        object.set("salaryitem", itemId);
        object.set("resultcovertype", "1");
        object.set("bisnull", itemOldValue == null);
        object.set("aisnull", itemNewValue == null);
        object.set("btextvalue", itemOldValue);
        object.set("atextvalue", isDelete ? "" : itemNewValue);
        object.set("covertype", "2");
        object.set("memo", memo);
        return object;
    }

    /**
     * 按薪资项目的数据类型格式化新的覆盖值
     * 
     * @param precision
     * @param itemData
     * @param value
     * @return
     */
    public Object getNewItemCoverValue(int precision, Map<String, String> itemData, Object value) {
        // Null or empty values, and items without metadata, pass through unformatted; data types
        // outside the five handled below return null.
        if (value == null || SWCStringUtils.isEmpty(value.toString()) || itemData == null) {
            return value;
        }
        String dataType = itemData.get("datatype");
        // scale and outscale are parsed for every type, so item metadata must carry numeric text
        // for both even on text and date items.
        int scale = Integer.parseInt(itemData.get("scale"));
        int outScale = Integer.parseInt(itemData.get("outscale"));
        // Amounts use the item's output scale when it is positive, otherwise the task currency
        // precision; e.g. outscale 0 and precision 2 turn 12.3 into 12.30.
        int itemPrecision = outScale > 0 ? outScale : precision;
        String dataround = itemData.get("dataround");
        Object newValue = null;
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            // toPlainString avoids scientific notation, so a value like 1E+3 with scale 0 is
            // logged as 1000.
            newValue = new BigDecimal(value.toString())
                    .setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            newValue = new BigDecimal(value.toString())
                    .setScale(itemPrecision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)))
                    .toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            newValue = value;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // A Date object is formatted by SWCInteDateTimeUtil; a string is parsed and rewritten
            // as yyyy-MM-dd, and an unparsable string aborts with a business exception.
            if (value instanceof Date) {
                newValue = SWCInteDateTimeUtil.formateDate((Date) value);
            } else {
                try {
                    newValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value.toString()),
                            "yyyy-MM-dd");
                } catch (ParseException exception) {
                    logger.error("date parse error :{0}", exception);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                }
            }
        }
        return newValue;
    }

    public Object getOldItemCoverValue(int precision, Map<String, String> itemData,
            Map<String, Object> itemMap) {
        // Formats a stored cover row for logging with the same type rules as getNewItemCoverValue,
        // reading the column that matches the data type; a missing row gives null.
        if (itemMap == null) {
            return null;
        }
        String dataType = itemData.get("datatype");
        int scale = Integer.parseInt(itemData.get("scale"));
        int outScale = Integer.parseInt(itemData.get("outscale"));
        int itemPrecision = outScale > 0 ? outScale : precision;
        String dataround = itemData.get("dataround");
        Object value = null;
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("numvalue").toString())
                    .setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)))
                    .toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("calamountvalue").toString())
                    .setScale(itemPrecision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)))
                    .toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            value = itemMap.get("textvalue");
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                value = SWCInteDateTimeUtil
                        .formateDate(SWCDateTimeUtils.parseDate(itemMap.get("datevalue").toString()));
            } catch (ParseException exception) {
                logger.error("date parse error :{0}", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        return value;
    }

    /**
     * 获取旧的覆盖数据 格式：{calpersonId:{itemId:{key:value}}}
     *
     * @param personIdList
     * @param itemIdList
     * @return
     */
    public Map<Long, Map<Long, Map<String, Object>>> getOldCoverDataMap(List<Long> personIdList,
            List<Long> itemIdList) {
        // Returns existing summary cover rows as {personId:{itemId:row fields}}; without item ids
        // all items of the listed persons are returned.
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and("salaryitem.id", "in", itemIdList);
        }
        String fields = "calperson,salaryitem.id,salaryitem.datatype.storagetype,numvalue,datevalue,textvalue,calamountvalue,datasource";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields,
                new QFilter[] { filter });
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return oldCoverDataMap;
        }
        for (DynamicObject object : dynamicObjects) {
            long personId = object.getLong("calperson");
            // getOrDefault hands back a fresh map for a person not seen yet, and the put below
            // stores it, so the new entry is not lost.
            Map<Long, Map<String, Object>> coverDataMap = oldCoverDataMap.getOrDefault(personId,
                    new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            // 同一人员同一薪资项目存在多条数据时，后出现的覆盖先出现的

            data.put("itemId", object.getLong("salaryitem.id"));
            data.put("datatype", object.getString("salaryitem.datatype.storagetype"));
            data.put("numvalue", object.getBigDecimal("numvalue"));
            data.put("datevalue", object.getDate("datevalue"));
            data.put("textvalue", object.getString("textvalue"));
            data.put("calamountvalue", object.getBigDecimal("calamountvalue"));
            data.put("datasource", object.getString("datasource"));

            coverDataMap.put(object.getLong("salaryitem.id"), data);
            oldCoverDataMap.put(personId, coverDataMap);
        }
        return oldCoverDataMap;
    }

    /**
     * 保存变更数据，执行重算，退回操作
     *
     * @param needBackStatus 是否退回
     * @param waitDeleteData 待删除数据personId集合
     * @param saveType 数据来源
     * @param calTaskId 计算任务ID
     * @param personPageId 按人效缓存key
     * @param versionNo 结果覆盖范围 当不执行重算时，传空字符串
     * @return Map
     */
    public Map<String, Object> saveCoverChangeData(boolean needBackStatus,
            List<String> waitDeleteData, String saveType, Long calTaskId, String personPageId,
            String versionNo, String appId) {
        // Saves the page's cached edits in a new transaction, then, after it closes, rolls back or
        // recalculates the affected persons and refreshes the task status. The cache reads at the
        // start feed both the save and the later steps.
        Map<String, Object> map = null;
        Map<String, Map<String, String>> cacheSalaryItemMap = null;
        Map<String, Map<String, Object>> sumChangeData = null;
        Map<String, Map<String, String>> personSimpleDataMap = null;

        TXHandle txHandle = TX.requiresNew();

        try {
            // 缓存中的薪资项目信息
            cacheSalaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(calTaskId, personPageId);

            // 变更数据：{person:{key_itemId:value}}
            sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, calTaskId);

            Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, calTaskId);
            personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(calTaskId,
                    personPageId, false);

            // {itemId:itemType}
            Map<String, String> itemTypeMap = cacheSalaryItemMap.values().stream().collect(
                    Collectors.toMap(key -> key.get("itemid"), value -> value.get("datatype")));
            // itemTypeMap above comes from Collectors.toMap, which throws on a repeated itemid or
            // a null data type and so aborts the save.
            logger.info("itemTypeMap:{}", itemTypeMap);

            List<Long> waitDeletePersonIdList = waitDeleteData.stream()
                    .map(single -> Long.valueOf(single)).collect(Collectors.toList());
            Set<Long> personIdSet = new HashSet<>(16);
            // A person whose cached values are all null or empty is added to the deletion list,
            // while personIdSet collects persons with at least one real value. E.g.
            // {5:{key_10:null}} puts 5 in the deletion list and {6:{key_10:100}} puts 6 in
            // personIdSet.
            for (Map.Entry<String, Map<String, Object>> changeData : sumChangeData.entrySet()) {
                Map<String, Object> dataMap = changeData.getValue();
                Long personIdTemp = Long.valueOf(changeData.getKey());
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    if (entry.getValue() == null
                            || SWCStringUtils.isEmpty(entry.getValue() + "")) {
                        continue;
                    }
                    personIdSet.add(personIdTemp);
                }
                if (!personIdSet.contains(personIdTemp)) {
                    waitDeletePersonIdList.add(personIdTemp);
                }
            }
            // 仅进行清空处理的人员
            Set<Long> waitCleanPersonIdSet = new HashSet<>(16);
            // Clear-only persons are the queued or all-empty persons minus any that still have a
            // value, so a person in both lists is saved, not just cleared.
            waitCleanPersonIdSet.addAll(waitDeletePersonIdList);
            waitCleanPersonIdSet.removeAll(personIdSet);

            // 薪资项目idList
            List<String> itemIdList = itemTypeMap.keySet().stream().collect(Collectors.toList());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");

            // Writes happen only when the change map has entries.
            if (sumChangeData.size() > 0) {
                // 核算币别精度
                int precision = getTaskCurrencyPrecision(calTaskId);
                // 人员覆盖记录
                List<DynamicObject> coverDataList = new ArrayList<>(10);
                // 操作日志数据信息
                List<DynamicObject> coverLogDataList = assembleCoverLogDataList(memoChangeData, precision,
                        cacheSalaryItemMap, false, sumChangeData, calTaskId, personPageId, itemIdList, appId);

                // 执行清空
                clearPersonItemCoverData(sumChangeData, waitCleanPersonIdSet);
                // Log rows were assembled before clearPersonItemCoverData deleted the old cover
                // rows, because the log's old values are read from those rows; in the other order
                // every old value would be logged as empty.
                List<DynamicObject> saveData = assembleSaveData(waitCleanPersonIdSet, coverDataHelper, coverDataList,
                        sumChangeData, personSimpleDataMap, helper, saveType, itemTypeMap, calTaskId);
                // Summary cover rows are saved first, then the log rows, then the per-person
                // hsas_coverdata objects collected by assembleSaveData, all within this
                // transaction.
                helper.save(saveData.toArray(new DynamicObject[saveData.size()]));
                logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");

                saveResultCoverOpLogData(coverLogDataList);
                coverDataHelper.save(coverDataList.toArray(new DynamicObject[coverDataList.size()]));
            }

        } catch (Exception exception) {
            // Rollback undoes deletes and inserts together; the exception is rethrown, so no
            // rollback or recalculation of persons follows.
            txHandle.markRollback();
            logger.error("saveCoverChangeData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            txHandle.close();
        }

        // These maps are built after the transaction closes, from the cache data read at its
        // start.
        Map<Long, Set<Long>> changeItemMap = getChangeItemMap(sumChangeData);
        Map<Long, String> personStatusMap = getPersonStatusMap(personSimpleDataMap);
        // The item-to-block map feeds both the rollback selection and the person split used for
        // recalculation.
        Map<Long, String> salaryItemCalBlockMap = getItemCalBlockMap(cacheSalaryItemMap);

        // Rollback path: persons chosen by getCancelCalListForResultCover are rolled back, then
        // their cached calstatus is set to uncalculated and the person map is written back to the
        // page cache.
        if (needBackStatus) {
            // 被退回的计算人员集合
            Set<Long> calPersonIdSet = CalResultCoverHelper.getCancelCalListForResultCover(changeItemMap, personStatusMap,
                    salaryItemCalBlockMap);
            // 执行退回
            long recordId = CalResultCoverHelper.doCalBack(calTaskId, new ArrayList<>(calPersonIdSet));
            // The result holds only the rollback record id and the number of rolled-back persons.
            map = new HashMap<>(2);
            map.put("calRecordId", recordId);
            map.put("calCount", calPersonIdSet.size());// 退回人员数量

            // 更新缓存中的人员状态
            updatePersonDataStatus(personSimpleDataMap, calPersonIdSet);
            // 更新/存入 缓存
            CalResultCoverHelper.updateSumCachePersonDataMap(personSimpleDataMap, calTaskId, personPageId);
        } else {
            // 需要执行重算的人员集合
            Set<Long> calPersonIdSet = CalResultCoverHelper.getReCalListForResultCover(changeItemMap, personStatusMap);

            // 执行重算
            try {
                // Recalculation path: CalResultCalPersonSplit receives the changed items and their
                // calculation blocks; the map returned by doReCal gains calCount.
                map = doReCal(versionNo, new ArrayList<>(calPersonIdSet), calTaskId, appId,
                        new CalResultCalPersonSplit(changeItemMap, salaryItemCalBlockMap));
                map.put("calCount", calPersonIdSet.size());
            } catch (Exception exception) {
                logger.error("saveCoverChangeData_doReCal_error", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        // 更新计算任务状态
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        return map;
    }

    public void updatePersonDataStatus(Map<String, Map<String, String>> personSimpleDataMap,
            Set<Long> personIdSet) {
        // Edits the cached person maps in place and only for persons in personIdSet; the caller
        // must write the map back to the cache for the change to last.
        for (Map.Entry<String, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            long personId = Long.parseLong(personEntry.getKey());
            if (personIdSet.contains(personId)) {
                Map<String, String> personMap = personEntry.getValue();
                personMap.put("calstatus", CalStateEnum.UNCAL.getCode());
            }
        }
    }

    /**
     * 人员结果覆盖的薪资项目对应的核算块涉及到：【全部核算】-->【预核算】, 仅当全部核算的人的薪资项目对应的核算块不含"0"
     * 
     * 结果覆盖的薪资项目对应的核算块含"0"：【所有人】-->【未核算】, 不管核算状态是什么
     * 
     * @param backToPreCaledList    全部核算-->预核算
     * @param backToUncalPersonList 所有人-->未核算
     * @param waitDeletePersonIdList
     * @param itemCalblockMap
     * @param personStatusMap
     * @param changeData
     * @param needBackStatus        为true时仅处理已计算状态的人员
     */
    public void assembleBackToPreCaledPersonList(List<Long> backToPreCaledList, List<Long> backToUncalPersonList,
            List<Long> waitDeletePersonIdList, Map<String, String> itemCalblockMap, Map<String, String> personStatusMap,
            Map<String, Map<String, Object>> changeData, boolean needBackStatus) {

        // Sorts persons into two output lists by the calculation blocks their cover data touches:
        // any block "0" sends a person to backToUncalPersonList, otherwise an ALL_CALED person
        // goes to backToPreCaledList. Blocks come from existing cover rows of queued persons and
        // from the changed items of persons in changeData.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        List<Long> needBackList = new ArrayList<>(10);
        // With needBackStatus, queued persons count only when partially or fully calculated;
        // without it every queued person is looked up.
        for (Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (needBackStatus) {
                if (caledStatusList.contains(status)) {
                    needBackList.add(personId);
                }
            } else {
                needBackList.add(personId);
            }
        }
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // 获取待删除人员已有覆盖数据涉及的核算块
        if (!SWCListUtils.isEmpty(needBackList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id",
                    new QFilter[] { filter });
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson,
                            valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    // An item missing from itemCalblockMap adds null to the set, which matches
                    // neither rule below.
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }

        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            // 需要退回时，仅处理已计算状态的人员
            if (needBackStatus && !caledStatusList.contains(status)) {
                continue;
            }
            Map<String, Object> itemMap = entry.getValue();
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId),
                    valueSet -> new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                String itemId = itemIdStr.substring(4);
                // 获取薪资项目对应的核算块
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }

        // E.g. an ALL_CALED person with blocks {1, 2} lands only in backToPreCaledList, while
        // blocks {0, 1} land only in backToUncalPersonList whatever the status.
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");

            // 核算块含"0"：【所有人】-->【未核算】
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }

            // 【全部核算】-->【预核算】
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledList.add(personId);
            }
        }
    }

    /**
     * 删除变更人员中被修改薪资项目的已有覆盖数据，并清理不再存在覆盖数据的人员覆盖记录
     * 
     * @param changeData
     * @param waitCleanPersonIdSet
     */
    public void clearPersonItemCoverData(Map<String, Map<String, Object>> changeData,
            Set<Long> waitCleanPersonIdSet) {

        // Deletes summary cover rows whose item appears among the person's changed keys, then
        // deletes hsas_coverdata records for changed or clear-only persons left with no other
        // covered item.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_coverdata");
        List<Long> coverDataIdList = new ArrayList<>(10);

        List<Long> personIdList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            personIdList.add(Long.valueOf(entry.getKey()));
        }
        QFilter queryFilter = new QFilter("calperson", "in", personIdList);
        // 查询已有的覆盖数据id列表
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id",
                new QFilter[] { queryFilter });
        // No existing rows for the changed persons ends the method before either delete, so
        // clear-only persons' hsas_coverdata records stay too.
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        Set<Long> existDataPersonSet = new HashSet<>(16);
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");
            String itemKey = "key_" + salaryItemId;
            Map<String, Object> personItemIdMap = changeData.get(personId + "");
            // A row for an item outside the change map is kept and marks its person as still
            // covered. E.g. person 1 with rows for items 10 and 20 and a change on key_10 loses
            // the row for 10 but keeps its hsas_coverdata record because of 20.
            if (personItemIdMap == null || !personItemIdMap.containsKey(itemKey)) {
                existDataPersonSet.add(personId);
                continue;
            }
            coverDataIdList.add(obj.getLong("id"));
        }
        // 删除被修改薪资项目的覆盖数据
        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[] { deleteFilter });
        // 结果覆盖人员数据
        if (waitCleanPersonIdSet.size() > 0) {
            personIdList.addAll(waitCleanPersonIdSet);
        }
        // 仍有其他薪资项目覆盖数据的人员不清理
        personIdList.removeAll(existDataPersonSet);
        // 清理hsas_coverdata中的人员覆盖记录
        deleteExistCoverData(personIdList, coverDataHelper, "2");
        logger.info("deleteExistCoverData_end");
    }

    public List<DynamicObject> assembleSaveData(Set<Long> waitCleanPersonIdSet,
            SWCDataServiceHelper coverDataHelper, List<DynamicObject> coverDataList,
            Map<String, Map<String, Object>> changeData,
            Map<String, Map<String, String>> personSimpleDataMap, SWCDataServiceHelper helper,
            String saveType, Map<String, String> itemTypeMap, Long calTaskId) throws Exception {
        // Builds unsaved summary cover rows for each non-empty changed value and, for persons
        // outside the clear-only set, adds one hsas_coverdata object to coverDataList through
        // assembleCoverDataObjs. Persons missing from personSimpleDataMap are skipped entirely,
        // and values are stored as cached, in the column chosen by the item's data type.
        List<DynamicObject> saveData = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        Date belongPeriod = getTaskBelongPeriod(calTaskId);
        Set<Long> personIdSet = changeData.keySet().stream()
                .map(single -> Long.valueOf(single)).collect(Collectors.toSet());
        Map<Long, Long> personOrgMap = getPersonOrgMap(personIdSet);

        for (Map.Entry<String, Map<String, Object>> data : changeData.entrySet()) {
            Long personId = Long.valueOf(data.getKey());
            Map<String, String> dataMap = personSimpleDataMap.get(data.getKey());
            if (dataMap == null) {
                continue;
            }
            String salaryfile = dataMap.get("salaryfile");
            // An empty salaryfile is stored as 0 rather than left unset.
            Long salaryFileId = 0L;
            if (SWCStringUtils.isNotEmpty(salaryfile)) {
                salaryFileId = Long.valueOf(salaryfile);
            }
            if (!waitCleanPersonIdSet.contains(personId)) {
                assembleCoverDataObjs(coverDataHelper, coverDataList, calTaskId, personId,
                        salaryFileId, currUserId, now, "2");
            }
            for (Map.Entry<String, Object> itemData : data.getValue().entrySet()) {
                Object value = itemData.getValue();
                // An empty value marks a cleared item; clearPersonItemCoverData already removed
                // its row, so nothing new is written for it.
                if (SWCObjectUtils.isEmpty(value)) {
                    continue;
                }
                DynamicObject object = helper.generateEmptyDynamicObject();
                String itemKey = itemData.getKey();
                Long itemId = Long.valueOf(itemKey.substring(4));
                object.set("caltask", calTaskId);
                object.set("calperson", personId);
                object.set("salaryfile", salaryFileId);
                object.set("salaryitem", itemId);
                object.set("datasource", saveType);
                object.set("creator", currUserId);
                object.set("modifier", currUserId);
                object.set("createtime", now);
                object.set("modifytime", now);
                object.set("belongperiod", belongPeriod);
                object.set("org", personOrgMap.get(personId));
                // An item whose data type matches none of the branches still yields a row, with no
                // value column set.
                String dataType = itemTypeMap.get(itemId + "");
                if (SWCShowType.TEXT.getCode().equals(dataType)) {
                    object.set("textvalue", value);
                } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
                    object.set("numvalue", value);
                } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                    object.set("calamountvalue", value);
                } else if (SWCShowType.DATE.getCode().equals(dataType)) {
                    logger.info("dateValue:{}", value);
                    object.set("datevalue", value);
                }
                saveData.add(object);
            }
        }
        return saveData;
    }

    /**
     * 校验薪资项目是否可以进行结果覆盖：是否存在于规则中，是否允许覆盖，是否存在已有分段明细的覆盖数据，覆盖值及备注是否合规
     *
     * @param personId 人员id
     * @param existProrationItemSet 已存在的人员为哪些项目生成了分段明细
     * @param precision 核算币别精度
     * @param salaryItemMap 可覆盖的薪资项目信息
     * @param itemDataList 薪资项目的覆盖值信息
     * @param errMap 错误信息
     * @return boolean
     */
    private boolean checkItem(Long personId, Set<Long> existProrationItemSet, int precision,
            Map<Long, Map<String, String>> salaryItemMap, List<Map<String, String>> itemDataList,
            Map<Long, Object> errMap) {

        // <项目id,错误信息>
        Map<Long, String> itemErrMap = new HashMap<>(16);
        // Checks each item in order: known to the rule, allowed for override, free of
        // segment-detail cover data, valid value, remark of at most 255 characters. The first
        // failed check records one message for that item and moves on, so all items are checked
        // and errMap gets {itemId:message} for the person only when at least one failed.
        for (Map<String, String> itemData : itemDataList) {
            StringBuilder errSb = new StringBuilder();
            Long itemId = Long.valueOf(itemData.get("itemId"));
            String itemValue = itemData.get("itemValue");

            String memo = itemData.get("memo");
            Map<String, String> itemMap = salaryItemMap.get(itemId);
            if (itemMap == null) {
                itemErrMap.put(itemId,
                        ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。",
                                "ResultCoverSumService_9", systemType,
                                new Object[] { itemId + "" }));
                continue;
            }
            String allowResultCover = itemMap.get("allowresultcover");
            String itemName = itemMap.get("itemname");
            if (!SWCStringUtils.equals("1", allowResultCover)) {
                itemErrMap.put(itemId,
                        ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。",
                                "ResultCoverSumService_25", systemType,
                                new Object[] { itemName }));

                continue;
            }

            if (existProrationItemSet != null && existProrationItemSet.contains(itemId)) {
                itemErrMap.put(itemId,
                        ResManager.loadKDString(
                                "存在分段明细的覆盖数据，不允许再覆盖汇总值，请检查后重新填写。",
                                "ResultCoverSumService_10", systemType, new Object[0]));
                continue;
            }
            // 校验数值是否正确
            boolean valueCheck = checkItemValueForApi(errSb, itemMap, itemValue, precision);
            if (!valueCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17",
                        systemType, new Object[0]));
                itemErrMap.put(itemId, errSb.toString());
                continue;
            }
            // Remark length is checked only for items whose value already passed.
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                itemErrMap.put(itemId,
                        ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                                "ResultCoverSumService_19", systemType, new Object[0]));
            }
        }
        if (itemErrMap.size() > 0) {
            errMap.put(personId, itemErrMap);
            return false;
        }
        return true;
    }

    /**
     * 校验导入的数据是否正常并封装数据
     *
     * @param belongPeriod
     * @param personOrgMap
     * @param coverDataHelper
     * @param coverLogHelper
     * @param existPersonItemMap 已存在的按人及薪资项目生成的分段明细覆盖
     * @param needReCalList
     * @param dataIndex
     * @param precision
     * @param calDataMap
     * @param taskId
     * @param oldCoverDataMap
     * @param row
     * @param salaryItemMap
     * @param dataHead
     * @param validCoverDataList
     * @param errDataList
     * @param personMap
     * @param coverLogDataList
     * @param importData
     * @param declareStatusMap
     * @param remarkIndex
     * @return 是否存在错误
     */
    private boolean checkSalaryItemAndAssembleData(Date belongPeriod, Map<Long, Long> personOrgMap,
            SWCDataServiceHelper coverDataHelper, SWCDataServiceHelper coverLogHelper,
            Map<Long, Set<Long>> existPersonItemMap, List<Long> needReCalList, int dataIndex,
            int precision, Map<Long, Map<Long, Map<String, Object>>> calDataMap, long taskId,
            Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap, Map<Integer, String> row,
            Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
            List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList,
            Map<String, String> personMap, List<DynamicObject> coverLogDataList,
            Map<Long, List<Long>> importData, Map<Long, String> declareStatusMap,
            Integer remarkIndex) {
        // Two passes over the row: the first validates every item cell and gathers messages in
        // errSb, the second runs only when all passed and builds cover and log objects. Columns
        // below 3 and the remark column are skipped, so column 3 is treated as an item when the
        // remark sits elsewhere.
        boolean hasErr = false;
        StringBuilder errSb = new StringBuilder();
        String fileNumber = personMap.get("filenumber");

        // personMap id must be numeric; it keys existPersonItemMap, importData and the calculation
        // and old cover lookups.
        Long personId = Long.parseLong(personMap.get("id"));
        Set<Long> existProrationDataItems = existPersonItemMap.get(personId);
        for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
            if (rowEntry.getKey() < 3 || rowEntry.getKey().equals(remarkIndex)) {
                continue;
            }
            // 存在未知薪酬项目，执行模板校验
            String itemName = dataHead.get(rowEntry.getKey());
            // A value under a blank heading fails the whole row at once, with the item name left
            // blank in the message.
            if (SWCStringUtils.isEmpty(itemName)) {
                removeErrorPerson(personMap, needReCalList);
                String msg = ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。",
                        "ResultCoverSumService_9", systemType, new Object[0]);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                        MessageFormat.format(msg, "")));
                return true;
            }
            // Headings that match no entry in salaryItemMap are ignored, and their values are
            // dropped without an error.
            Map<String, String> itemMap = salaryItemMap.get(itemName);
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean checked = checkItemValue(needReCalList, declareStatusMap, personMap, errSb,
                    itemMap, precision, rowEntry.getValue());
            if (!checked) {
                hasErr = true;
            }
            Long itemId = Long.valueOf(itemMap.get("itemid"));
            // A segment-detail conflict ends the row immediately; messages already in errSb are
            // placed before this one.
            if (existProrationDataItems != null && existProrationDataItems.contains(itemId)) {
                String msg = ResManager.loadKDString(
                        "存在分段明细的覆盖数据，不允许再覆盖汇总值，请检查后重新填写。", "ResultCoverSumService_10",
                        systemType, new Object[0]);
                errSb.append(itemName).append(msg);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
                return true;
            }
        }

        if (!hasErr) {
            // One remark cell applies to every item log row built from this row.
            String memo = row.get(remarkIndex);
            for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
                if (rowEntry.getKey() < 3 || rowEntry.getKey().equals(remarkIndex)) {
                    continue;
                }
                Map<String, String> itemMap = salaryItemMap.get(dataHead.get(rowEntry.getKey()));
                if (itemMap == null || itemMap.size() == 0) {
                    continue;
                }
                String dataType = itemMap.get("datatype");
                Long itemId = Long.valueOf(itemMap.get("itemid"));
                // getOrDefault plus put registers the item under the person, so importData lists
                // every item imported for that person across all rows of the batch.
                List<Long> itemIdList = importData.getOrDefault(personId, new ArrayList<>(10));
                itemIdList.add(itemId);
                importData.put(personId, itemIdList);
                // 1.按人效的覆盖数据
                assembleSingleResultCoverData(belongPeriod, personOrgMap.get(personId), coverDataHelper, taskId, personMap,
                        itemId, dataType, rowEntry.getValue(), validCoverDataList);
                // 2.按人效的操作日志数据
                assembleItemCoverLogData(memo, coverLogHelper, itemMap, precision, calDataMap.get(personId), taskId,
                        oldCoverDataMap.get(personId), personMap, itemId, dataType, rowEntry.getValue(), coverLogDataList,
                        "2");
            }
        }
        // Value errors produce one combined message per row, ending with the check-and-refill
        // suffix.
        if (hasErr && errSb.length() > 0) {
            errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17",
                    systemType, new Object[0]));
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
        }
        return hasErr;
    }

    /**
     * 封装操作日志数据
     *
     * @param memo
     * @param coverLogHelper
     * @param itemMap
     * @param precision
     * @param calDataMap
     * @param taskId
     * @param oldCoverDataMap
     * @param personMap
     * @param itemId
     * @param dataType
     * @param value
     * @param coverLogDataList
     * @param opType
     */
    public void assembleItemCoverLogData(String memo, SWCDataServiceHelper coverLogHelper, Map<String, String> itemMap,
            int precision, Map<Long, Map<String, Object>> calDataMap, long taskId,
            Map<Long, Map<String, Object>> oldCoverDataMap, Map<String, String> personMap, Long itemId, String dataType,
            String value, List<DynamicObject> coverLogDataList, String opType) {
        // Builds one log object for a person/item: bisnull is false only when an old cover row
        // exists for the item; the before-value prefers that row and falls back to the calculation
        // result, and the after-value is the new value formatted by type.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        boolean bisnull = true;
        boolean hasCalData = false;
        // 原覆盖值
        Map<String, Object> oldDataMap = null;
        Map<String, Object> calData = null;
        if (oldCoverDataMap != null && oldCoverDataMap.get(itemId) != null) {
            bisnull = false;
            oldDataMap = oldCoverDataMap.get(itemId);
        }
        if (calDataMap != null && calDataMap.get(itemId) != null) {
            hasCalData = true;
            calData = calDataMap.get(itemId);
        }
        DynamicObject object = coverLogHelper.generateEmptyDynamicObject();
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        object.set("calperson", personMap.get("id"));
        object.set("salaryfile", personMap.get("salaryfileid"));
        object.set("salaryitem", itemId);
        // opType is written to resultcovertype; the import path passes "2" and the API path passes
        // "3".
        object.set("resultcovertype", opType);
        object.set("covertype", "2");
        object.set("bisnull", bisnull);
        // aisnull is true only for a null value; an empty string counts as a value.
        object.set("aisnull", value == null);
        // 原覆盖值
        object.set("btextvalue", getItemOldValue(itemMap, precision, bisnull, dataType, oldDataMap, hasCalData,
                calData));
        // 覆盖后值：订正值
        object.set("atextvalue", getNewItemCoverValue(precision, itemMap, value));

        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }
        coverLogDataList.add(object);
    }

    public Object getItemOldValue(Map<String, String> itemMap, int precision, boolean bisnull, String dataType,
            Map<String, Object> oldDataMap, boolean hasCalData, Map<String, Object> calData) {
        // Picks the existing cover row when bisnull is false, else the calculation result when
        // present, else null; numbers use the item scale, amounts the item's output scale when
        // positive and otherwise the precision argument, and dates become yyyy-MM-dd.
        Object oldValue =  null;
        // scale must be numeric text for every type, while dataround is parsed only inside the
        // numeric and amount branches.
        int scale = Integer.parseInt(itemMap.get("scale"));
        String dataround = itemMap.get("dataround");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = oldDataMap.get("textvalue");
            } else if (hasCalData) {
                oldValue = calData.get("textvalue");
            }
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("numvalue").toString())
                        .setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else if (hasCalData) {
                oldValue = new BigDecimal(calData.get("numvalue").toString())
                        .setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            }
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            int outScale = Integer.parseInt(itemMap.get("outscale"));
            int itemPrecision = outScale > 0 ? outScale : precision;
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("calamountvalue").toString()).setScale(itemPrecision,
                        CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else if (hasCalData) {
                oldValue = new BigDecimal(calData.get("calamountvalue").toString()).setScale(itemPrecision,
                        CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            }
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                if (!bisnull && oldDataMap != null) {
                    oldValue = SWCDateTimeUtils.format(
                            SWCDateTimeUtils.parseDate(oldDataMap.get("datevalue").toString()),
                            "yyyy-MM-dd");
                } else if (hasCalData) {
                    oldValue = SWCDateTimeUtils.format(
                            SWCDateTimeUtils.parseDate(calData.get("datevalue").toString()),
                            "yyyy-MM-dd");
                }
            } catch (ParseException exception) {
                logger.error("date parse error:{0}", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        return oldValue;
    }

    /**
     * 封装覆盖数据
     */
    public void assembleSingleResultCoverData(Date belongPeriod, Long orgId, SWCDataServiceHelper helper, long taskId,
            Map<String, String> personMap, Long itemId, String dataType, String value,
            List<DynamicObject> validCoverDataList) {
        // Builds one unsaved summary cover row with datasource literal "2", placing the value in
        // the column of the item's data type; an unparsable date aborts with a business exception.
        // personMap must hold numeric id and salaryfileid, since Long.valueOf parses both.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("calperson", Long.valueOf(personMap.get("id")));
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            object.set("textvalue", value);
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            object.set("numvalue", value);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            object.set("calamountvalue", value);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                object.set("datevalue", SWCDateTimeUtils.parseDate(value));
            } catch (ParseException exception) {
                logger.error("assembleSingleResultCoverData_parseData_error", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        object.set("belongperiod", belongPeriod);
        object.set("org", orgId);
        validCoverDataList.add(object);
    }

    /**
     * 校验接口传入的覆盖值是否符合薪资项目的数据类型要求
     *
     * @param errSb
     * @param itemMap
     * @param value
     * @param precision
     * @return
     */
    public boolean checkItemValueForApi(StringBuilder errSb, Map<String, String> itemMap, String value, int precision) {
        // Validates an API value against the item type; value must not be null. hasRadix is the
        // position of the last dot, -1 when there is none, and is handed to checkNum and
        // checkAmount. Types not listed below, INT included, pass without checks.
        String dataType = itemMap.get("datatype");
        // 精度
        int scale = Integer.parseInt(itemMap.get("scale"));
        int outScale = Integer.parseInt(itemMap.get("outscale"));
        // 长度
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        String itemName = itemMap.get("itemname");

        int hasRadix = value.lastIndexOf('.');
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            boolean numCheck = checkNum("2", errSb, value, itemName, scale, datalength,
                    hasRadix);
            return numCheck;
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // Output scale wins when positive, e.g. outscale 4 over task precision 2; otherwise
            // the task precision applies.
            int itemPresion = outScale > 0 ? outScale : precision;
            boolean amountCheck = checkAmount("2", errSb, itemPresion, value,
                    itemName, hasRadix);
            return amountCheck;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            return checkDateForApi(errSb, value, itemName);
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            // Text longer than datalength fails; e.g. datalength 10 rejects an 11-character value.
            if (value.length() > datalength) {
                errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目长度超出要求，超过了薪酬项目上设置的长度，",
                        "CalResultCoverImportTask_20", systemType, new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验导入数据中数据是否正常
     * 
     * @param needReCalList
     * @param declareStatusMap
     * @param personMap
     * @param errSb
     * @param itemMap
     * @param precision
     * @param value
     * @return
     */
    public boolean checkItemValue(List<Long> needReCalList, Map<Long, String> declareStatusMap,
            Map<String, String> personMap, StringBuilder errSb, Map<String, String> itemMap, int precision,
            String value) {
        // Import-side variant of checkItemValueForApi that also rejects persons in audit status or
        // with declare status "1", and calls removeErrorPerson on every failure.
        String dataType = itemMap.get("datatype");
        String itemName = itemMap.get("itemname");
        String calStatus = personMap.get("calstatus");
        // 是否已个税申报
        String personId = personMap.get("id");
        String declareStatus = declareStatusMap.get(Long.parseLong(personId));
        // 精度
        int scale = Integer.parseInt(itemMap.get("scale"));
        int outScale = Integer.parseInt(itemMap.get("outscale"));
        // 长度
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        int hasRadix = value.lastIndexOf('.');
        // 计算状态为已审核或已个税申报不执行覆盖操作
        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus)
                || SWCStringUtils.equals("1", declareStatus)) {
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目不允许覆盖结果。",
                    "CalResultCoverImportTask_19", systemType, new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            return false;
        }

        if (SWCShowType.NUM.getCode().equals(dataType)) {
            boolean numCheck = checkNum("2", errSb, value, itemName, scale, datalength,
                    hasRadix);
            if (!numCheck) {
                removeErrorPerson(personMap, needReCalList);
            }
            return numCheck;
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            int itemPresion = outScale > 0 ? outScale : precision;
            boolean amountCheck = checkAmount("2", errSb, itemPresion, value,
                    itemName, hasRadix);
            if (!amountCheck) {
                removeErrorPerson(personMap, needReCalList);
            }
            return amountCheck;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            return checkDate(errSb, value, itemName, personMap, needReCalList);
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            if (value.length() > datalength) {
                errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目长度超出要求，超过了薪酬项目上设置的长度，",
                        "CalResultCoverImportTask_20", systemType, new Object[0]));
                removeErrorPerson(personMap, needReCalList);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验接口传入的日期数据
     * 
     * @param errSb
     * @param value
     * @param itemName
     * @return
     */
    public boolean checkDateForApi(StringBuilder errSb, String value, String itemName) {
        // Empty values pass; only a non-empty string that SWCDateTimeUtils.parseDate rejects
        // fails, with a format message appended to errSb.
        boolean flag;
        try {
            if (SWCStringUtils.isNotEmpty(value)) {
                SWCDateTimeUtils.parseDate(value);
            }
            flag = true;
        } catch (ParseException exception) {
            logger.error("checkDateForApi_error", exception);
            errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。",
                    "CalResultCoverImportTask_4", systemType, new Object[0]));
            flag = false;
        }
        return flag;
    }

    /**
     * 日期校验，如果导入的日期字符串不是日期格式则认为该行数据不可导入，并在异常数据页签中记录，需要用户重新导入
     * 
     * @param errSb
     * @param value
     * @param itemName
     * @return
     */
    public boolean checkDate(StringBuilder errSb, String value, String itemName, Map<String, String> personMap,
            List<Long> needReCalList) {

        // Same rule as checkDateForApi, and additionally hands the person to removeErrorPerson
        // when parsing fails.
        boolean flag;
        try {
            if (SWCStringUtils.isNotEmpty(value)) {
                SWCDateTimeUtils.parseDate(value);
            }
            flag = true;
        } catch (ParseException exception) {
            logger.error("checkItemValue_error", exception);
            errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。",
                    "CalResultCoverImportTask_4", systemType, new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            flag = false;
        }
        return flag;
    }

    private Map<Long, String> getItemCalBlockMap(Map<String, Map<String, String>> cacheSalaryItemMap) {
        // Maps item id to its calblock from cached item metadata; an empty cache gives an empty
        // map, while a repeated itemid or a null calblock makes Collectors.toMap throw.
        if (cacheSalaryItemMap == null || cacheSalaryItemMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // <薪资项目ID, 核算块>
        Map<Long, String> itemCalblockMap = cacheSalaryItemMap.values().stream().collect(Collectors
                .toMap(key -> Long.valueOf(key.get("itemid")), value -> value.get("calblock")));
        return itemCalblockMap;
    }

    /**
     * 人员状态Map
     * 
     * @param personSimpleDataMap
     * @return
     */
    private Map<Long, String> getPersonStatusMap(Map<String, Map<String, String>> personSimpleDataMap) {
        // Maps calculation person id to calstatus using each cached map's own id field, not the
        // outer key; Collectors.toMap throws on a null status or a repeated id.
        if (personSimpleDataMap == null || personSimpleDataMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // <计算人员ID, 计算人员状态>
        Map<Long, String> personStatusMap = personSimpleDataMap.values().stream()
                .collect(Collectors.toMap(key -> Long.valueOf(key.get("id")),
                        value -> value.get("calstatus")));
        return personStatusMap;
    }

    /**
     * 人员包含的发生变化的薪资项目
     * 
     * @param sumChangeData
     * @return
     */
    private Map<Long, Set<Long>> getChangeItemMap(Map<String, Map<String, Object>> sumChangeData) {
        // Turns {personId:{key_<itemId>:value}} into {personId:{itemId}}, keeping every changed
        // key whatever its value, so cleared items count as changed. E.g. {7:{key_1001:null}}
        // becomes {7:[1001]}.
        if (sumChangeData == null || sumChangeData.isEmpty()) {
            return new HashMap<>(0);
        }
        // <计算人员ID, Set<涉及的薪资项目ID>>
        Map<Long, Set<Long>> changeItemMap = new HashMap<>(sumChangeData.size());
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            Long calPeronId = Long.valueOf(entry.getKey());
            // 发生变化的薪资项目Id
            Set<String> itemIdStrSet = entry.getValue().keySet();
            Set<Long> itemIdSet = itemIdStrSet.stream()
                    .map(itemIdStr -> Long.valueOf(itemIdStr.substring("key_".length())))
                    .collect(Collectors.toSet());
            changeItemMap.put(calPeronId, itemIdSet);
        }
        return changeItemMap;
    }
}
