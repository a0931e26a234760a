/*
 * Imports result-cover rows from a spreadsheet in batches, records which rows failed, and builds
 * the spreadsheets that go with this: a failure workbook that echoes bad input rows with their
 * messages, and an export workbook that shows the cover values already stored for a task. The
 * import path runs checkDataHead first, then doImport. doImport hands 500-row slices to
 * CalResultCoverImportTask and merges each task's errors and successes into the shared errDataList
 * and importData. genErrDataExcel then writes the failure file, the cache entry and the import
 * log. The export path gathers per-person summed values (cover type "2") or per-segment rows (any
 * other type), sorts them, and lays them out with the shared row and header writers. Row layout is
 * fixed throughout: task info, an optional instruction row, the header, then data, with failure
 * sheets shifted one column right to make room for the message column.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverImportTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class CalResultCoverImportService {
    private static final Log logger = LogFactory.getLog(CalResultCoverImportService.class);
    /**
     * Rows per import batch. doImport also advances each batch's starting row number by this
     * amount, so batch k starts at spreadsheet row 4 + 500k.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * Resource project passed to every ResManager.loadKDString call here when localized texts are
     * loaded.
     */
    private static final String SYSTEM_TYPE = "swc-hsas-business";
    /**
     * Pool with a single worker thread, so submitted batches run one after another while doImport
     * waits on the latch.
     */
    private static final ExecutorService importExecutorService =
            ThreadPools.newExecutorService("resultCoverImport", 1);
    /**
     * Rows an SXSSFWorkbook keeps in memory before flushing older ones. The sheets created here
     * override this with setRandomAccessWindowSize(-1).
     */
    private static final int DEFAULT_COUNT = 500;
    private static final int FIX_ROWS = 2;
    /**
     * Data rows of the input file, keyed by zero-based column index. doImport slices this list
     * into batches.
     */
    private List<Map<Integer, String>> dataRow;
    /**
     * Header rows of the input file, passed whole to every import task.
     */
    private List<Map<Integer, String>> dataHead;
    // 导入错误数据
    private List<Map<String, String>> errDataList;
    // key:人员ID，value:成功的薪酬项目ID
    private Map<Long, List<Long>> importData;
    /**
     * Calculation task whose rule items, cache namespace and description sheet this service works
     * with.
     */
    private Long taskId;
    /**
     * Salary item attributes handed unchanged to every import task.
     */
    private Map<String, Map<String, String>> salaryItemMap;
    /**
     * Amount precision handed to each import task.
     */
    private int precision;
    private Boolean taxCalEnable;
    /**
     * Cover type code. "2" selects the summed per-person layout and cache keys, and any other
     * value selects the segment layout. The failure-sheet header, the date handling and the file
     * names read this field.
     */
    private String coverType;
    /**
     * Identifier that namespaces the progress and error-file cache keys for one import run.
     */
    private String traceId;

    /**
     * Keeps references to the caller's collections instead of copying them, so whatever doImport
     * adds to errDataList and importData is visible to the caller afterwards.
     */
    public CalResultCoverImportService(String traceId, String coverType, List<Map<Integer, String>> dataRow,
                                       List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList,
                                       Map<Long, List<Long>> importData, Long taskId,
                                       Map<String, Map<String, String>> salaryItemMap, int precision, Boolean taxCalEnable) {
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.errDataList = errDataList;
        this.importData = importData;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.precision = precision;
        this.taxCalEnable = taxCalEnable;
        this.coverType = coverType;
        this.traceId = traceId;
    }

    /**
     * Leaves every field null. Methods that read coverType, taskId or traceId from fields need the
     * full constructor: the failure sheets, the cache keys and the header checks. The export
     * methods receive their inputs as parameters.
     */
    public CalResultCoverImportService() {

    }

    /**
     * Lists.partition splits dataRow into consecutive 500-row views. One CalResultCoverImportTask
     * per view is submitted to the single-thread pool, then doImport waits up to 60 minutes before
     * merging results. Each task is told the spreadsheet row number of its first row, so its error
     * entries carry absolute row numbers. With 1200 rows the batches start at 4, 504 and 1004 and
     * hold 500, 500 and 200 rows. An empty dataRow gives no batches and a zero latch, so await
     * returns at once and nothing is merged.
     */
    public void doImport() {
        // 对导入的数据进行分批,500条为一个批次
        List<List<Map<Integer, String>>> partitions = Lists.partition(dataRow, PAGE_SIZE);
        logger.info("ResultCoverImportService.partitions.size:{}", partitions.size());
        List<Future<Map<String, Object>>> futureList = new ArrayList<>(partitions.size());
        // Shared with every task. The count equals the number of batches, so await only succeeds
        // once the count has been brought down to zero.
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        // 因前4行不是数据行，所以初始值为4
        int dataIndex = 4;
        for (List<Map<Integer, String>> partition : partitions) {

            // The caller's RequestContext is captured here and passed in, because the task body
            // runs on a pool thread rather than the calling one.
            CalResultCoverImportTask task = new CalResultCoverImportTask(this.traceId,this.coverType,dataIndex, countDownLatch, precision,
                    taskId, this.salaryItemMap, partition, this.dataHead, this.taxCalEnable, RequestContext.get());

            futureList.add( importExecutorService.submit(task));

            // The next batch starts exactly PAGE_SIZE rows later, which keeps row numbers
            // continuous across batches.
            dataIndex = dataIndex + PAGE_SIZE;
        }

        try {
            // Returns false if 60 minutes pass first. In that case no results are merged and
            // doImport ends with an exception instead of returning normally.
            boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
            if (await) {
                dealErrDataList(futureList);
            } else {
                throw new KDBizException("countDownLatch.await timeout");
            }
        } catch (Exception exception) {
            // Covers both an interrupted wait and a KDException thrown while merging. Both are
            // logged and rethrown as a KDException that carries the message, so a merge failure
            // ends up wrapped twice.
            logger.error("导入计算结果覆盖数据异常", exception);
            throw new KDException(exception, new ErrorCode("countDownLatch.await", exception.getMessage()));
        }
    }

    /**
     * 处理错误数据和成功导入数据集合
     *
     * @param futureList future集合
     */
    private void dealErrDataList(List<Future<Map<String, Object>>> futureList) {
        // Futures are read in submission order, and get() blocks until that task's call has
        // returned. Each result map is expected to carry an errDataList list and an importData
        // map, which are appended to the shared collections.
        futureList.forEach(future -> {
            try {
                Map<String, Object> result = future.get();
                // Unchecked casts. A missing key yields null, and addAll or putAll then throws,
                // which the catch below turns into a KDException.
                errDataList.addAll((List<Map<String, String>>)result.get("errDataList"));
                importData.putAll((Map<Long, List<Long>>)result.get("importData"));
            } catch (Exception exception) {
                logger.info("import resultcover Error:", exception);
                // The first failing future aborts the forEach, so results of later batches are not
                // merged.
                throw new KDException(exception, new ErrorCode("future.get", exception.getMessage()));
            }
        });
    }

    /**
     * 生成错误数据的EXCEL,并存到缓存
     *
     * @param exportDescInfo 计算任务信息
     * @param salaryItemMap  薪酬项目信息
     * @param dataHead       Excel头部
     * @param dataRow        Excel行数据
     * @param errDataList    错误数据集合
     * @param fullPath       导入源文件地址
     * @param logId          导入日志Id
     */
    public void genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo,
                                Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
                                List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList, String fullPath, Object logId) {
        // Finishes an import run. It writes the failure workbook only when there are errors and
        // stores that path, or an empty string, in the task's cache. It then reads the run's
        // totals from the progress cache and records a completion entry in the import log.
        String errPath = "";
        if (errDataList.size() > 0) {
            errPath = genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead, dataRow, errDataList);
        }

        // The cache namespace is per task and the keys inside it are per trace id, so separate
        // runs on the same task keep separate error paths.
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        String errCacheKey;
        // Summed cover ("2") and every other type use different key prefixes, and the progress key
        // chosen below follows the same split.
        if (SWCStringUtils.equals("2", coverType)) {
            errCacheKey =
                    String.format(Locale.ROOT, "importErrorFilePath_sum_%s", traceId);
        } else {
            errCacheKey =
                    String.format(Locale.ROOT, "importErrorFilePath_proration_%s", traceId);
        }
        appCache.put(errCacheKey, errPath);

        String cacheKey;
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = "resultcoverimport_%s";
        } else {
            cacheKey = "prorationcoverimport_%s";
        }

        // Failures are derived from the progress counters rather than from errDataList. For
        // example, totalcount 120 and successcount 117 give failCnt 3.
        Map<String, Integer> progressMap = CalResultCoverHelper.getImportProgressMap(this.traceId, cacheKey);
        Integer totalCnt = progressMap.get("totalcount");
        Integer successCnt = progressMap.get("successcount");
        Integer failCnt = totalCnt - successCnt;

        Map<String, Object> dataMap = new HashMap<>(16);
        Map<String, Object> infoMap = new HashMap<>(16);
        // failCnt only matters for a single whole-file error, where assembleErrMsg repeats that
        // message once per failed row.
        String errMsg = assembleErrMsg(errDataList, failCnt);
        infoMap.put("errFile", errPath);
        // SWCURLHelper builds the download link for the source file under the hsas app and the
        // hsas_coverdata form.
        infoMap.put("srcFile", SWCURLHelper.getSafeUrl("hsas", "hsas_coverdata", fullPath));
        // Keeps the text after the last '/', so "a/b/data.xlsx" gives "data.xlsx". A path with no
        // slash is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
        infoMap.put("fileName", fullPath.substring(fullPath.lastIndexOf('/') + 1));
        infoMap.put("failed", failCnt);
        infoMap.put("total", totalCnt);
        infoMap.put("errMsg", errMsg);
        // The log entry is the JSON of {complete: true, info: {...}}, stored together with the
        // total row count and the failed count.
        dataMap.put("complete", Boolean.TRUE);
        dataMap.put("info", infoMap);
        HSASCalTableImportLogHelper.logAll(logId, JSON.toJSONString(dataMap), dataRow.size(), failCnt);

    }

    /**
     * 判断模板的表头是否符合系统要求
     *
     * @param taxCalEnable  是否启用个税计算
     * @param dataHead      Excel头部
     * @param dataRow       Excel行数据
     * @param logId         导入日志Id
     * @param exportDescInfo 任务信息
     * @param fullPath      导入源文件地址
     * @param errDataList   错误数据集合
     * @param salaryItemMap 薪酬项目
     * @return true、false
     */
    public boolean checkDataHead(Boolean taxCalEnable, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
                                 Object logId, Map<String, String> exportDescInfo, String fullPath, List<Map<String, String>> errDataList,
                                 Map<String, Map<String, String>> salaryItemMap) {
        // Only summed cover ("2") is checked; other types return true straight away. When the rule
        // has no items, only the error is recorded before returning false. When there are no data
        // rows or the header is bad, every row is also logged as failed and the failure file is
        // written first.
        if (SWCStringUtils.equals("2", coverType)) {
            CalResultCoverService service = new CalResultCoverService();
            // Salary items allowed by the task's calculation rule. Their info is merged into the
            // caller's salaryItemMap, so later steps see the same items.
            Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
            // Having no rule items at all is a whole-file error: dataIndex 0 with isAll set, so
            // the summary repeats the message for every failed row.
            if (salaryItemMapTemp.size() == 0) {
                errDataList.add(assembleErrMap(0, true, "", ResManager.loadKDString(
                        "请至少为一个薪酬项目填写结果覆盖值。", "CalResultCoverImportService_70", SYSTEM_TYPE,
                        new Object[0])));
                return false;
            }
            salaryItemMap.putAll(salaryItemMapTemp);
            boolean headSalaryitemCheck = checkHeadSalaryitem(dataHead, errDataList, salaryItemMap);
            // Zero data rows fails even when the header is valid, and the log then marks all rows,
            // possibly none, as failed.
            if (dataRow.size() == 0 || !headSalaryitemCheck) {
                HSASCalTableImportLogHelper.logAll(logId, "", dataRow.size(), dataRow.size());
                // dataHead.get(2) is the third header row, the one that carries the column titles.
                genErrDataExcel(taxCalEnable, exportDescInfo, salaryItemMap, dataHead.get(2), dataRow, errDataList,
                        fullPath, logId);
                return false;
            }

        }
        return true;
    }

    /**
     * Checks each column title in the third header row. Columns 0-2 are person columns and the
     * localized remark title is skipped. Every other title must name a rule salary item whose
     * allowresultcover is "1". It stops at the first bad column and adds one whole-file error for
     * it, so at most one header error is reported per import.
     */
    private boolean checkHeadSalaryitem(List<Map<Integer, String>> dataHead,
                                        List<Map<String, String>> errDataList,
                                        Map<String, Map<String, String>> salaryItemMap) {
        Map<Integer, String> headItemMap = dataHead.get(2);
        String remark = ResManager.loadKDString("备注", "ResultCoverService_34", SYSTEM_TYPE,
                new Object[0]);
        for (Map.Entry<Integer, String> entry : headItemMap.entrySet()) {
            String column = entry.getValue();
            Integer columnIndex = entry.getKey();
            // Titles are matched exactly against the map keys, and the comparison with the
            // localized remark text is exact as well.
            if (columnIndex >= 3 && !remark.equals(column) && SWCStringUtils.equals("2", coverType)) {
                if (!salaryItemMap.containsKey(column)) {
                    String msg = ResManager.loadKDString(
                            "该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。",
                            "CalResultCoverImportService_75", SYSTEM_TYPE, new Object[0]);
                    errDataList.add(assembleErrMap(0, true, "",
                            MessageFormat.format(msg,
                                    column)));
                    return false;
                }

                Map<String, String> itemMap = salaryItemMap.get(column);
                // Any value other than "1", including a missing attribute, rejects the column.
                if (!SWCStringUtils.equals("1", itemMap.get("allowresultcover"))) {
                    String msg = ResManager.loadKDString(
                            "薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。", "CalResultCoverImportService_76",
                            SYSTEM_TYPE, new Object[0]);
                    errDataList.add(assembleErrMap(0, true, "",
                            MessageFormat.format(
                                    msg,
                                    column)));
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * 组装错误信息Map
     *
     * @param dataIndex  错误数据所在的Excel行数
     * @param isAll      是否全部行号
     * @param fileNumber 工号
     * @param msg        错误信息
     * @return Map
     */
    public Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String fileNumber,
                                              String msg) {
        // All values are stored as strings: isAll as "1" or "0" and dataIndex as decimal text,
        // e.g. row 57 gives "57". writeErrImportData and assembleErrMsg compare or parse them
        // back.
        Map<String, String> errMap = new HashMap<>(16);
        errMap.put("fileNumber", fileNumber);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * 组装错误消息
     *
     * @param errDataList 错误数据集合
     * @return 错误消息
     */
    private String assembleErrMsg(List<Map<String, String>> errDataList, int errSize) {
        // Builds one line per failed row, joined with CRLF. A single isAll entry expands to
        // errSize lines numbered from row 4, so errSize 3 gives rows 4, 5 and 6 with the same
        // text. Otherwise each entry contributes one line using its own dataIndex, in list order.
        // An empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        // Localized prefix pattern in which {0} is the row number. MessageFormat fills it for each
        // line.
        String indexMsg = ResManager.loadKDString("第{0}行 ", "CalResultCoverImportService_77",
                SYSTEM_TYPE, new Object[0]);
        if (SWCListUtils.isEmpty(errDataList)) {
            return sb.toString();
        }
        // 全部错误
        if (errDataList.size() == 1 && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
            String errMsg = errDataList.get(0).get("errMsg");
            // 起始行号为4
            int index = 4;
            // errSize is the derived failure count, so a count of zero or less gives an empty
            // message even when a whole-file error exists.
            for (int i = 0; i < errSize; i++) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(MessageFormat.format(indexMsg, String.valueOf(index))).append(errMsg);
                index++;
            }
        } else {
            // 部分数据错误
            for (Map<String, String> map : errDataList) {
                // Later lines are separated by CRLF, so the first line has no leading break.
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }

                // dataIndex is passed in its stored string form.
                sb.append(MessageFormat.format(indexMsg, map.get("dataIndex")))
                        .append(map.get("errMsg"));
            }
        }
        return sb.toString();
    }

    /**
     * Convenience overload that passes a null pageType, so the person list cached for the
     * calculation report page is never read.
     */
    public void exportResultCoverData(Long taskId, String pageId, IFormView view,
                                      List<String> idStrList, String coverType, boolean exportAll, String appId) {
        exportResultCoverData(taskId, pageId, view,
                idStrList, coverType, exportAll, null, appId);
    }
    /**
     * 导出所选任务的结果覆盖数据
     *
     * @param taskId 核算任务ID
     * @param pageId 缓存页面id
     * @param view   页面view
     * @param idStrList 需要导出的数据idstr
     * @param coverType 结果覆盖类型
     * @param exportAll 导出全部
     * @param pageType 可区分是否来自计算报表页面
     */
    public void exportResultCoverData(Long taskId, String pageId, IFormView view,
                                      List<String> idStrList, String coverType, boolean exportAll, String pageType, String appId) {
        // Builds a single-sheet workbook of stored cover values and sends it for download. Summed
        // cover collects per-person item values and basic info, then reorders persons by the
        // task's sort columns. Segment cover loads segment rows, narrows them to search matches or
        // to the selected idstr values, and sorts them. Any failure is logged and shown on the
        // view as an error notification instead of being thrown, and try-with-resources closes the
        // workbook either way.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(DEFAULT_COUNT)) {
            String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, "/UHMBBGZQ65X");
            Map<String, String> taskInfoMap = assembleExportDescInfo(taskId);
            // Precision is read from this map and parsed through its string form. A missing value
            // leads to a NumberFormatException, which the catch below reports.
            Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
            String searchText = CalResultCoverHelper.getCacheSearchText(taskId, pageId);
            // 金额精度
            int precision = Integer.parseInt(taskMap.get("precision") + "");


            Map<Long, Map<Long, Object>> personCoverDataMap = new LinkedHashMap<>(16);
            // 排序后的map
            Map<Long, Map<Long, Object>> sortedPersonCoverDataMap = new LinkedHashMap<>(16);
            Map<Long, Map<String, String>> personCommonInfoMap = new LinkedHashMap<>(16);

            // 薪酬项目
            Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);

            // 分段覆盖数据，人员ID 薪酬项目
            List<Map<String, String>> prorationDataList = new ArrayList<>(10);

            // 是否升序，fieldId
            Map<String, String> sortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);

            // "2" is summed cover; any other value, including null, takes the segment path.
            if (SWCStringUtils.equals("2", coverType)) {
                assembleSumCoverDataMap(searchText, taskId, pageId, precision, idStrList, personCoverDataMap,
                        personCommonInfoMap, exportAll, checkRightAppId);
                // 排序
                Map<String, Map<String, String>> tempPersonMap = new HashMap<>(16);
                // Person ids become string keys because sortSumPersonData works on string-keyed
                // maps. The sorted keys are parsed back to fill the ordered map.
                personCoverDataMap.keySet().stream().forEach(single -> {
                    Map<String, String> map = personCommonInfoMap.get(single);
                    tempPersonMap.put(single + "", map);
                });
                Map<String, Map<String, String>> sortedSumMap =
                        CalResultCoverHelper.sortSumPersonData(sortColumnMap, tempPersonMap);
                // The iteration order of sortedSumMap decides the insertion order of the
                // LinkedHashMap.
                sortedSumMap.forEach((key, value) -> {
                    long personId = Long.parseLong(key);
                    sortedPersonCoverDataMap.put(personId, personCoverDataMap.get(personId));
                });

            } else {
                List<Long> calPersonIdList = null;
                // From the calculation report page, the person ids shown there are read from the
                // task cache under a key built from the task and page ids. On any other page null
                // is passed.
                if ("calReportPage".equals(pageType)) {
                    ISWCAppCache appCache =
                            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
                    String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, pageId);
                    calPersonIdList = (List<Long>)appCache.get(personIdCacheKey, List.class);
                }
                List<Long> taskPersonIdList = CalResultCoverHelper.getCoverDataPersonIdList(taskId,
                        "4730fc9f000004ae", calPersonIdList, searchText, "1",appId);
                List<Map<String, String>> prorationCoverDataList = CalResultCoverHelper.assembleProrationDataList(taskPersonIdList,
                        taskId, searchText, pageId, checkRightAppId);
                // Keys "6" and "7" add item name and start date, both ascending, as further sort
                // columns for segment rows, in the field|direction format.
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");

                if (exportAll) {
                    // 如果有搜索文本，则需要过滤出搜索匹配的数据
                    if (SWCStringUtils.isNotEmpty(searchText)) {
                        Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
                        while (iterator.hasNext()) {
                            Map<String, String> map = iterator.next();
                            String fileNumber = map.get("filenumber");
                            String name = map.get("name");
                            String empNumber = map.get("empnumber");
                            String itemName = map.get("itemname");
                            // Case-sensitive substring match on file number, name, employee number
                            // or item name. A row that matches none of them is removed.
                            if (!fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText) && !itemName.contains(searchText)) {
                                iterator.remove();
                            }
                        }
                    }
                    prorationDataList.addAll(prorationCoverDataList);
                } else {
                    // 当导出所选数据时，需要按照idstr进行过滤
                    Map<String, Map<String, String>> dataMap = prorationCoverDataList.stream().collect(Collectors.toMap(key -> key.get("idstr"),Function.identity(),(v1,v2) -> v1));
                    for (String idStr : idStrList) {
                        Map<String, String> map = dataMap.get(idStr);
                        if (map == null){
                            continue;
                        }
                        prorationDataList.add(map);
                    }
                }

                CalResultCoverHelper.sortProrationPersonData(sortColumnMap, prorationDataList);
            }

            String dd = new Date().getTime() + "";
            String exportFileName;
            // Only type "1" gets the segment file name. Any other value, including "2", gets the
            // calculation-result name, with the current epoch milliseconds as suffix.
            if (SWCStringUtils.equals("1", coverType)) {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("分段结果覆盖数据_{0}", "CalResultCoverImportService_79",
                                SYSTEM_TYPE, new Object[0]),
                        dd);
            } else {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("计算结果覆盖数据_{0}", "CalResultCoverImportService_50",
                                SYSTEM_TYPE, new Object[0]),
                        dd);
            }

            // For summed cover the sorted map carries the data. For segment cover that map stays
            // empty and prorationDataList carries the rows.
            createResultCoverDataSheet(precision, wb, sortedPersonCoverDataMap, personCommonInfoMap, coverType, taskInfoMap,
                    salaryItemMap, prorationDataList);
            // An IOException from storing the file is also caught below and reported on the view.
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            logger.error("CalResultCoverImportService " + " error ", exception);
            String str = ResManager.loadKDString("导出失败", "CalResultCoverImportService_12", "swc-hsas-business", new Object[0]);
            // Shows the localized failure text followed directly by the exception message.
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * 导出计算报表中筛选后全部人员的分段结果覆盖数据
     */
    public void exportItemProrationDataForCalReport(Long taskId, String pageId, IFormView view,
                                      List<Long> calPersonIdList, String appId) {
        // Segment-only variant for the calculation report. The given person ids are first reduced
        // by getValidDataAuthPersonIdList. Every segment row for them is exported with no idstr
        // selection and no extra search filtering here, then sorted the same way as in the main
        // export. The person maps stay empty because only the segment layout is written.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(DEFAULT_COUNT)) {
            Map<String, String> taskInfoMap = assembleExportDescInfo(taskId);
            Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
            String searchText = CalResultCoverHelper.getCacheSearchText(taskId, pageId);
            // 金额精度
            int precision = Integer.parseInt(taskMap.get("precision") + "");

            Map<Long, Map<Long, Object>> sortedPersonCoverDataMap = new LinkedHashMap<>(16);
            Map<Long, Map<String, String>> personCommonInfoMap = new LinkedHashMap<>(16);

            // 薪酬项目
            Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);

            // 分段覆盖数据，人员ID 薪酬项目
            List<Map<String, String>> prorationDataList = new ArrayList<>(10);

            // 是否升序，fieldId
            Map<String, String> sortColumnMap = CalResultCoverHelper.assemblePersonSortColumnMap(taskId);

            // The parameter is reassigned to the filtered list. appId serves both here and as the
            // permission app id passed below.
            calPersonIdList = CalResultCoverHelper.getValidDataAuthPersonIdList(taskId,
                    "4730fc9f000004ae", calPersonIdList, appId);
            List<Map<String, String>> prorationCoverDataList =
                    CalResultCoverHelper.assembleProrationDataList(calPersonIdList, taskId, searchText, pageId, appId);
            sortColumnMap.put("6", "itemname|asc");
            sortColumnMap.put("7", "startdate|asc");
            prorationDataList.addAll(prorationCoverDataList);
            CalResultCoverHelper.sortProrationPersonData(sortColumnMap, prorationDataList);

            String dd = new Date().getTime() + "";
            String exportFileName;
            exportFileName = MessageFormat.format(
                    ResManager.loadKDString("分段结果覆盖数据_{0}", "CalResultCoverImportService_79",
                            SYSTEM_TYPE, new Object[0]),
                    dd);

            // Cover type is fixed to "1", so the segment writer is used.
            createResultCoverDataSheet(precision, wb, sortedPersonCoverDataMap, personCommonInfoMap, "1", taskInfoMap,
                    salaryItemMap, prorationDataList);
            flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            logger.error("CalResultCoverImportService " + " error ", exception);
            String str = ResManager.loadKDString("导出失败", "CalResultCoverImportService_12", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * 组装计算结果覆盖数据右侧信息
     *
     * @param calTaskId 任务ID
     * @return Map
     */
    public Map<String, String> assembleExportDescInfo(Long calTaskId) {
        // Reads the task through HSASCalListHelper and copies display fields into a string map.
        // The payroll date is formatted with pattern yyyyMM. Within this class only taskName is
        // read, by writeTaskInfoRow.
        Map<String, String> exportDescInfo = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        exportDescInfo.put("payrollDate",
                SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"),
                        "yyyyMM"));
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));

        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.number"));

        return exportDescInfo;
    }

    /**
     * 合并计算 导出方法
     *
     * @param searchText    过滤条件 -- 搜索内容
     * @param taskId        计算任务ID
     * @param pageId        缓存页面id
     * @param precision     精度
     * @param calPersonIdList 人员id
     * @param personCoverDataMap 封装的结果覆盖数据
     * @param personCommonInfoMap 人员基础信息
     * @param exportAll 导出全部
     * @param appId app应用id
     */
    public void assembleSumCoverDataMap(String searchText, Long taskId, String pageId, int precision,
                                  List<String> calPersonIdList,
                                  Map<Long, Map<Long, Object>> personCoverDataMap,
                                  Map<Long, Map<String, String>> personCommonInfoMap,
                                  boolean exportAll,
                                  String appId) {

        // Loads stored cover values for summed cover into two caller-owned maps.
        // personCoverDataMap maps person id to item id to display value. personCommonInfoMap maps
        // person id to filenumber, name, empnumber and id. Rows are limited to the persons
        // getCoverDataPersonIdList returns for the search text and app, combined with either the
        // whole task or the selected person ids.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        String fields =
                "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
        QFilter filter;
        if (exportAll) {
            filter = new QFilter("caltask", "=", taskId);
        } else {
            // Selected ids arrive as strings, and a non-numeric id throws NumberFormatException.
            List<Long> personIdList = calPersonIdList.stream().map(single -> {
                return Long.parseLong(single);
            }).collect(Collectors.toList());
            filter = new QFilter("calperson", "in", personIdList);
        }
        List<Long> personIds = CalResultCoverHelper.getCoverDataPersonIdList(taskId,
                "4730fc9f000004ae", null, searchText, "2",appId);
        filter.and(new QFilter("calperson", "in", personIds));
        DynamicObjectCollection coverDataCollection =
                helper.queryOriginalCollection(fields, new QFilter[]{filter});

        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
        for (DynamicObject obj : coverDataCollection) {
            long personId = obj.getLong("calperson");
            // The person entry is created before the item check, so a person whose items are all
            // unknown still appears with an empty value map.
            Map<Long, Object> coverDataMap =
                    personCoverDataMap.computeIfAbsent(personId, single -> new HashMap<>(16));
            long itemId = obj.getLong("salaryitem.id");
            Map<String, String> itemMap = salaryItemMap.get(itemId + "");
            // Items missing from the page's cached salary item map are left out of the export.
            if (itemMap == null){
                continue;
            }
            Object value = getItemCoverValue(itemMap, precision, obj);
            coverDataMap.put(itemId, value);
        }

        List<Long> personIdList;
        // Export-all uses every person that has cover rows. Otherwise the selected ids receive
        // basic info, even ones without cover rows.
        if (exportAll) {
            personIdList = personCoverDataMap.keySet().stream().collect(Collectors.toList());
        } else {
            personIdList = calPersonIdList.stream().map(singleId -> {
                return Long.parseLong(singleId);
            }).collect(Collectors.toList());
        }
        Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.assembleSumPersonDataMapForView(personIdList, taskId, searchText, pageId,appId);
        for(Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()){
            Long personId = Long.valueOf(entry.getKey());
            Map<String, String> personMap = entry.getValue();
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            // 只有导出全部人员的情况，需要根据搜索框来进行过滤
            if (exportAll && SWCStringUtils.isNotEmpty(searchText)){
                // Search filtering applies only to export-all, and selected persons are always
                // kept.
                if (!fileNumber.contains(searchText) && !name.contains(searchText) && !empNumber.contains(searchText)) {
                    continue;
                }
            }
            // Only persons that pass the filter get basic info. writeSumCoverData writes one row
            // per entry of this map, so it decides which persons appear.
            Map<String, String> infoMap =
                    personCommonInfoMap.computeIfAbsent(personId, map -> new HashMap<>(16));
            infoMap.put("filenumber", fileNumber);
            infoMap.put("name", name);
            infoMap.put("empnumber", empNumber);
            infoMap.put("id", entry.getKey());
        }
    }

    /**
     * 获取数据库中取出的本条数据对应的薪酬项目覆盖值
     *
     * @param itemMap     薪酬项目信息
     * @param precision   任务币别精度
     * @param dynamicObject  本条数据
     * @return 薪酬项目覆盖值
     */
    private Object getItemCoverValue(Map<String, String> itemMap, int precision,
                                     DynamicObject dynamicObject) {
        // Picks the stored column by the item's data type id. 1010 reads numvalue rounded to the
        // item scale with the rounding mode mapped from dataround. 1020 reads calamountvalue
        // rounded half-up to outscale when positive, else the task precision. 1030 returns
        // textvalue. 1050 returns the date with its time dropped by formatting to yyyy-MM-dd and
        // parsing back. Other ids return null. For example, calamountvalue 12.345 with outscale 0
        // and precision 2 becomes "12.35".
        long dataType = dynamicObject.getLong("salaryitem.datatype.id");
        int scale = Integer.parseInt(itemMap.get("scale"));
        int outScale = Integer.parseInt(itemMap.get("outscale"));
        int itemPrecision = outScale > 0 ? outScale : precision;
        String dataround = itemMap.get("dataround");
        Object value = null;
        if (1010L == dataType) {
            value = dynamicObject.getBigDecimal("numvalue")
                    .setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (1020L == dataType) {
            value = dynamicObject.getBigDecimal("calamountvalue")
                    .setScale(itemPrecision, BigDecimal.ROUND_HALF_UP).toPlainString();
        } else if (1030L == dataType) {
            value = dynamicObject.getString("textvalue");
        } else if (1050L == dataType) {
            try {
                value = SWCDateTimeUtils.parseDate(SWCDateTimeUtils
                        .format(dynamicObject.getDate("datevalue"), "yyyy-MM-dd"));
            } catch (ParseException exception) {
                // A parse failure is logged and rethrown with its full stack trace as the message.
                logger.error(exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }

        return value;
    }

    /**
     * 输出到临时文件中，并下载该文件
     *
     * @param wb       excel文件
     * @param fileName 下载的文件名称
     * @param view     界面view
     * @throws IOException 异常
     */
    private void flushAllAndDownload(SXSSFWorkbook wb, String fileName, IFormView view) throws IOException {
        // storeFile writes the workbook to the hsas_coverdata file store and returns its url. The
        // browser download is only triggered when a non-empty url came back.
        String url = SWCExportDataHelper.storeFile(wb,fileName,"hsas", "hsas_coverdata");
        // Saves the view's page cache before the download starts.
        updateUrl(view, url);
        if (SWCStringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * 将wb写入filename中
     *
     * @param wb 对应excel
     * @param fileName 文件名
     * @return url 临时文件地址
     * @throws IOException IOException
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // Serializes the whole workbook into memory, then hands a stream over those bytes to the
        // temp file cache, which returns a url. The third argument, 10000, is passed as given. Any
        // failure becomes a KDBizException whose message is the full stack trace, and both streams
        // are closed in finally.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } catch (Exception exception) {
            logger.info(exception.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * 更新缓存
     *
     * @param view 导出操作时的view
     * @param url  文件标识url
     */
    private void updateUrl(IFormView view, String url) {
        // Creates a page cache for the view and saves its pending changes.
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.saveChanges();
    }


    /**
     * 写“导出查看覆盖数据”sheet
     *
     * @param precision           精度
     * @param wb                  excel
     * @param personCoverDataMap  人员覆盖数据
     * @param personCommonInfoMap 人员基础数据
     * @param coverType           覆盖类型
     * @param taskInfoMap         核算任务相关数据
     * @param salaryItemMap       薪酬项目相关数据
     * @param prorationDataList   分段覆盖数据
     */
    public void createResultCoverDataSheet(int precision, SXSSFWorkbook wb,
                                           Map<Long, Map<Long, Object>> personCoverDataMap, Map<Long, Map<String, String>> personCommonInfoMap,
                                           String coverType, Map<String, String> taskInfoMap,
                                           Map<String, Map<String, String>> salaryItemMap,
                                           List<Map<String, String>> prorationDataList) {

        // Writes the view sheet. The width is set for the three person columns plus one column per
        // salary item. Row 0 holds the task name, row 1 the headers, and data starts at row 2
        // according to cover type. When there is nothing to write, the sheet keeps only its
        // headers.
        String sheetName = ResManager.loadKDString("导出查看覆盖数据", "CalResultCoverImportService_51",
                SYSTEM_TYPE,
                new Object[0]);

        SXSSFSheet sheet = wb.createSheet(sheetName);
        // -1 removes the SXSSF flush window, so every row of this sheet stays in memory and can
        // still be reached after later rows are created.
        sheet.setRandomAccessWindowSize(-1);
        setSheetColumnWidth(sheet, salaryItemMap.size() + 3);
        // isTemplate is false, so only the task name row is written and no instruction row.
        writeTaskInfoRow(false, sheet, taskInfoMap, false);
        writeExportHeadRow(sheet, salaryItemMap, null, false, false, coverType, true);
        if (SWCStringUtils.equals("2", coverType)) {
            if (personCoverDataMap.size() > 0) {
                writeSumCoverData(precision, sheet, personCoverDataMap, personCommonInfoMap, salaryItemMap);
            }
        } else {
            if (prorationDataList.size() > 0){
                writeProrationCoverData(precision, sheet, prorationDataList, salaryItemMap);
            }
        }
    }

    /**
     * 写分段核算覆盖数据
     *
     * @param precision     精度
     * @param sheet         对应Sheet
     * @param prorationDataList 人员覆盖数据
     * @param salaryItemMap 薪酬项目信息
     */
    public void writeProrationCoverData(int precision,
                                        SXSSFSheet sheet,
                                        List<Map<String, String>> prorationDataList,
                                        Map<String, Map<String, String>> salaryItemMap) {
        // 从第三行开始写实际数据
        int dataIndex = 2;

        // One row per segment entry, in list order. Columns 0-2 hold employee number, name and
        // file number, and columns 3-6 hold the segment details.
        for (Map<String, String> data : prorationDataList) {
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = data.get("filenumber");
            String name = data.get("name");
            String empNumber = data.get("empnumber");
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
            addProrationRowData(precision, row, data);
        }
    }

    /**
     * 写响应合并核算覆盖数据
     *
     * @param precision     精度
     * @param sheet         对应Sheet
     * @param personCoverDataMap  封装后的人员覆盖数据
     * @param personCommonInfoMap  人员数据
     * @param salaryItemMap 薪酬项目信息
     */
    public void writeSumCoverData(int precision,
                                  SXSSFSheet sheet,
                                  Map<Long, Map<Long, Object>> personCoverDataMap,
                                  Map<Long, Map<String, String>> personCommonInfoMap,
                                  Map<String, Map<String, String>> salaryItemMap) {
        // 从第三行开始写实际数据
        int dataIndex = 2;
        // Rows follow personCoverDataMap's order, then the remaining persons of
        // personCommonInfoMap. A person with no entry in personCoverDataMap still gets a row,
        // with empty item cells.
        Map<Long, Map<String, String>> orderedInfoMap = new LinkedHashMap<>(16);
        personCoverDataMap.keySet().stream().filter(personCommonInfoMap::containsKey)
                .forEach(personId -> orderedInfoMap.put(personId, personCommonInfoMap.get(personId)));
        orderedInfoMap.putAll(personCommonInfoMap);
        for (Map.Entry<Long, Map<String, String>> entry : orderedInfoMap.entrySet()) {
            Long personId = entry.getKey();
            Map<String, String> personMap = entry.getValue();
            Map<Long, Object> valueMap = personCoverDataMap.get(personId);
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
            addSalaryItemRowData(precision, row, salaryItemMap, valueMap);
        }

    }

    /**
     * 封装分段覆盖数据
     * @param precision 精度
     * @param row 对应行对象
     * @param dataMap 对应数据
     */
    private void addProrationRowData(int precision, SXSSFRow row, Map<String, String> dataMap) {

        // Writes item name, start date, end date and cover value into columns 3 to 6. The dates
        // are written as the strings given.
        String itemName = dataMap.get("itemname");

        String startDate = dataMap.get("startdate");
        String endDate = dataMap.get("enddate");
        String coverValue = dataMap.get("covervalue");

        SXSSFCell itemCell = row.createCell(3);
        itemCell.setCellValue(itemName);

        SXSSFCell startCell = row.createCell(4);
        startCell.setCellValue(startDate);

        SXSSFCell endCell = row.createCell(5);
        endCell.setCellValue(endDate);

        SXSSFCell valueCell = row.createCell(6);
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so "10.005" at precision 2 shows "10.01". A
        // null or non-numeric cover value throws here.
        BigDecimal showValue = new BigDecimal(coverValue).setScale(precision, 4);
        valueCell.setCellValue(showValue.toPlainString());
    }

    /**
     * 封装薪酬项目列行数据
     *
     * @param precision   精度
     * @param row         对应行对象
     * @param salaryItemMap 薪酬项目相关信息，salaryItem为key
     * @param value       人员覆盖的薪酬项目数据
     */
    private void addSalaryItemRowData(int precision, SXSSFRow row,
                                      Map<String, Map<String, String>> salaryItemMap, Map<Long, Object> value) {
        // Item columns start at 3 and follow salaryItemMap's iteration order. writeExportHeadRow
        // uses the same map and starting column for the view header, so values line up under their
        // titles. A cell is created for every item but is only filled when the person has a value
        // for it.
        int index = 3;
        logger.info("salaryItemMap:{}", salaryItemMap.toString());

        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            SXSSFCell itemCell = row.createCell(index++);

            Map<String, String> entryValue = itemEntry.getValue();
            String dataType = entryValue.get("datatype");
            String dataround = entryValue.get("dataround");
            int scale = Integer.parseInt(entryValue.get("scale"));
            int outScale = Integer.parseInt(entryValue.get("outscale"));
            int itemPresion = outScale > 0 ? outScale : precision;
            // Map keys are item ids as decimal strings, parsed to the Long keys of the value map.
            // A non-numeric key throws.
            if (value != null && value.get(Long.parseLong(itemEntry.getKey())) != null) {
                if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                    // Date values must be java.util.Date instances, or the cast fails.
                    itemCell.setCellValue(SWCDateTimeUtils.format((Date)value.get(Long.parseLong(itemEntry.getKey())),
                            "yyyy-MM-dd"));
                } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    // Amounts round half-up to outscale when it is positive, else to the task
                    // precision. For example, "3.14159" with outscale 3 shows "3.142".
                    BigDecimal showValue = new BigDecimal(
                            value.get(Long.parseLong(itemEntry.getKey())).toString())
                            .setScale(itemPresion, BigDecimal.ROUND_HALF_UP);
                    itemCell.setCellValue(showValue.toPlainString());
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    // Numbers use the item scale and the rounding mode that CalResultCoverHelper
                    // maps from dataround.
                    BigDecimal showValue = new BigDecimal(
                            value.get(Long.parseLong(itemEntry.getKey())).toString()).setScale(scale,
                            CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround)));
                    itemCell.setCellValue(showValue.toPlainString());
                } else {
                    // Any other type, such as text, is written through String.valueOf.
                    itemCell.setCellValue(String.valueOf(value.get(Long.parseLong(itemEntry.getKey()))));
                }
            }
        }
    }

    /**
     * 封装错误覆盖数据
     *
     * @param sheet       对应Sheet
     * @param errDataList 错误数据集合
     * @param dataHead    标题行
     * @param dataRow     数据行
     */
    private void writeErrImportData(SXSSFSheet sheet, List<Map<String, String>> errDataList,
                                    Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow) {
        // 从第四行开始写实际数据
        int dataIndex = 3;
        // isAll为1表示全部数据行均为同一错误
        if (errDataList.size() == 1
                && SWCStringUtils.equals("1", errDataList.get(0).get("isAll"))) {
            // Output rows start at index 3, under the task, instruction and header rows. A single
            // isAll entry means every input row shares one message, so all input rows are echoed
            // with it.
            Map<String, String> errMsgMap = errDataList.get(0);
            for (Map<Integer, String> data : dataRow) {
                SXSSFRow row = sheet.createRow(dataIndex++);
                // Input columns 0, 1 and 2 hold employee number, name and file number.
                // addPersonFixedColumnRowData places them one column further right in the failure
                // sheet.
                String empNumber = data.get(0);
                String name = data.get(1);
                String fileNumber = data.get(2);
                addPersonFixedColumnRowData(true, row, fileNumber, name, empNumber);
                addErrSalaryItemRowData(errMsgMap, dataHead, row, data, sheet.getWorkbook());
            }
        } else {
            // Per-row errors: only the rows named by the entries are echoed, in list order.
            // dataIndex counts from 4, so entry "507" reads dataRow.get(503). An index below 4 or
            // past the data throws IndexOutOfBoundsException.
            for (Map<String, String> errData : errDataList) {
                String index = errData.get("dataIndex");
                Map<Integer, String> dataMap = dataRow.get((Integer.parseInt(index) - 4));
                SXSSFRow row = sheet.createRow(dataIndex++);
                String empNumber = dataMap.get(0);
                String name = dataMap.get(1);
                String fileNumber = dataMap.get(2);
                addPersonFixedColumnRowData(true, row, fileNumber, name, empNumber);
                addErrSalaryItemRowData(errData, dataHead, row, dataMap,
                        sheet.getWorkbook());
            }
        }
    }

    /**
     * 添加存在异常项目的行数据
     *
     * @param errMsgMap 存在异常的数据
     * @param dataHead  标题行
     * @param row       对应sheet行对象
     * @param data      数据行
     */
    private void addErrSalaryItemRowData(Map<String, String> errMsgMap,
                                         Map<Integer, String> dataHead, SXSSFRow row,
                                         Map<Integer, String> data, SXSSFWorkbook workbook) {
        // Column 0 gets the failure message in a bordered text style with fill colour index 9 and
        // font colour index 10.
        SXSSFCell errMsgCell = row.createCell(0);
        CellStyle errColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                HorizontalAlignment.LEFT, workbook, (short) 9, true);
        Font font = workbook.createFont();
        font.setColor((short) 10);
        errColumnStyle.setFont(font);
        errMsgCell.setCellValue(errMsgMap.get("errMsg"));
        errMsgCell.setCellStyle(errColumnStyle);

        // Without a header only the message cell is written.
        if (dataHead == null) {
            return;
        }
        // Sorting the header column indexes in descending order puts the largest first, and that
        // value bounds the copy loop. With keys 0 to 7, input columns 3 to 7 go to sheet columns 4
        // to 8.
        List<Integer> headList =
                dataHead.keySet().stream().collect(Collectors.toList());
        headList.sort((o1, o2) -> o2 - o1);
        for (int i = 0; i <= headList.get(0); i++) {
            // 由于第一列为错误信息列，需要对应的右移一列
            if (i >= 3) {
                SXSSFCell itemCell = row.createCell(i + 1);
                String value = data.get(i);
                // For segment cover, input columns 4 and 5 hold the start and end dates. They are
                // reparsed and rewritten as yyyy-MM-dd, and an unparsable date aborts the whole
                // failure file with a KDBizException.
                if (SWCStringUtils.equals("1", coverType) && (i == 4 || i == 5) && SWCStringUtils.isNotEmpty(value)) {
                    try {
                        value = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value), "yyyy-MM-dd");
                    } catch (ParseException e) {
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                }
                itemCell.setCellValue(value);
            }
        }
    }

    /**
     * 行数据新增固定的人员信息
     *
     * @param isErrExcel  是否为错误数据行
     * @param row         对应sheet行
     * @param fileNumber  档案编号
     * @param name        姓名
     * @param empNumber   工号
     */
    private void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber,
                                             String name, String empNumber) {
        // Columns 0, 1 and 2 receive employee number, name and file number. In failure sheets each
        // moves one column right, e.g. file number goes from column 2 to 3, which leaves column 0
        // for the message.
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 3 : 2);
        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
    }



    /**
     * 写核算任务信息行
     *
     * @param isErr         是否导出错误数据
     * @param sheet         对应sheet
     * @param exportDescInfo 任务信息
     * @param isTemplate    是否导出模板
     */
    private void writeTaskInfoRow(boolean isErr, SXSSFSheet sheet, Map<String, String> exportDescInfo, boolean isTemplate) {
        // Row 0 always holds the task-name label and value. Templates add row 1 with a localized
        // fill-in instruction. For summed cover the instruction depends on whether salary item
        // names may repeat; the segment type has its own instruction.
        CellStyle taskDescColumnStyle =
                getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                        sheet.getWorkbook(), (short) 9, true);
        addRowInfo(isErr, 0, sheet, exportDescInfo.get("taskName"),
                ResManager.loadKDString("核算任务名称", "CalResultCoverImportService_3",
                        SYSTEM_TYPE,
                        new Object[0]),
                taskDescColumnStyle);
        if (isTemplate) {
            // Row 1 exists only in templates, which is why the template header sits at row 2 and
            // data starts at row 3.
            SXSSFRow headRow = sheet.createRow(1);
            SXSSFCell descCell = headRow.createCell(isErr ? 1 : 0);
            String descMsg;
                if (SWCStringUtils.equals("2", coverType)) {
                    // When duplicate item names are allowed, the instruction asks for code plus
                    // separator plus name instead of the name alone.
                    if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()){
                        descMsg = ResManager.loadKDString(
                                "选中灰色标题行，查看字段录入要求。当下载的模板不带薪酬项目时，\"备注\"列后为薪酬项目列（填写薪酬项目编码+拼接符+名称），可直接在Excel中增加和删除。可覆盖的薪酬项目详见\"导入说明\"页签。",
                                "CalResultCoverImportService_90", SYSTEM_TYPE, new Object[0]);
                    }else {
                        descMsg = ResManager.loadKDString(
                                "选中灰色标题行，查看字段录入要求。当下载的模板不带薪酬项目时，\"备注\"列后为薪酬项目列（填写薪酬项目名称），可直接在Excel中增加和删除。可覆盖的薪酬项目详见\"导入说明\"页签。",
                                "CalResultCoverImportService_89", SYSTEM_TYPE, new Object[0]);
                    }

                } else{
                    descMsg = ResManager.loadKDString(
                            "选中灰色标题行，查看字段录入要求，对于无需覆盖的数据行请务必删除。详见“导入说明”页签。",
                            "ResultCoverService_28", SYSTEM_TYPE, new Object[0]);
                }
            descCell.setCellValue(descMsg);
            // The instruction gets its own style with font colour index 10, while the task name
            // row keeps the default font.
            Font font = sheet.getWorkbook().createFont();
            CellStyle descColumnStyle =
                    getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                            sheet.getWorkbook(), (short) 9, true);
            font.setColor((short) 10);
            descColumnStyle.setFont(font);
            descCell.setCellStyle(descColumnStyle);
        }
    }

    /**
     * Creates row index with a label cell and a value cell, shifted one column right for failure
     * sheets. Both cells share the given style.
     */
    private void addRowInfo(boolean isErr, int index, SXSSFSheet sheet, String value, String name,
                            CellStyle taskDescColumnStyle) {
        SXSSFRow taskNameRow = sheet.createRow(index);
        SXSSFCell nameCell = taskNameRow.createCell(isErr ? 1 : 0);
        SXSSFCell valueCell = taskNameRow.createCell(isErr ? 2 : 1);

        nameCell.setCellValue(name);
        valueCell.setCellValue(value);
        nameCell.setCellStyle(taskDescColumnStyle);
        valueCell.setCellStyle(taskDescColumnStyle);
    }

    /**
     * sheet写标题行
     *
     * @param sheet          工作簿
     * @param salaryItemInfo 薪酬项
     * @param dataHead       导出错误数据时数据标题行
     * @param isTemplate     是否导出模板
     * @param isErr          标题行用于区分表头和失败原因
     * @param coverType      覆盖类型
     * @param isView         是否从覆盖数据查看按钮导出
     */
    public void writeExportHeadRow(SXSSFSheet sheet,
                                   Map<String, Map<String, String>> salaryItemInfo,
                                   Map<Integer, String> dataHead, boolean isTemplate, boolean isErr,
                                   String coverType, boolean isView) {
        // Writes the header row at row 2 in templates and row 1 otherwise, with a hover comment on
        // every title that describes the expected input. Failure sheets get a message column at 0
        // and take their titles from the input header. View exports take them from salaryItemInfo.
        SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();
        SXSSFRow headRow = sheet.createRow(isTemplate ? 2 : 1);
        CellStyle headColumnStyle =
                getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                        sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                        true);
        // Same grey header style as above, later given font colour index 10. It is only used for
        // the segment columns of failure sheets.
        CellStyle mustInputStyle =
                getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT,
                        sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                        true);

        if (isErr) {
            SXSSFCell errMsgCell = headRow.createCell(0);
            errMsgCell.setCellValue(ResManager.loadKDString("失败原因", "CalResultCoverImportService_58",
                    SYSTEM_TYPE,
                    new Object[0]));
            errMsgCell.setCellStyle(headColumnStyle);
        }
        Font font = sheet.getWorkbook().createFont();
        font.setColor((short) 10);
        mustInputStyle.setFont(font);

        //结果覆盖导入错误名单不导出人员信息
        if (!isErr || !"2".equals(coverType)){
            // For summed-cover failure sheets this block is skipped. The person titles then come
            // from dataHead in the loop below, since dataHead includes columns 0 to 2.
            SXSSFCell empNumberCell = headRow.createCell(isErr ? 1 : 0);
            SXSSFCell nameCell = headRow.createCell(isErr ? 2 : 1);
            SXSSFCell salaryFileNumberCell = headRow.createCell(isErr ? 3 : 2);

            String fileNumer = ResManager.loadKDString("档案编号", "CalResultCoverImportService_54", SYSTEM_TYPE,
                    new Object[0]);
            salaryFileNumberCell.setCellValue(fileNumer);
            // File number and employee number get the larger comment box from getLongTextComment,
            // with a hint that at least one of the two must be filled.
            Comment salaryFileCommon = getLongTextComment(drawingPatriarch, salaryFileNumberCell);
            salaryFileCommon.setString(new XSSFRichTextString(ResManager.loadKDString(
                    "工号与档案编号至少填写一个，若同时填写则以档案编号匹配核算名单。", "ResultCoverService_37",
                    SYSTEM_TYPE, new Object[0])));
            salaryFileNumberCell.setCellComment(salaryFileCommon);


            nameCell.setCellValue(ResManager.loadKDString("姓名", "CalResultCoverImportService_55", SYSTEM_TYPE,
                    new Object[0]));
            nameCell.setCellComment(getComment(drawingPatriarch, nameCell, "text"));

            empNumberCell.setCellValue(ResManager.loadKDString("工号", "CalResultCoverImportService_56", SYSTEM_TYPE,
                    new Object[0]));
            Comment empNumberCommon = getLongTextComment(drawingPatriarch, empNumberCell);
            empNumberCommon.setString(new XSSFRichTextString(ResManager.loadKDString("工号与档案编号至少填写一个，若同时填写则以档案编号匹配核算名单。", "ResultCoverService_37", SYSTEM_TYPE,
                    new Object[0])));
            empNumberCell.setCellComment(empNumberCommon);
            // The remark column after the person columns appears only in summed-cover templates,
            // at column 3, or column 4 in failure sheets.
            if (SWCStringUtils.equals("2", coverType) && isTemplate) {
                SXSSFCell memoCell = headRow.createCell(isErr ? 4 : 3);
                memoCell.setCellValue(
                        ResManager.loadKDString("备注", "CalResultCoverImportService_81", SYSTEM_TYPE,
                                new Object[0]));
                memoCell.setCellComment(getComment(drawingPatriarch, memoCell, "text"));
                memoCell.setCellStyle(headColumnStyle);
            }

            nameCell.setCellStyle(headColumnStyle);
            empNumberCell.setCellStyle(headColumnStyle);
            salaryFileNumberCell.setCellStyle(headColumnStyle);
        }


        // Maps item name to data type, keeping the first type when names repeat. It is only read
        // when headers are rebuilt from dataHead.
        Map<String, String> itemDataTypeMap = salaryItemInfo.values().stream().collect(Collectors.toMap(
                key -> key.get("itemname"), value -> value.get("datatype"), (v1, v2) -> v1));
        if (isErr) {
            if (SWCStringUtils.equals("2", coverType)) {
                headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                        HorizontalAlignment.LEFT, sheet.getWorkbook(),
                        HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
                SXSSFCell salaryItemCell;
                String dataType;
                // Every input header title is copied one column right. A title with no matching
                // item name gets the text hint.
                for (Map.Entry<Integer, String> entry : dataHead.entrySet()) {
                    salaryItemCell = headRow.createCell(entry.getKey() + 1);
                    salaryItemCell.setCellValue(entry.getValue());
                    salaryItemCell.setCellStyle(headColumnStyle);
                    dataType = itemDataTypeMap.get(entry.getValue());
                    if (dataType == null) {
                        dataType = "text";
                    }
                    salaryItemCell.setCellComment(
                            getComment(drawingPatriarch, salaryItemCell, dataType));
                }
            } else {
                // Segment failure sheet: the four segment columns start at 4, after the message
                // and person columns. In templates the remark column sits at 8.
                addProrationHeadCell(isTemplate, 4, headRow, mustInputStyle, drawingPatriarch);
                if (isTemplate) {
                    SXSSFCell memoCell = headRow.createCell(8);
                    memoCell.setCellValue(ResManager.loadKDString("备注",
                            "CalResultCoverImportService_81", SYSTEM_TYPE, new Object[0]));
                    memoCell.setCellStyle(headColumnStyle);
                    memoCell.setCellComment(getComment(drawingPatriarch, memoCell,
                            SWCShowType.TEXT.getCode()));
                }
            }
        } else {
            // In templates column 3 is the remark column, so items start at 4. View exports have
            // no remark column and start at 3.
            int index = isTemplate ? 4 : 3;
            if (SWCStringUtils.equals("2", coverType)) {
                headColumnStyle = getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(),
                        HorizontalAlignment.LEFT, sheet.getWorkbook(),
                        HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), true);
                for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemInfo.entrySet()) {
                    SXSSFCell salaryItemCell = headRow.createCell(index);
                    salaryItemCell.setCellValue(itemEntry.getValue().get("itemname"));
                    salaryItemCell.setCellStyle(headColumnStyle);
                    salaryItemCell.setCellComment(getComment(drawingPatriarch, salaryItemCell,
                            itemEntry.getValue().get("datatype")));

                    //动态调整列宽,取较大值
                    if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()) {
                        // Widths are in 1/256 of a character. A title of 12 UTF-8 bytes gives 256
                        // * 12 = 3072, and any title under 8 bytes gets 2048.
                        int dynamicWidth = 256 * Math.max(salaryItemCell.getStringCellValue().getBytes(StandardCharsets.UTF_8).length, 8);
                        sheet.setColumnWidth(salaryItemCell.getColumnIndex(), dynamicWidth);
                    }

                    index++;
                }
            } else {
                // View export of segment cover: the four segment columns start at 3.
                addProrationHeadCell(isTemplate, 3, headRow, headColumnStyle, drawingPatriarch);
            }
        }

    }

    /**
     * Writes item, start date, end date and cover value titles into four consecutive cells from
     * index, with text, date, date and amount hints. In templates each title gets a leading "*".
     */
    private void addProrationHeadCell(boolean isTemplate, int index, SXSSFRow headRow,
                                      CellStyle headColumnStyle, SXSSFDrawing drawingPatriarch) {
        String salaryItem = ResManager.loadKDString("薪酬项目", "CalResultCoverImportService_65", SYSTEM_TYPE,
                new Object[0]);
        String startDate = ResManager.loadKDString("分段开始日期", "CalResultCoverImportService_66", SYSTEM_TYPE,
                new Object[0]);
        String endDate = ResManager.loadKDString("分段结束日期", "CalResultCoverImportService_67", SYSTEM_TYPE,
                new Object[0]);

        String coverValue = ResManager.loadKDString("覆盖值", "CalResultCoverImportService_68", SYSTEM_TYPE,
                new Object[0]);
        if (isTemplate) {
            salaryItem = "*".concat(salaryItem);
            startDate = "*".concat(startDate);
            endDate = "*".concat(endDate);
            coverValue = "*".concat(coverValue);
        }

        SXSSFCell salaryItemCell = headRow.createCell(index++);
        salaryItemCell.setCellValue(salaryItem);
        salaryItemCell.setCellStyle(headColumnStyle);
        salaryItemCell.setCellComment(
                getComment(drawingPatriarch, salaryItemCell, SWCShowType.TEXT.getCode()));

        SXSSFCell startDateCell = headRow.createCell(index++);
        startDateCell.setCellValue(startDate);
        startDateCell.setCellStyle(headColumnStyle);
        startDateCell.setCellComment(getComment(drawingPatriarch, startDateCell, SWCShowType.DATE.getCode()));

        SXSSFCell endDateCell = headRow.createCell(index++);
        endDateCell.setCellValue(endDate);
        endDateCell.setCellStyle(headColumnStyle);
        endDateCell.setCellComment(getComment(drawingPatriarch, endDateCell, SWCShowType.DATE.getCode()));

        SXSSFCell coverValueCell = headRow.createCell(index++);
        coverValueCell.setCellValue(coverValue);
        coverValueCell.setCellStyle(headColumnStyle);
        coverValueCell.setCellComment(getComment(drawingPatriarch, coverValueCell, SWCShowType.AMOUNT.getCode()));
    }

    /**
     * 获取单元格的批注信息
     *
     * @param drawingPatriarch 创建XSSFPatriarch
     * @param cell             单元格
     * @param datatype         数据类型
     * @return comment
     */
    private Comment getComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell, String datatype) {
        // Anchors the comment box from the cell's column and row to one column right and two rows
        // down, then fills it with the type hint.
        Comment comment = drawingPatriarch.createCellComment(new XSSFClientAnchor(cell.getColumnIndex(),
                cell.getRowIndex(), cell.getColumnIndex() + 1, cell.getRowIndex() + 2,
                cell.getColumnIndex(), cell.getRowIndex(), cell.getColumnIndex() + 1,
                cell.getRowIndex() + 2));
        String text = assembleCommentText(datatype);
        comment.setString(new XSSFRichTextString(text));
        return comment;
    }

    /**
     * 组装列标题悬浮信息
     *
     * @param dataType 数据类型
     * @return 悬浮文本
     */
    private String assembleCommentText(String dataType) {
        // Amount and number share the numeric hint and date gets the date hint. Any other code,
        // including null or text, falls back to the text hint.
        String text;
        if (SWCShowType.AMOUNT.getCode().equals(dataType)
                || SWCShowType.NUM.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写数字格式。",
                    "CalResultCoverImportService_59", SYSTEM_TYPE, new Object[0]);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            text = ResManager.loadKDString("请填写日期，格式为YYYY-MM-DD。",
                    "CalResultCoverImportService_60", SYSTEM_TYPE, new Object[0]);

        } else {
            text = ResManager.loadKDString("请填写文本格式。",
                    "CalResultCoverImportService_61", SYSTEM_TYPE, new Object[0]);
        }
        return text;
    }

    /**
     * 根据数据类型获取待单元格样式 此处设置dataFormat为text时，对应下载的EXCEL文件内容会是文本形式
     *
     * @param isTmpl     是否下载模板
     * @param precision  金额精度
     * @param scale      数值精度
     * @param columnType 数据类型
     * @param alignment  水平对齐方式
     * @param wb         excel文件
     * @param colorIndex 列颜色
     * @param needBoard  是否需要边框
     * @return 计算后的样式
     */
    public static CellStyle getColumnStyle(boolean isTmpl, int precision, int scale, String columnType,
                                           HorizontalAlignment alignment, SXSSFWorkbook wb, short colorIndex,
                                           boolean needBoard) {
        // Each call creates a new style and resolves a data format. Templates only tell date from
        // text. Other sheets also give amounts and numbers a fixed decimal pattern from precision
        // or scale, e.g. precision 2 gives "0.00". The fill is solid colorIndex, borders are hair
        // lines when needBoard is set, and the hidden flag only takes effect on a protected sheet.
        CellStyle headColumnStyle = wb.createCellStyle();
        short format;
        DataFormat dataFormat = wb.createDataFormat();
        if (!isTmpl) {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), columnType)) {
                String amountFormat = getAmountFormat(precision);
                format = dataFormat.getFormat(amountFormat);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), columnType)) {
                String amountFormat = getAmountFormat(scale);
                format = dataFormat.getFormat(amountFormat);
            } else {
                format = dataFormat.getFormat("text");
            }
        } else {
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), columnType)) {
                format = dataFormat.getFormat("yyyy-MM-dd");
            } else {
                format = dataFormat.getFormat("text");
            }
        }
        headColumnStyle.setDataFormat(format);

        if (needBoard) {
            headColumnStyle.setBorderBottom(BorderStyle.HAIR);
            headColumnStyle.setBorderTop(BorderStyle.HAIR);
            headColumnStyle.setBorderLeft(BorderStyle.HAIR);
            headColumnStyle.setBorderRight(BorderStyle.HAIR);
        }

        headColumnStyle.setFillForegroundColor(colorIndex);
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(alignment);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Builds "0", then a point and precision zeros, so 3 gives "0.000". Zero or a negative
     * precision gives just "0".
     */
    private static String getAmountFormat(int precision) {
        StringBuilder format = new StringBuilder("0");
        if (precision > 0) {
            format.append('.');
            for (int i = 0; i < precision; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    /**
     * 设置列宽
     *
     * @param sheet      对应Sheet
     * @param columnSize 列数
     */
    private void setSheetColumnWidth(SXSSFSheet sheet, int columnSize) {
        // 设置前三列列宽
        for (int i = 0; i < 3; i++) {
            // Doubles the current width of columns 0 to columnSize - 1, and the first three are
            // doubled even when columnSize is smaller. Each caller passes a fresh sheet, so every
            // width is doubled once from the default.
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
        for (int i = 3; i < columnSize; i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 2);
        }
    }

    /**
     * 生成错误数据的EXCEL
     *
     * @param exportDescInfo 核算任务信息
     * @param salaryItemMap  薪酬项信息
     * @param dataHead       Excel头行数据
     * @param dataRow        Excel行数据
     * @param errDataList    错误数据列表
     * @return 文件路径
     */
    public String genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo,
                                  Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
                                  List<Map<Integer, String>> dataRow, List<Map<String, String>> errDataList) {
        // Builds the failure workbook. First comes the fail-data sheet that echoes bad rows, then
        // the import description sheet from the ResultCoverService chosen by cover type. The
        // workbook is stored in the hsas_coverdata file store and its path returned, under a name
        // suffixed with the current epoch milliseconds. Any failure, including a bad date in an
        // echoed row, is logged and rethrown as KDBizException.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(DEFAULT_COUNT)) {
            String timeMillis = new Date().getTime() + "";
            String exportFileName;
            // Only type "1" gets the segment failure name; any other value gets the
            // calculation-result one.
            if (SWCStringUtils.equals("1", coverType)) {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("分段结果覆盖_数据导入失败结果_{0}",
                                "CalResultCoverImportService_78", SYSTEM_TYPE, new Object[0]),
                        timeMillis);
            } else {
                exportFileName = MessageFormat.format(
                        ResManager.loadKDString("计算结果覆盖_数据导入失败结果_{0}",
                                "CalResultCoverImportService_49", SYSTEM_TYPE, new Object[0]),
                        timeMillis);
            }
            createCalResultCoverFailDataSheet(exportDescInfo, salaryItemMap, wb, errDataList, dataHead, dataRow);

            // The description sheet is added after the data sheet, so the data sheet comes first
            // in the workbook.
            ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
            resultCoverService.createCalResultCoverDescSheet(wb, taxCalEnable,taskId);

            return SWCExportDataHelper.storeFile(wb,exportFileName,"hsas", "hsas_coverdata");
        } catch (Exception exception) {
            logger.error("CalResultCoverImportService_genErrDataExcel_error ", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * 下载导入时的错误人员数据和sheet数据
     *
     * @param exportDescInfo 核算任务信息
     * @param salaryItemMap  薪酬项信息
     * @param wb             excel
     * @param errDataList    错误数据
     * @param dataHead       Excel头行数据
     * @param dataRow        Excel行数据
     */
    public void createCalResultCoverFailDataSheet(Map<String, String> exportDescInfo,
                                                  Map<String, Map<String, String>> salaryItemMap,
                                                  SXSSFWorkbook wb,
                                                  List<Map<String, String>> errDataList, Map<Integer, String> dataHead,
                                                  List<Map<Integer, String>> dataRow) {

        // Creates the failure sheet. With a header it widens dataHead.size() + 4 columns, to allow
        // for the message column. It then writes the task row, instruction row and header row in
        // template form and echoes the failed rows from row 3.
        String sheetName = ResManager.loadKDString("覆盖数据填写", "CalResultCoverImportService_80", SYSTEM_TYPE,
                new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        sheet.setRandomAccessWindowSize(-1);
        // Without a header only the failed rows and their messages are written, because
        // addErrSalaryItemRowData skips item columns when dataHead is null.
        if (dataHead != null) {
            setSheetColumnWidth(sheet, dataHead.size() + 4);
            writeTaskInfoRow(true, sheet, exportDescInfo, true);
            writeExportHeadRow(sheet, salaryItemMap, dataHead, true, true, coverType, false);
        }

        // A null or empty error list leaves a sheet with headers only.
        if (errDataList != null && errDataList.size() > 0) {
            writeErrImportData(sheet, errDataList, dataHead, dataRow);
        }
    }

    /**
     * Uses zero offsets and a box that spans three columns and four rows from the cell, larger
     * than the getComment box.
     */
    private Comment getLongTextComment(SXSSFDrawing drawingPatriarch, SXSSFCell cell) {
        int col = cell.getColumnIndex();
        int row = cell.getRowIndex();
        return drawingPatriarch
                .createCellComment(new XSSFClientAnchor(0, 0, 0, 0, col, row, col + 3, row + 4));
    }
}
