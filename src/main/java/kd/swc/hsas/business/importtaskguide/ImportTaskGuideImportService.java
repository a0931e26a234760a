/*
 * Imports the data rows of an uploaded Excel sheet into temporary data records for one import
 * task. First the header row is checked against the task's column template on the calling thread.
 * Then a background task is registered and the rows are processed on a pool thread in batches of
 * 500. Each batch is validated, and its surviving rows are saved to hsas_temporarydata while the
 * import task's count grows. Rows travel as entries of passDataRowMap keyed by their index in the
 * sheet's data rows: each check removes the rows it rejects and swaps looked-up names for IDs in
 * the rows it keeps, so later checks and saveData see only valid rows. A cache keyed by a random
 * UUID links the background task, a cancel flag checked between stages and progress updates.
 * Errors gathered from all batches become an error Excel file at the end.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * One instance serves one uploaded file: url, importTaskId and migrationtplId are set once in the
 * constructor and read by every stage, including the asynchronous one started from
 * parseAndCheckExcelData.
 */
public class ImportTaskGuideImportService {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideImportService.class);

    /**
     * Fixed fields whose cell values have already been replaced by IDs during validation, so
     * setFixedFieldValue stores them without the basedata or combo conversion.
     */
    private static final Set<String> BIZ_VALIDATE_FIELDS = ImmutableSetUtil.of("caltask",
            "payrollgroup",
            "payrollscene");


    /**
     * Identifies the hsas_importtask record: it is written into every temporary row and used to
     * load and update that task's count in saveData.
     */
    private Long importTaskId;
    private Long migrationtplId;
    /**
     * File service path of the uploaded workbook, opened only by readExcelData.
     */
    private String url;

    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }

    /**
     * Runs synchronously up to the start of the asynchronous import. It returns a map holding only
     * errorMsg when the sheet has a header but no data rows; otherwise it returns totalCount and
     * cacheKey. A missing header row or a deleted or renamed template column throws KDBizException
     * instead, and in that case no background task is created.
     */
    public Map<String, String> parseAndCheckExcelData(String writeTaskType, Long orgId, String pageId, String importTaskName, String appId) {

        Map<String, String> resultMap = new HashMap<>(5);

        List<Map<Integer, String>> dataHeadList = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRowList = Lists.newArrayListWithCapacity(10);
        // Only startline and ismultimeoneperiod are read from the template: startline places the
        // header row, and the flag is handed on to the export service and validators.
        DynamicObject migrationTplData = ImportTaskUtils.getMigrationTplData(migrationtplId, "id,startline,ismultimeoneperiod", null);

        //读取Excel 解析数据
        logger.info("readExcelData begin");
        // startline minus 2 is the zero-based row number of the header row, and the data rows
        // follow it. For example, startline 3 gives headIndex 1, so the sheet's second row is the
        // header and its rows from the third on are data.
        readExcelData(dataHeadList, dataRowList, migrationTplData.getInt("startline")
                - 2);
        logger.info("readExcelData end");

        //1、校验导入的excel是否有列标题
        if (dataHeadList.size() == 0) {
            // dataHeadList stays empty only when no sheet row had the header row number. That is a
            // hard failure, unlike an empty data section below.
            throw new KDBizException(ResManager.loadKDString("没有找到对应的列标题。",
                    "ImportTaskGuideImportService_0",
                    "swc-hsas-business", new Object[0]));
        }

        //判断是否有数据
        if (dataRowList.size() == 0) {
            // An empty data section is reported through the result map rather than thrown, and it
            // returns before any background task or cache entry exists.
            resultMap.put("errorMsg", ResManager.loadKDString("未解析到有效数据，请录入数据后再试。",
                    "ImportTaskGuideImportService_17",
                    "swc-hsas-business", new Object[0]));
            return resultMap;
        }

        //判断是否有删除列
        Set<String> errDataList = new HashSet<>(16);
        // The column list fetched here is checked against the header and then captured by the
        // asynchronous lambda. checkImportData and saveData fetch the same list again per batch.
        List<Map<String, String>> columnList = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);
        // checkExcelTemplate collects the names of template columns whose header cell is missing
        // or differs; a set keeps each name once.
        checkExcelTemplate(dataHeadList, errDataList, columnList);
        if (errDataList.size() > 0) {
            String msg = ResManager.loadKDString("模板列名“{0}”不能删除。",
                    "ImportTaskGuideImportService_1",
                    "swc-hsas-business", new Object[0]);
            // All offending names go into one message, joined with the Chinese enumeration comma,
            // for example two deleted columns yield one message naming both.
            String errorMsg = SWCListUtils.join(errDataList, "、");
            throw new KDBizException(MessageFormat.format(msg, errorMsg));
        }

        //生成缓存标识并创建后台任务
        String cacheKey = UUID.randomUUID().toString();
        // totalCount counts non-empty data rows only, because readExcelData skips rows with no
        // cells.
        resultMap.put("totalCount", String.valueOf(dataRowList.size()));
        resultMap.put("cacheKey", cacheKey);

        Map<String, Object> params = new HashMap<>(16);

        String name = ResManager.loadKDString("历史数据迁移任务数据导入-%s",
                "ImportTaskGuideImportService_10",
                "swc-hsas-business", new Object[0]);

        // Locale.ROOT keeps the formatting independent of the server locale, and %s receives the
        // import task name.
        name = String.format(Locale.ROOT, name, importTaskName);
        params.put("importTaskId", importTaskId);
        params.put("verifyId", cacheKey);
        params.put("totalCount", dataRowList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "22");

        // The created task's ID is not returned to the caller; it is only stored in the cache
        // below under cacheKey.
        String bgTaskId = HRBackgroundTaskHelper.getInstance()
                .createBaskgroundTask("swc_hsas_importtaskguide_import",
                        name, true, pageId, params);

        // The cache name embeds cacheKey, so concurrent imports keep their own bgTaskId and
        // totalCount apart.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", cacheKey));
        appCache.put("bgTaskId", bgTaskId);
        appCache.put("totalCount", dataRowList.size());

        // The request context is captured on the calling thread so the pool thread can install a
        // copy. Without it, RequestContext.get() in saveData and the permission checks would not
        // see the importing user.
        RequestContext ctx = RequestContext.get();
        //异步导入数据
        ThreadPools.executeOnce("IMPORTTASK_IMPORT_IN_POOL_ASYNC", () -> {
            // copyAndSet must run first, before importData touches the user ID, the permission
            // rules or the trace ID logged below.
            RequestContext.copyAndSet(ctx);
            logger.info("parseAndCheckExcelData ,tranceId={}", ctx.getTraceId());
            importData(dataHeadList, dataRowList, migrationTplData, cacheKey, writeTaskType, orgId, columnList, appId);
        });

        // Returns while the import is still running; results after this point reach the user only
        // through the progress updates and the error file.
        return resultMap;
    }

    /**
     * Runs on the pool thread. It validates and saves the rows batch by batch, then builds an
     * error workbook when any row failed. Batches already saved stay saved even when a later batch
     * fails or the task is cancelled.
     */
    private void importData(List<Map<Integer, String>> dataHeadList,
                            List<Map<Integer, String>> dataRowList, DynamicObject migrationTplData,
                            String cacheKey, String writeTaskType, Long orgId, List<Map<String, String>> columnList, String appId) {
        logger.info("importData begin,importTaskId={}", importTaskId);
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        //是否多次同期
        boolean isMulTimeOnePeriod = migrationTplData.getBoolean("ismultimeoneperiod");
        // The export service is built up front but used only when errors remain at the end.
        ImportTaskGuideExportService service = new ImportTaskGuideExportService(isMulTimeOnePeriod);

        //检查缓存中是否有取消任务
        if (isCancel(cacheKey)) {
            // A cancel seen before any batch means nothing is saved and no progress is reported.
            return;
        }

        //是否有固定字段 入职日期
        boolean hasWorkStartDate = columnList.stream()
                .anyMatch(col -> "0".equals(col.get("itemType"))
                        && "workstartdate".equals(col.get("number")));

        //获取各列次 数据结构，方便一次取出各个数据
        Map<Integer, List<Map<String, String>>> columnIndexMap = buildColumnIndexMap(columnList);

        //以500条一组 返回数据，校验数据 保存临时表
        int defaultSize = 500;
        // Splitting into fixed chunks bounds the size of each lookup query and each save
        // transaction. For example, 1,234 rows become chunks of 500, 500 and 234.
        List<List<Map<Integer, String>>> splitDataList = SWCListUtils.split(dataRowList, defaultSize);
        int lineIndex = 0;
        List<Map<Integer, String>> tempList = null;
        for (int i = 0, size = splitDataList.size(); i < size; i++) {
            tempList = splitDataList.get(i);
            // The first index of a chunk is its position in the whole data list, so row keys and
            // error indexes are global. The third chunk above starts at 1000 and covers 1000 to
            // 1233.
            lineIndex = i * defaultSize;
            // Each call validates, saves and reports one chunk on its own; a failure inside it is
            // caught there and does not stop the loop.
            checkImportData(tempList, errDataList, columnIndexMap, lineIndex, cacheKey, writeTaskType,
                    orgId, hasWorkStartDate, isMulTimeOnePeriod, appId);
        }
        //检查缓存中是否有取消任务
        if (isCancel(cacheKey)) {
            // A cancel after the loop skips the error file, but chunks saved before the cancel
            // stay in the temporary table.
            return;
        }

        if (errDataList.size() > 0) {
            // The error file is rebuilt from the original header and rows plus the collected
            // errors, whose dataIndex values point back into dataRowList.
            String fileUrl = service.getImportErrorExcelFile(dataHeadList, dataRowList,
                    errDataList, migrationTplData.getInt("startline") - 2, writeTaskType,
                    columnIndexMap, hasWorkStartDate, columnList, migrationtplId);

            // Zero counts are passed here so that only the file URL is published; the per-chunk
            // counts were already reported by checkImportData.
            ImportTaskUtils.updateImportDataProgress(0, 0, cacheKey, fileUrl);
        }
        logger.info("importData end,importTaskId={}", importTaskId);
    }

    /**
     * Reads the flag stored under isCancel_<cacheKey> in the cache import_cache_<cacheKey>. A
     * missing entry counts as not cancelled, so the import runs until a true value is written
     * there.
     */
    private Boolean isCancel(String cacheKey) {

        String key = String.format(Locale.ROOT, "import_cache_%s", cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean isCancel = appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if (isCancel != null && isCancel) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 保存数据到临时表
     *
     * @param passDataRowMap    key为行号，行数据中-1、-2、-3分别存放薪资核算组ID、薪资核算场景ID、核算任务ID
     * @param columnIndexMap    列信息
     * @param writeTaskType     任务类型
     * @param adminOrgMap       管理组织
     * @param hasWorkStartDate  是否有入职日期列
     * @param isMulTimeOnePeriod 是否多次同期
     */
    private void saveData(Map<Integer, Map<Integer, Object>> passDataRowMap,
                          Map<Integer, List<Map<String, String>>> columnIndexMap,
                          String writeTaskType, Map<String, DynamicObject> adminOrgMap,
                          boolean hasWorkStartDate, boolean isMulTimeOnePeriod) {

        // A chunk where every row failed leaves the import task record unchanged, since the early
        // return skips the transaction below.
        if (passDataRowMap == null || passDataRowMap.size() == 0) {
            return;
        }

        // Only fixed columns (itemType "0") are copied onto the record's own fields here; the
        // other columns reach the record through getItemEntryList using columnIndexMap.
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);

        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
        // The itementry entity type is needed to create the item rows that getItemEntryList builds
        // from the non-fixed columns.
        EntityType entryType = (EntityType) type.getAllEntities().get("itementry");
        DynamicObjectCollection result = new DynamicObjectCollection();

        DynamicObject temporary;
        Map<Integer, Object> rowMap;
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            // One temporary record per surviving row; rows removed by any check are not present in
            // passDataRowMap and are never saved.
            temporary = (DynamicObject) type.createInstance();
            rowMap = entry.getValue();
            temporary.set("datastatus", "0");
            temporary.set("importtask", importTaskId);
            // Creator and modifier come from the request context that the pool thread copied from
            // the caller.
            temporary.set("creator", RequestContext.get().getCurrUserId());
            temporary.set("createtime", new Date());
            temporary.set("modifier", RequestContext.get().getCurrUserId());
            temporary.set("modifytime", new Date());

            for (Map<String, String> columnHead : columnHeadList) {
                int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));
                Object cellValue = rowMap.get(columnIndex);
                // A null cell means the Excel cell was empty, since checkFieldRequired puts only
                // non-empty values into the row map; the field then stays unset.
                if (cellValue == null) {
                    continue;
                }

                String itemType = columnHead.get("itemType");
                String number = columnHead.get("number");
                if ("0".equals(itemType)) {
                    setFixedFieldValue(temporary, number, cellValue);
                }
            }

            // Slots -1, -2 and -3 are filled only by checkCalTaskIsExist. They apply only when the
            // group, scene or task field was not already set from its own column, so a column
            // value wins over the one taken from the task.
            Object payrollGroupId = rowMap.get(-1);
            if (payrollGroupId != null && temporary.get("payrollgroup") == null) {
                temporary.set("payrollgroup", payrollGroupId);
            }

            Object payrollSceneId = rowMap.get(-2);
            if (payrollSceneId != null && temporary.get("payrollscene") == null) {
                temporary.set("payrollscene", payrollSceneId);
            }

            Object calTaskId = rowMap.get(-3);
            if (calTaskId != null && temporary.get("caltask") == null) {
                temporary.set("caltask", calTaskId);
            }

            // getItemEntryList builds the item entries for all non-fixed columns from the same
            // converted row map.
            temporary.set("itementry", ImportTaskUtils.getItemEntryList(rowMap, columnIndexMap, entryType));
            result.add(temporary);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");

        // requiresNew gives the inserts and the count update their own transaction, so the two
        // commit or roll back together whatever transaction the caller is in.
        TXHandle txHandle = TX.requiresNew();
        try {
            //保存数据
            helper.save(result);
            //修改导入任务状态
            helper.setEntityName("hsas_importtask");
            DynamicObject importTask = helper.queryOne(importTaskId);
            importTask.set("taskstatus", "1");
            importTask.set("modifytime", new Date());
            importTask.set("modifier", RequestContext.get().getCurrUserId());
            //累加导入条数
            importTask.set("count",
                    importTask.getInt("count") + result.size());
            helper.updateOne(importTask);
        } catch (Exception e) {
            logger.error("save error,", e);
            // Rolling back undoes both the saved rows and the count change for this chunk before
            // the error is rethrown.
            txHandle.markRollback();
            // The full stack trace becomes the exception message, and checkImportData then records
            // that text as the error of every row in the chunk.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // The handle is closed on every path, and it commits only when markRollback was not
            // called.
            txHandle.close();
        }
    }

    /**
     * 设置固定字段值，并处理下拉项转换等
     */
    private void setFixedFieldValue(DynamicObject temporary, String number, Object cellValue) {
        // An empty field number cannot map to a property, so the value is dropped.
        if (SWCStringUtils.isEmpty(number)) {
            return;
        }

        // Columns whose number has no matching property on the temporary data entity are skipped
        // without an error.
        IDataEntityProperty prop = ImportTaskUtils.getTemporaryDataFieldProperty(number);
        if (prop == null) {
            return;
        }

        // A dotted number keeps only the part before the first dot as the field key, so a number
        // of the form "a.b" is set on field "a".
        String fieldKey = number.contains(".") ? number.substring(0, number.indexOf('.')) : number;

        // The full number, not fieldKey, is matched here. For these three fields the validators
        // already put the ID into the row, so the value is stored as is.
        if (BIZ_VALIDATE_FIELDS.contains(number)) {
            temporary.set(fieldKey, cellValue);
            return;
        }

        if (prop instanceof BasedataProp) {
            // Basedata values are stored only once validation has replaced the text with a Long
            // ID; a value still held as text is left unset.
            if (cellValue instanceof Long) {
                temporary.set(fieldKey, cellValue);
            }
        } else if (prop instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) prop).getComboItems();
            for (ValueMapItem item : comboItems) {
                // The cell text is compared with each item's display name in the current locale
                // and the matching stored value is saved. Text that matches no item leaves the
                // field unset without an error.
                if (cellValue.toString().equals(item.getName().getLocaleValue())) {
                    temporary.set(fieldKey, item.getValue());
                    break;
                }
            }
        } else {
            // Dates arrive as Date objects and integers as Integer values, as converted by
            // checkFieldRequired; everything else is stored as the raw text.
            temporary.set(fieldKey, cellValue);
        }
    }


    /**
     * 检验导入的数据
     */
    private void checkImportData(List<Map<Integer, String>> dataRowList,
                                 List<Map<String, String>> allErrDataList,
                                 Map<Integer, List<Map<String, String>>> columnIndexMap,
                                 int lineIndex, String cacheKey, String writeTaskType,
                                 Long orgId, boolean hasWorkStartDate,
                                 boolean isMulTimeOnePeriod, String appId) {

        /*
         * passDataRowMap key是行号  value是行数据
         * value key=一般数据行的列号；key=-1 薪资核算组ID，key=-2 薪资核算场景ID,key=-3 核算任务ID
         * value value=一般数据行的列值 key=-1 薪资核算组ID，key=-2 薪资核算场景ID,key=-3 核算任务ID
         */
        Map<Integer, Map<Integer, Object>> passDataRowMap = new HashMap<>(16);
        // Holds the chunk's first global index, because lineIndex advances in the loop and the
        // catch block must renumber every row of the chunk.
        int lineIndexVer = lineIndex;
        // A chunk-local list lets a failure discard the per-row errors and replace them before the
        // finally block merges them into the shared list.
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        // Maps each distinct name to the row indexes using it, so each name is queried once per
        // chunk and all its rows pass or fail together.
        Map<String, List<Integer>> payRollGroupMap = new HashMap<>(16);
        Map<String, List<Integer>> payRollSceneMap = new HashMap<>(16);
        Map<String, List<Integer>> calTaskMap = new HashMap<>(16);
        // Sets hold each admin org and employee number once for the batch queries.
        Set<String> adminOrgNumberSet = new HashSet<>(dataRowList.size());
        Set<String> empNumberSet = new HashSet<>(dataRowList.size());
        int successCount = 0;
        int failCount = 0;
        // The template columns are re-read for each chunk; the row converters, the validators and
        // saveData all index cells by their columnIndex.
        List<Map<String, String>> columnHeadList = ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);

        try {
            // 校验字段值不能为空和必须类型
            Map<Integer, Object> passRowMap = null;
            boolean isSuccess = true;
            for (Map<Integer, String> rowMap : dataRowList) {
                passRowMap = new HashMap<>(16);
                //校验字段值不能为空
                isSuccess = checkFieldRequired(rowMap, errDataList, lineIndex,
                        passRowMap, columnHeadList, payRollGroupMap, payRollSceneMap, calTaskMap);
                // Rows that fail the basic checks never enter passDataRowMap, so the look-up
                // checks below cannot re-admit them.
                if (isSuccess) {
                    //收集需检验的管理组织、工号
                    collectAdminOrgAndEmpNumber(rowMap, columnHeadList, adminOrgNumberSet, empNumberSet);
                    // The key is the global row index, which every later check uses to report or
                    // remove the row.
                    passDataRowMap.put(lineIndex, passRowMap);
                }
                lineIndex++;
            }

            // 1、校验薪资核算组是否正确
            if (payRollGroupMap.size() > 0) {
                // Group, scene and task checks run in this order, and each removes failed rows
                // from passDataRowMap before the next one runs.
                checkPayRollGroup(payRollGroupMap, passDataRowMap, errDataList, orgId, appId, columnHeadList);
            }

            // 2、校验薪资核算场景是否正确
            if (payRollSceneMap.size() > 0) {
                checkPayRollScene(payRollSceneMap, passDataRowMap, errDataList, orgId, appId, columnHeadList);
            }

            // 3、校验核算任务是否正确
            if (calTaskMap.size() > 0) {
                // Besides validating the task, this writes the task's group, scene and task IDs
                // into slots -1, -2 and -3 for saveData.
                checkCalTaskIsExist(calTaskMap, errDataList, passDataRowMap, orgId, appId, columnHeadList, writeTaskType);
            }

            // 4、校验工号及入职日期
            if (empNumberSet.size() > 0) {
                // Runs only when at least one row had an employee number, and it looks only at
                // rows still in passDataRowMap.
                checkEmpNumberData(passDataRowMap, errDataList, empNumberSet, hasWorkStartDate, isMulTimeOnePeriod, columnHeadList);
            }

            // 5、校验管理组织是否正确
            Map<String, DynamicObject> adminOrgMap = null;
            if (adminOrgNumberSet.size() > 0) {
                // The map is keyed by org number, so checkAdminOrg can resolve each row's text to
                // a record.
                adminOrgMap = getAdminOrgByNumber(adminOrgNumberSet);
                checkAdminOrg(adminOrgMap, errDataList, passDataRowMap, isMulTimeOnePeriod, columnHeadList, appId);
            }

            // 6、校验基础资料字段权限
            checkBasedataPermission(passDataRowMap, errDataList, columnHeadList, appId);

            //检查缓存中是否有取消任务
            if (isCancel(cacheKey)) {
                // A cancel here discards the validated chunk unsaved. The finally block still
                // merges errors and reports success and failure counts of zero.
                return;
            }

            // 7、保存数据到临时表
            saveData(passDataRowMap, columnIndexMap, writeTaskType, adminOrgMap, hasWorkStartDate, isMulTimeOnePeriod);

            // Counts come from the rows left after all checks. For example, a chunk of 500 with 12
            // rejected rows reports 488 successes and 12 failures.
            successCount = passDataRowMap.size();
            failCount = dataRowList.size() - successCount;
        } catch (Exception e) {
            // Any exception, from a query, a conversion or the save, marks the whole chunk as
            // failed.
            logger.error(e);
            successCount = 0;
            failCount = dataRowList.size();
            // Per-row errors are dropped so each row gets exactly one entry carrying the exception
            // message. For example, a 234-row chunk starting at 1000 gets entries for indexes 1000
            // to 1233.
            errDataList.clear();
            setErrorData(dataRowList.size(), lineIndexVer, errDataList, e.getMessage());
        } finally {
            allErrDataList.addAll(errDataList);
            // Progress is reported once per chunk on every path, including cancel and failure.
            ImportTaskUtils.updateImportDataProgress(successCount, failCount, cacheKey, null);
        }
    }

    /**
     * 收集管理组织和工号用于批量查询
     */
    private void collectAdminOrgAndEmpNumber(Map<Integer, String> rowMap,
                                             List<Map<String, String>> columnHeadList,
                                             Set<String> adminOrgNumberSet,
                                             Set<String> empNumberSet) {
        // Only fixed columns are scanned; empty cells are skipped so blank values never reach the
        // look-up queries.
        for (Map<String, String> columnHead : columnHeadList) {
            if (!"0".equals(columnHead.get("itemType"))) {
                continue;
            }
            String number = columnHead.get("number");
            int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));
            String cellValue = rowMap.get(columnIndex);
            if (SWCStringUtils.isEmpty(cellValue)) {
                continue;
            }
            if ("adminorg".equals(number)) {
                // The raw cell text is collected here, before any conversion, because both
                // look-ups match on the number text.
                adminOrgNumberSet.add(cellValue);
            } else if ("empnumber".equals(number)) {
                empNumberSet.add(cellValue);
            }
        }
    }

    /**
     * Checks one row against every template column and fills passRowMap with converted values
     * keyed by column index. Each type error appends an entry for the row, while all missing
     * required fields share a single entry. It returns true only when the row had no error.
     * Basedata names for group, scene and task are also collected into the batch maps here.
     */
    private boolean checkFieldRequired(Map<Integer, String> rowMap, List<Map<String, String>> errDataList, int lineIndex,
                                       Map<Integer, Object> passRowMap, List<Map<String, String>> columnHeadList,
                                       Map<String, List<Integer>> payRollGroupMap,
                                       Map<String, List<Integer>> payRollSceneMap,
                                       Map<String, List<Integer>> calTaskMap) {
        // Messages are loaded once per row and filled with the column's display name through
        // MessageFormat.
        String requiredMsg = ResManager.loadKDString("请填写{0}。",
                "ImportTaskGuideImportService_2",
                "swc-hsas-business", new Object[0]);
        String dateErrMsg = ResManager.loadKDString("{0}格式错误。",
                "ImportTaskGuideImportService_19",
                "swc-hsas-business", new Object[0]);
        String intErrMsg = ResManager.loadKDString("{0}值不是整数。",
                "ImportTaskGuideImportService_20",
                "swc-hsas-business", new Object[0]);
        String numErrMsg = ResManager.loadKDString("{0}：数据格式填写错误。",
                "ImportTaskGuideImportService_4",
                "swc-hsas-business", new Object[0]);
        boolean hasError = false;
        Set<String> missingFieldNames = new HashSet<>(16);
        for (Map<String, String> columnHead : columnHeadList) {
            int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));
            String cellValue = rowMap.get(columnIndex);
            String fieldName = columnHead.get("name");
            String mustinput = columnHead.get("mustinput");
            // Only mustinput equal to "1" marks a column as required.
            boolean isRequired = SWCStringUtils.isNotEmpty(mustinput) && "1".equals(mustinput);
            String itemType = columnHead.get("itemType");
            String number = columnHead.get("number");

            // A required empty cell skips any type check for that column, so it produces only the
            // joined "missing" message.
            if (isRequired && SWCStringUtils.isEmpty(cellValue)) {
                missingFieldNames.add(fieldName);
                hasError = true;
                continue;
            }

            if (SWCStringUtils.isEmpty(cellValue)) {
                continue;
            }

            // Fixed columns are typed by the matching property of the temporary data entity; other
            // columns are typed by their datatypeid.
            if ("0".equals(itemType)) {
                IDataEntityProperty prop = ImportTaskUtils.getTemporaryDataFieldProperty(number);
                if (prop instanceof DateProp || prop instanceof DateTimeProp) {
                    try {
                        // Fixed date values must match the yyyy-MM-dd pattern and are stored as
                        // Date objects, which checkEmpNumberData and setFixedFieldValue rely on.
                        passRowMap.put(columnIndex, SWCDateTimeUtils.parseDate(cellValue, "yyyy-MM-dd"));
                    } catch (ParseException e) {
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(dateErrMsg, fieldName)));
                        hasError = true;
                    }
                } else if (prop instanceof IntegerProp) {
                    // Only plain digit strings pass, so "-5" and "3.0" are rejected while "007" is
                    // stored as 7.
                    if (!cellValue.matches("\\d+")) {
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(intErrMsg, fieldName)));
                        hasError = true;
                    } else {
                        try {
                            passRowMap.put(columnIndex, Integer.parseInt(cellValue));
                        } catch (NumberFormatException e) {
                            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(intErrMsg, fieldName)));
                            hasError = true;
                        }
                    }
                } else if (prop instanceof BasedataProp) {
                    // Basedata text is kept for now; the later checks replace it with an ID or
                    // remove the row.
                    passRowMap.put(columnIndex, cellValue);
                    collectBasedataForBatchCheck(number, cellValue, lineIndex,
                            payRollGroupMap, payRollSceneMap, calTaskMap);
                } else {
                    passRowMap.put(columnIndex, cellValue);
                }
                continue;
            }

            // Non-fixed columns must carry a numeric datatypeid; the value 1050 selects date
            // normalisation, and 1010 or 1020 select decimal normalisation.
            long dataTypeId = Long.parseLong(columnHead.get("datatypeid"));
            //处理日期
            if (1050L == dataTypeId) {
                try {
                    // Any date form the helper parses is rewritten as yyyy-MM-dd text. Unlike
                    // fixed date columns, the result is stored as a string.
                    cellValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(cellValue), "yyyy-MM-dd");
                    passRowMap.put(columnIndex, cellValue);
                } catch (ParseException e) {
                    errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(numErrMsg, fieldName)));
                    hasError = true;
                }
            } else if (1010L == dataTypeId
                    || 1020L == dataTypeId) {
                try {
                    BigDecimal value = new BigDecimal(cellValue);
                    // toPlainString removes exponent notation, so "1E+3" is stored as "1000" while
                    // "12.50" keeps its scale.
                    passRowMap.put(columnIndex, value.toPlainString());
                } catch (Exception e) {
                    errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(numErrMsg, fieldName)));
                    hasError = true;
                }
            } else {
                passRowMap.put(columnIndex, cellValue);
            }
        }

        // hasError is already true for these rows; this only builds their single message, for
        // example listing two missing fields as one entry.
        if (!missingFieldNames.isEmpty()) {
            String joinedNames = SWCListUtils.join(missingFieldNames, "、");
            errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(requiredMsg, joinedNames)));
        }
        return !hasError;
    }

    /**
     * 收集基础资料字段的值用于批量校验
     */
    private void collectBasedataForBatchCheck(String key, String cellValue, int lineIndex,
                                              Map<String, List<Integer>> payRollGroupMap,
                                              Map<String, List<Integer>> payRollSceneMap,
                                              Map<String, List<Integer>> calTaskMap) {
        // Only these three fixed fields go to dedicated batch checks; other basedata columns are
        // resolved later by checkBasedataPermission.
        if ("payrollgroup".equals(key)) {
            payRollGroupMap.computeIfAbsent(cellValue, k -> new ArrayList<>()).add(lineIndex);
        } else if ("payrollscene".equals(key)) {
            payRollSceneMap.computeIfAbsent(cellValue, k -> new ArrayList<>()).add(lineIndex);
        } else if ("caltask".equals(key)) {
            calTaskMap.computeIfAbsent(cellValue, k -> new ArrayList<>()).add(lineIndex);
        }
    }

    /**
     * Resolves each remaining row's employee number against current employee versions and, where
     * needed, against employment start dates. Rows whose number is unknown, or whose match is
     * ambiguous or conflicts with the date, are reported and removed.
     */
    private void checkEmpNumberData(Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList,
                                    Set<String> empNumberSet, boolean hasWorkStartDate, boolean isMulTimeOnePeriod,
                                    List<Map<String, String>> columnHeadList) {
        // With no rows left there is nothing to check, so the queries below are skipped.
        if (passDataRowMap.size() == 0) {
            return;
        }

        String notExistMsg = ResManager.loadKDString("工号不存在。",
                "ImportTaskGuideImportService_14",
                "swc-hsas-business", new Object[0]);
        String multipleMsg = ResManager.loadKDString("该工号匹配到多个雇佣记录，请填写正确的入职日期。",
                "ImportTaskGuideImportService_15",
                "swc-hsas-business", new Object[0]);
        String noMatchMsg = ResManager.loadKDString("该工号对应的雇佣记录与所导入的入职日期不匹配。",
                "ImportTaskGuideImportService_16",
                "swc-hsas-business", new Object[0]);

        //按工号查询当前版本的人员，并按工号分组
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        // addHisCurrFilter adds the current-version condition to this filter, so only current
        // employee versions are matched.
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("id,empnumber", new QFilter[]{filter});
        //key = empnumber
        Set<Long> employeeIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // More than one employee per number is the ambiguous case that needs an entry date to tell
        // the records apart.
        Map<String, List<DynamicObject>> employeeMap = result.stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        // Employment records are fetched for every matched employee ID. The map is read back with
        // the row's employee number, at the lookup a few lines below.
        Map<String, List<DynamicObject>> empentrelDataMap = ImportTaskUtils.getEmpentrelData(employeeIdSet);
        Map<Integer, Object> rowMap = null;
        int empNumberIndex = getFixColumnIndex(columnHeadList, "empnumber");
        // Either index is -1 when the template lacks that fixed column; the entry date is read
        // only when hasWorkStartDate says the column exists.
        int workStartDateIndex = getFixColumnIndex(columnHeadList, "workstartdate");
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        List<DynamicObject> empObjList = null;
        List<DynamicObject> employeeList = null;
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            rowMap = entry.getValue();
            employeeList = employeeMap.get(rowMap.get(empNumberIndex));
            empObjList = empentrelDataMap.get(rowMap.get(empNumberIndex));
            if (SWCListUtils.isEmpty(employeeList)) {
                errDataList.add(assembleErrMap(entry.getKey(), false, notExistMsg));
                errorIndexList.add(entry.getKey());
            } else {
                Date workStartDate = null;
                if (hasWorkStartDate) {
                    // The cast relies on checkFieldRequired having stored fixed date cells as
                    // Date; an empty cell yields null.
                    workStartDate = (Date) rowMap.get(workStartDateIndex);
                }
                // With one employee the date is optional, but a date that is given must match one
                // of the start dates. With several employees a date is required, for example two
                // records and a blank date give the "multiple" message.
                if (employeeList.size() == 1) {
                    if (workStartDate != null
                            && !checkIsMatchWorkStartDate(workStartDate, empObjList)) {
                        errDataList.add(assembleErrMap(entry.getKey(), false, noMatchMsg));
                        errorIndexList.add(entry.getKey());
                    }
                } else {
                    if (workStartDate == null) {
                        errDataList.add(assembleErrMap(entry.getKey(), false, multipleMsg));
                        errorIndexList.add(entry.getKey());
                    } else if (!checkIsMatchWorkStartDate(workStartDate, empObjList)) {
                        errDataList.add(assembleErrMap(entry.getKey(), false, noMatchMsg));
                        errorIndexList.add(entry.getKey());
                    }
                }
            }
        }
        // Rows are removed after the loop, because removing them during the entrySet iteration
        // would throw ConcurrentModificationException.
        for (Integer index : errorIndexList) {
            passDataRowMap.remove(index);
        }
    }

    private boolean checkIsMatchWorkStartDate(Date workStartDate, List<DynamicObject> empObjList) {
        boolean isMatch = false;
        // No employment records means no date can match, so the row is rejected as not matching.
        if (SWCListUtils.isEmpty(empObjList)) {
            return isMatch;
        }
        // Any single record with an equal start date is enough to match.
        for (DynamicObject obj : empObjList) {
            Date startDate = obj.getDate("startdate");
            if (SWCDateUtils.isEqual(workStartDate, startDate)) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * Resolves each row's admin org number to its ID and applies the data permission rule. Unknown
     * orgs and orgs outside the permission are reported and removed separately.
     */
    private void checkAdminOrg(Map<String, DynamicObject> adminOrgMap, List<Map<String, String>> errDataList,
                               Map<Integer, Map<Integer, Object>> passDataRowMap, boolean isMulTimeOnePeriod,
                               List<Map<String, String>> columnHeadList, String appId) {
        String errorMsg = ResManager.loadKDString("管理部门不存在。",
                "ImportTaskGuideImportService_12",
                "swc-hsas-business", new Object[0]);
        String noPermMsg = ResManager.loadKDString("您没有该管理部门的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_21",
                "swc-hsas-business", new Object[0]);
        int adminOrgIndex = getFixColumnIndex(columnHeadList, "adminorg");
        // Only orgs found by getAdminOrgByNumber take part; unknown numbers are handled row by row
        // below.
        Set<Long> adminOrgIdSet = adminOrgMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 批量查询有数据权限的管理组织，无权限规则时不限制
        Set<Long> permIdSet = null;
        if (!adminOrgIdSet.isEmpty()) {
            // A null rule leaves permIdSet null, which lets every found org through. This call
            // uses its own fixed app identifier rather than the appId argument.
            QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                    RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
                    "hsas_temporarydata",
                    "adminorg", "47150e89000000ac");
            if (permFilter != null) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghrf7");
                DynamicObjectCollection permData = helper.queryOriginalCollection("id",
                        new QFilter[]{new QFilter("id", "in", adminOrgIdSet), permFilter});
                permIdSet = permData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            }
        }
        List<Integer> notExistList = new ArrayList<>();
        List<Integer> noPermList = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            Map<Integer, Object> paramMap = entry.getValue();
            // The value is still the raw number text at this point; rows with an empty org are
            // left alone.
            String adminNumber = (String) paramMap.get(adminOrgIndex);
            if (SWCStringUtils.isEmpty(adminNumber)) {
                continue;
            }
            DynamicObject adminOrg = adminOrgMap.get(adminNumber);
            if (adminOrg == null) {
                notExistList.add(entry.getKey());
            } else {
                Long adminOrgId = adminOrg.getLong("id");
                if (permIdSet == null || permIdSet.contains(adminOrgId)) {
                    // The number is replaced by the Long ID in place, which is the form
                    // setFixedFieldValue stores for basedata fields.
                    paramMap.put(adminOrgIndex, adminOrgId);
                } else {
                    noPermList.add(entry.getKey());
                }
            }
        }

        // addErrorData both records the errors and removes the rows, after the loop has finished
        // iterating.
        if (!CollectionUtils.isEmpty(notExistList)) {
            addErrorData(notExistList, errDataList, passDataRowMap, errorMsg);
        }
        if (!CollectionUtils.isEmpty(noPermList)) {
            addErrorData(noPermList, errDataList, passDataRowMap, noPermMsg);
        }
    }

    /**
     * 校验基础资料字段是否存在及数据权限
     * @param passDataRowMap 通过初步校验的数据行
     * @param errDataList 错误数据
     * @param columnHeadList 列信息
     * @param appId 应用ID
     */
    private void checkBasedataPermission(Map<Integer, Map<Integer, Object>> passDataRowMap,
                                         List<Map<String, String>> errDataList,
                                         List<Map<String, String>> columnHeadList,
                                         String appId) {
        // 已有专门处理或单独批量校验的字段，跳过
        Set<String> skipFields = new HashSet<>(Arrays.asList(
                "payrollgroup",
                "payrollscene",
                "caltask",
                "adminorg"));

        // The user ID is read once; every basedata column's permission rule is evaluated for this
        // same user.
        Long userId = RequestContext.get().getCurrUserId();

        for (Map<String, String> columnHead : columnHeadList) {
            if (!"0".equals(columnHead.get("itemType"))) {
                continue;
            }

            String number = columnHead.get("number");
            // These fields are already resolved by the dedicated checks, and resolving them again
            // would look up IDs as names.
            if (skipFields.contains(number)) {
                continue;
            }

            IDataEntityProperty prop = ImportTaskUtils.getTemporaryDataFieldProperty(number);
            // Non-basedata fixed fields need no look-up and are skipped.
            if (!(prop instanceof BasedataProp)) {
                continue;
            }

            // A dotted number is cut at the first dot to get the field key the permission rule is
            // asked for.
            String fieldKey = number.contains(".") ? number.substring(0, number.indexOf('.')) : number;
            String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
            int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));
            String fieldName = columnHead.get("name");

            // 1. 收集待校验的基础资料值（来自通过初步校验的行）
            Set<String> nameSet = new HashSet<>();
            // Only rows that survived the earlier checks contribute values, so removed rows cost
            // no queries.
            for (Map<Integer, Object> rowMap : passDataRowMap.values()) {
                Object cellValue = rowMap.get(columnIndex);
                if (cellValue != null && SWCStringUtils.isNotEmpty(cellValue.toString())) {
                    nameSet.add(cellValue.toString());
                }
            }
            // A column that is empty in every remaining row needs no query.
            if (nameSet.isEmpty()) {
                continue;
            }

            // 2. 批量查询该基础资料是否存在
            SWCDataServiceHelper helper = new SWCDataServiceHelper(baseEntityId);
            List<QFilter> filters = new ArrayList<>();
            // Candidates are filtered by number for the admin org and by name otherwise, and
            // status, enable and current-version filters are added only when the base entity has
            // those properties.
            filters.add(new QFilter(SWCStringUtils.equals(baseEntityId, "haos_adminorghrf7") ? "number" : "name",
                    "in", nameSet));
            MainEntityType baseEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
            if (baseEntityType != null) {
                if (baseEntityType.getProperty("status") != null) {
                    // The calc payroll task entity is exempt from the status filter even when it
                    // has a status property.
                    if (!"hsas_calpayrolltask".equals(baseEntityId)) {
                        filters.add(new QFilter("status", "=", "C"));
                    }
                }
                if (baseEntityType.getProperty("enable") != null) {
                    filters.add(new QFilter("enable", "=", "1"));
                }
                if (baseEntityType.getProperty("iscurrentversion") != null) {
                    filters.add(BaseDataHisHelper.getHisCurrFilter());
                }
            }

            // 管理组织用编码匹配，其余用名称匹配
            boolean useNumber = SWCStringUtils.equals(baseEntityId, "haos_adminorghrf7");
            // The admin org column itself is skipped above, so this applies to other columns whose
            // base entity is the admin org; their values are keyed by number.
            String matchField = useNumber ? "number" : "name";

            DynamicObjectCollection allData = helper.queryOriginalCollection(
                    "id," + matchField, filters.toArray(new QFilter[0]));
            // When two records share a key, the first one returned is kept; for example, two
            // records named "X" both map to the first one's ID.
            Map<String, Long> matchMap = allData.stream().collect(
                    Collectors.toMap(
                            obj -> obj.getString(matchField),
                            obj -> obj.getLong("id"),
                            (k1, k2) -> k1));

            // 3. 查询有权限的ID集合，无权限规则时不限制
            QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
                    userId, "/UHMBBGZQ65X", "hsas_temporarydata",
                    fieldKey, "47150e89000000ac");
            Set<Long> permIdSet = null;
            // With no rule, or nothing found, permIdSet stays null and every found record counts
            // as permitted.
            if (permFilter != null && !matchMap.isEmpty()) {
                Set<Long> idSet = new HashSet<>(matchMap.values());
                DynamicObjectCollection permData = helper.queryOriginalCollection(
                        "id", new QFilter[]{new QFilter("id", "in", idSet), permFilter});
                permIdSet = permData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            }

            // 提示信息
            String notExistMsg = ResManager.loadKDString("{0}不存在。",
                    "ImportTaskGuideImportService_22",
                    "swc-hsas-business", new Object[0]);
            // Messages are formatted with this column's display name, so errors from different
            // columns stay distinguishable.
            notExistMsg = MessageFormat.format(notExistMsg, fieldName);
            String noPermMsg = ResManager.loadKDString("您没有该{0}的数据权限，请检查后重新填写。",
                    "ImportTaskGuideImportService_23",
                    "swc-hsas-business", new Object[0]);
            noPermMsg = MessageFormat.format(noPermMsg, fieldName);

            // 4. 逐行校验
            List<Integer> notExistList = new ArrayList<>();
            List<Integer> noPermList = new ArrayList<>();
            for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
                Object cellValue = entry.getValue().get(columnIndex);
                if (cellValue == null || SWCStringUtils.isEmpty(cellValue.toString())) {
                    continue;
                }

                // The row value is matched as text against the keys of the look-up result.
                Long id = matchMap.get(cellValue.toString());
                if (id == null) {
                    notExistList.add(entry.getKey());
                } else if (permIdSet != null && !permIdSet.contains(id)) {
                    noPermList.add(entry.getKey());
                } else {
                    // The text is replaced by the Long ID so setFixedFieldValue stores it; rows
                    // rejected here keep their text but are removed below.
                    entry.getValue().put(columnIndex, id);
                }
            }

            if (!CollectionUtils.isEmpty(notExistList)) {
                addErrorData(notExistList, errDataList, passDataRowMap, notExistMsg);
            }
            if (!CollectionUtils.isEmpty(noPermList)) {
                addErrorData(noPermList, errDataList, passDataRowMap, noPermMsg);
            }
        }
    }

    /**
     * Resolves calc task names to tasks of the matching task type, then checks that the task's
     * payroll group belongs to orgId. It also checks data permission on the task's group and
     * scene. Rows passing every check receive the task, group and scene IDs.
     */
    private void checkCalTaskIsExist(Map<String, List<Integer>> calTaskNameMap, List<Map<String, String>> errDataList,
                                     Map<Integer, Map<Integer, Object>> passDataRowMap,
                                     Long orgId, String appId, List<Map<String, String>> columnHeadList,
                                     String writeTaskType) {
        //查询所有的核算任务名称
        Map<String, DynamicObject> calTaskMap = getCalTaskByName(calTaskNameMap, writeTaskType);

        // Despite its name, this holds the caltask column index, which later receives the task ID.
        int sceneColumnIndex = getFixColumnIndex(columnHeadList, "caltask");
        String taskNotExistMsg = ResManager.loadKDString("薪资核算任务不存在或者已废弃。",
                "ImportTaskGuideImportService_11",
                "swc-hsas-business", new Object[0]);
        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。",
                "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[0]);
        DynamicObject calTask;

        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        Set<Long> payRollSceneIdSet = new HashSet<>(16);
        Map<String, List<Integer>> checkPassDataMap = new HashMap<>(calTaskNameMap.size());
        for (Map.Entry<String, List<Integer>> entry : calTaskNameMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, taskNotExistMsg);
                continue;
            }
            // 核算任务存在，判断任务组织与所选组织是否相等
            if (!SWCObjectUtils.equals(orgId, calTask.getLong("payrollgroup.org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }
            // IDs are collected only from tasks that passed the org check, so the permission
            // queries cover just those.
            payRollGroupIdSet.add(calTask.getLong("payrollgroup.id"));
            payRollSceneIdSet.add(calTask.getLong("payrollscene.id"));
            checkPassDataMap.put(entry.getKey(), entry.getValue());
        }
        // If every name failed, the permission queries are skipped.
        if (checkPassDataMap.size() == 0) {
            return;
        }

        DynamicObjectCollection payRollData = getHasPermPayRollGroupData(payRollGroupIdSet, appId);
        DynamicObjectCollection paySceneData = getHasPermsPayRollSceneData(payRollSceneIdSet, appId);

        // The sets are replaced by the permitted IDs only, and the loop below tests membership in
        // them.
        payRollGroupIdSet = payRollData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        payRollSceneIdSet = paySceneData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        String noPayRollGroupPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[0]);
        String noPayRollScenePermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[0]);

        Map<Integer, Object> rowMap = null;
        for (Map.Entry<String, List<Integer>> entry : checkPassDataMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                continue;
            }
            // 判断薪资核算组是否有权限
            if (!payRollGroupIdSet.contains(calTask.getLong("payrollgroup.id"))
                    && calTask.getLong("payrollgroup.id") != 0) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollGroupPermMsg);
                continue;
            }
            // 判断薪资核算场景是否有权限
            if (!payRollSceneIdSet.contains(calTask.getLong("payrollscene.id"))
                    && calTask.getLong("payrollscene.id") != 0) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollScenePermMsg);
                continue;
            }
            // 设置薪资核算组、薪资核算场景、薪资核算任务到每一条数据
            for (Integer lineIndex : entry.getValue()) {
                // A row may already have been removed by the group or scene check, so its null
                // entry is skipped.
                rowMap = passDataRowMap.get(lineIndex);
                if (rowMap == null) {
                    continue;
                }
                // Slots -1, -2 and -3 carry the task's group, scene and task IDs for saveData,
                // which uses them only for fields not already set.
                rowMap.put(-1, calTask.getLong("payrollgroup.id"));
                rowMap.put(-2, calTask.getLong("payrollscene.id"));
                rowMap.put(-3, calTask.getLong("id"));
                if (rowMap != null) {
                    // The caltask cell is replaced by the task ID, which setFixedFieldValue then
                    // stores directly.
                    rowMap.put(sceneColumnIndex, calTask.getLong("id"));
                }
            }
        }
    }

    /**
     * Records one error per row index and removes that row; an index already removed still gets an
     * error entry.
     */
    private void addErrorData(List<Integer> lineIndexList, List<Map<String, String>> errDataList,
                              Map<Integer, Map<Integer, Object>> passDataRowMap, String msg) {
        for (Integer index : lineIndexList) {
            errDataList.add(assembleErrMap(index, false, msg));
            passDataRowMap.remove(index);
        }
    }

    /**
     * 根据核算任务名称查询薪资核算任务
     */
    private Map<String, DynamicObject> getCalTaskByName(Map<String, List<Integer>> calTaskMap, String writeTaskType) {
        // 根据名称查询薪资核算任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // payrollgroup.org.id is fetched so the org check needs no further query.
        String fields = "id,name,payrollgroup.id,payrollscene.id,payrollgroup.org.id";
        QFilter qFilter = new QFilter("name", "in", calTaskMap.keySet());
        // Tasks in the disused state are excluded, so their names fail as not existing.
        qFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // A history data import matches only tasktype "2"; every other write task type matches "0"
        // or "1".
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            qFilter.and("tasktype", "=", "2");
        } else {
            qFilter.and("tasktype", "in", new String[]{"0", "1"});
        }
        DynamicObjectCollection calTaskData = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // When two tasks share a name, the first one returned is kept.
        return calTaskData.stream().collect(Collectors.toMap(obj -> obj.getString("name"),
                obj -> obj, (k1, key2) -> k1));
    }

    private Map<String, DynamicObject> getAdminOrgByNumber(Set<String> adminOrgNumberSet) {
        // An empty input gives an empty map without querying.
        if (adminOrgNumberSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghrf7");
        // Only current versions with status "C" and the given otclassify value are matched, by
        // number.
        QFilter filter = new QFilter("number", "in", adminOrgNumberSet);
        filter.and("status", "=", "C");
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        //管理组织分类
        filter.and("otclassify", "=", 1010L);
        DynamicObjectCollection adminOrgs = helper.queryOriginalCollection("id,name,number", new QFilter[]{filter});
        // The result is keyed by org number, matching the raw cell text collected from the rows.
        return adminOrgs.stream()
                .collect(Collectors.toMap(adminOrg -> adminOrg.getString("number"), adminOrg -> adminOrg));
    }

    /**
     * Adds one entry per row with consecutive indexes from lineIndexVer, so a chunk of size n
     * starting at k covers k to k+n-1.
     */
    private void setErrorData(int size, int lineIndexVer, List<Map<String, String>> errDataList, String errorMsg) {
        for (int i = 0; i < size; i++) {
            errDataList.add(assembleErrMap(lineIndexVer, false, errorMsg));
            lineIndexVer++;
        }
    }

    /**
     * Resolves payroll scene names to records, then checks data permission and that the scene's
     * org equals orgId, in that order. Rows failing any step are reported and removed, and the
     * rest receive the scene ID in the scene column.
     */
    private void checkPayRollScene(Map<String, List<Integer>> payRollSceneMap, Map<Integer, Map<Integer, Object>> passDataRowMap,
                                   List<Map<String, String>> errDataList, Long orgId, String appId,
                                   List<Map<String, String>> columnHeadList) {
        if (payRollSceneMap.size() == 0) {
            return;
        }
        int sceneColumnIndex = getFixColumnIndex(columnHeadList, "payrollscene");

        // The names come from checkFieldRequired; only enabled, current scenes with status "C" can
        // match.
        Map<String, DynamicObject> nameMap = getPayRollSceneData(payRollSceneMap.keySet());
        String msg = ResManager.loadKDString("薪资核算场景不存在。",
                "ImportTaskGuideImportService_6",
                "swc-hsas-business", new Object[0]);
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算场景的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[0]);

        String orgNotEqualMsg = ResManager.loadKDString("薪资核算场景与算发薪管理组织不匹配。",
                "ImportTaskGuideImportService_24",
                "swc-hsas-business", new Object[0]);
        //查询数据权限
        Set<Long> payRollScenneIdSet = nameMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // The permission query covers only the scenes that were found, using the appId argument.
        DynamicObjectCollection result = getHasPermsPayRollSceneData(payRollScenneIdSet, appId);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        DynamicObject payRollSceneObj;
        Long payRollSceneId = null;
        for (Map.Entry<String, List<Integer>> entry : payRollSceneMap.entrySet()) {
            payRollSceneObj = nameMap.get(entry.getKey());
            if (payRollSceneObj == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }
            payRollSceneId = payRollSceneObj.getLong("id");
            // A scene outside the permitted set fails here before its org is compared, so it gets
            // the permission message rather than the org message.
            if (!hasPermIdSet.contains(payRollSceneId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }

            if (!SWCObjectUtils.equals(orgId, payRollSceneObj.getLong("org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }

            //设置薪资核算场景到每一条数据
            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // The scene column's name is replaced by the ID; rows already removed by
                    // earlier checks are skipped.
                    rowMap.put(sceneColumnIndex, payRollSceneId);
                }
            }
        }
    }

    /**
     * 根据薪资场景名称查询薪资场景
     */
    private Map<String, DynamicObject> getPayRollSceneData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // Only current, enabled scenes with status "C" are returned; the filter is built by
        // chaining conditions onto one QFilter.
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        String fields = "id,name,org.id";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // Keyed by name, and when two scenes share a name the first one is kept.
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("name"),
                obj -> obj, (k1, k2) -> k1));
    }

    /**
     * 校验薪资场景数据权限
     */
    private DynamicObjectCollection getHasPermsPayRollSceneData(Set<Long> payRollScenneIdSet, String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // A null rule means no data restriction, so the query returns every scene in the ID set.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, "hsas_temporarydata",
                "payrollscene", "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollScenneIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        // Only IDs are fetched, because callers need nothing but membership tests.
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * 根据薪资核算组名称查询薪资核算组
     */
    private DynamicObjectCollection getPayRollGroupData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Same selection rules as for scenes: current, enabled, status "C", matched by name.
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        //返回结果:id,name,org.id
        String fields = "id,name,org.id";
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
    }

    /**
     * 校验薪资核算组数据权限
     */
    private DynamicObjectCollection getHasPermPayRollGroupData(Set<Long> payRollGroupIdSet, String appId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // The rule is asked for the payrollgroup field of hsas_temporarydata under the caller's
        // appId, and a null rule leaves the ID filter alone.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, "hsas_temporarydata",
                "payrollgroup", "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollGroupIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[]{filter});
    }

    /**
     * Resolves payroll group names to records, checks data permission and that the group's org
     * equals orgId, and writes the group ID into the group column of passing rows. Rows failing
     * any step are reported and removed.
     */
    private void checkPayRollGroup(Map<String, List<Integer>> payRollGroupMap, Map<Integer, Map<Integer, Object>> passDataRowMap,
                                   List<Map<String, String>> errDataList, Long orgId, String appId,
                                   List<Map<String, String>> columnHeadList) {
        if (payRollGroupMap.size() == 0) {
            return;
        }
        // The group column index is where the resolved ID is written.
        int groupColumnIndex = getFixColumnIndex(columnHeadList, "payrollgroup");
        DynamicObjectCollection result = getPayRollGroupData(payRollGroupMap.keySet());
        // The result is keyed by name so each distinct name from the rows can be matched to its
        // record.
        Map<String, DynamicObject> payRollMap = result.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj, (k1, k2) -> k1));
        String msg = ResManager.loadKDString("薪资核算组不存在。",
                "ImportTaskGuideImportService_5",
                "swc-hsas-business", new Object[0]);
        String noPermMsg = ResManager.loadKDString("您没有该薪资核算组的数据权限，请检查后重新填写。",
                "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[0]);
        Set<Long> idSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // result is reused for the permitted subset, and only its IDs are kept.
        result = getHasPermPayRollGroupData(idSet, appId);
        Set<Long> hasPermIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        //校验薪资核算组与算发薪管理组织不匹配
        String orgNotEqualMsg = ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。",
                "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[0]);

        DynamicObject payRollObj;
        Long payRollGroupId = null;
        for (Map.Entry<String, List<Integer>> entry : payRollGroupMap.entrySet()) {
            payRollObj = payRollMap.get(entry.getKey());
            if (payRollObj == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }
            payRollGroupId = payRollObj.getLong("id");
            // Existence is checked first, then permission, then org, and each row gets only the
            // first message that applies.
            if (!hasPermIdSet.contains(payRollGroupId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }

            if (!SWCObjectUtils.equals(orgId, payRollObj.getLong("org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }

            //设置薪资核算组到每一条数据
            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // Rows missing from passDataRowMap have already failed an earlier check and
                    // are not revived.
                    rowMap.put(groupColumnIndex, payRollGroupId);
                }
            }
        }
    }

    /**
     * Normalises non-fixed column values with the same date and decimal rules as
     * checkFieldRequired. It walks columnIndexMap, where one column index can carry several heads,
     * writes results into passRowMap and returns false if any value failed.
     */
    private boolean checkItemValue(Map<Integer, List<Map<String, String>>> columnIndexMap, Map<Integer, Object> passRowMap,
                                   List<Map<String, String>> errDataList, int lineIndex, Map<Integer, String> rowMap) {
        String itemValue = null;
        String itemName = null;
        //是否通过校验
        boolean isPass = true;
        String msg = ResManager.loadKDString("{0}：数据格式填写错误。",
                "ImportTaskGuideImportService_4",
                "swc-hsas-business", new Object[0]);
        // 获取  每个数据列 的值
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            // Empty cells are skipped without error; required checks are not made here.
            itemValue = rowMap.get(entry.getKey());
            if (SWCStringUtils.isEmpty(itemValue)) {
                continue;
            }

            // 一列中不同的列头信息
            for (Map<String, String> itemMap : entry.getValue()) {
                // Each head of a column is checked with its own data type, so a later head's
                // conversion overwrites an earlier one in passRowMap.
                long dataTypeId = Long.parseLong(itemMap.get("datatypeid"));
                itemName = itemMap.get("name");

                //处理日期
                if (1050L == dataTypeId) {
                    try {
                        // The value is rewritten to yyyy-MM-dd before the next head of the same
                        // column sees it.
                        itemValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemValue), "yyyy-MM-dd");
                        passRowMap.put(entry.getKey(), itemValue);
                    } catch (ParseException e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else if (1010L == dataTypeId
                        || 1020L == dataTypeId) {
                    try {
                        // BigDecimal accepts signed and exponent forms; anything else raises an
                        // exception that becomes a format error.
                        BigDecimal value = new BigDecimal(itemValue);
                        passRowMap.put(entry.getKey(), value.toPlainString());
                    } catch (Exception e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else {
                    passRowMap.put(entry.getKey(), itemValue);
                }
            }
        }
        return isPass;
    }

    /**
     * Returns the column index of a fixed column by its number, or -1 when the template has no
     * such fixed column.
     */
    private int getFixColumnIndex(List<Map<String, String>> columnHeadList, String number) {
        for (Map<String, String> col : columnHeadList) {
            if ("0".equals(col.get("itemType"))
                    && number.equals(col.get("number"))) {
                return Integer.parseInt(col.get("columnIndex"));
            }
        }
        return -1;
    }

    /**
     * 构建列信息
     *
     * @param columnList 列数据列表，及实体字段项
     * @return valueMap<列次, List<列数据>>
     */
    private Map<Integer, List<Map<String, String>>> buildColumnIndexMap(List<Map<String, String>> columnList) {
        // Only non-fixed columns are kept, grouped by column index, for getItemEntryList, the
        // error export and checkItemValue.
        Map<Integer, List<Map<String, String>>> columnIndexMap = new HashMap<>(columnList.size());
        for (Map<String, String> obj : columnList) {
            if ("0".equals(obj.get("itemType"))) {
                continue;
            }
            int columnIndex = Integer.parseInt(obj.get("columnIndex"));
            // Several heads can share one column index, so each index maps to a list rather than a
            // single head.
            columnIndexMap.computeIfAbsent(columnIndex, k -> new ArrayList<>(10)).add(obj);
        }
        return columnIndexMap;
    }

    /**
     * 检验excel跟模板是否一致，不能删除列
     */
    private void checkExcelTemplate(List<Map<Integer, String>> dataHeadList,
                                    Set<String> errDataList, List<Map<String, String>> columnList) {

        //读取表头
        Map<Integer, String> dataHeadMap = dataHeadList.get(0);

        for (Map<String, String> columnHead : columnList) {
            int columnIndex = Integer.parseInt(columnHead.get("columnIndex"));
            String fieldName = columnHead.get("name");
            String mustinput = columnHead.get("mustinput");
            // A required column is marked by an asterisk in front of its header text.
            boolean isRequired = SWCStringUtils.isNotEmpty(mustinput) && "1".equals(mustinput);

            String excelName = dataHeadMap.get(columnIndex);
            // A blank or missing header cell at the template's column index counts as a deleted
            // column.
            if (SWCStringUtils.isEmpty(excelName)) {
                errDataList.add(fieldName);
                continue;
            }

            // For example, a required column named "Name" must have the header "*Name", and an
            // optional one just "Name"; any other text is reported.
            String expectedName = isRequired ? "*" + fieldName : fieldName;
            if (!excelName.equals(expectedName)) {
                errDataList.add(fieldName);
            }

        }

    }

    /**
     * Builds one error entry: the message, an isAll flag that every caller here sets to "0", and
     * the global row index as a string.
     */
    private Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String msg) {
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("errMsg", msg);
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    private void readExcelData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList, int headIndex)
            throws KDBizException {
        // The uploaded file is read from the attachment file service by its URL.
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = service.getInputStream(this.url)) {
            new ExcelReader().read(in, new SheetHandler() {
                public void handleRow(ParsedRow row) {
                    // Rows above the header row are ignored; only the row whose number equals
                    // headIndex is taken as the header.
                    if (row.getRowNum() == headIndex) {
                        dataHeadList.add(row.getData());
                    } else if (row.getRowNum() > headIndex && row.getData().size() > 0) {
                        dataRowList.add(row.getData());
                    }

                }
            });
        } catch (Throwable e) {
            logger.error("parse excel error,", e);
            // Any Throwable, including a failure to open the file, is wrapped with its full stack
            // trace as the message.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }
}
