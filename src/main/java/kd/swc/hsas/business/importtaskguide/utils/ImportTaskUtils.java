/*
 * Builds and uses the column layout of a salary data import and tracks the import's progress.
 * getColumnHeadList reads a migration template's entry rows in sequence order. It resolves each
 * item's name and number from the entity for its type and returns one header map per column,
 * cached per import task and template. getItemEntryList then turns a parsed row into item entries
 * using the "id", "datatypeid" and "itemType" values of those header maps. The remaining helpers
 * do the following: recompute an import task's status and count from its temporary rows; add batch
 * counts to the shared app cache and report percent progress to a background task; build
 * verification detail objects; and query dates and employment records.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导入任务工具类
 */
public class ImportTaskUtils {

    /**
     * Key prefixes for template item type codes: getColumnHeadList maps "0" to FIX, "4" to FT, "1"
     * to SL, "3" to BS and "2" to SP, then appends the item id, so type "1" with id 123 gives the
     * key "sl123".
     */
    public static final String FIX = "fix";

    public static final String FT = "ft";

    public static final String SL = "sl";

    public static final String BS = "bs";

    public static final String SP = "sp";

    /**
     * 将单元格列字母标识的字符串转换为数字,如A转换为 0, B 转换为 1, C 转换为 2, ...
     *
     * @param columnTitle 列名
     * @return 对应的数字
     */
    public static int getExcelRowIndexByTitle(String columnTitle) {
        // Null input throws here, and an empty string returns -1.
        int length = columnTitle.length();
        int num = 0;
        for (int i = 0; i < length; i++) {
            // Reads the letters as base 26 with 'A' (65) as 1, so "AB" gives 1*26+2 = 28 and
            // returns 27, a zero-based column index. Only uppercase letters give meaningful
            // results.
            num = num * 26 + (columnTitle.charAt(i) - 65 + 1);
        }
        return num - 1;
    }


    /**
     * 根据迁移模板id获取迁移模板数据
     *
     * @param migrationTplId 迁移模板id
     * @param fields         查询字段
     * @param qFilter        过滤条件
     * @return 查询结果
     */
    public static DynamicObject getMigrationTplData(Long migrationTplId, String fields, QFilter qFilter) {

        // Reads a single template header record; the caller chooses which fields are loaded.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");

        QFilter filter = new QFilter("id", "=", migrationTplId);
        // 可自行传入额外的过滤条件
        if (qFilter != null) {
            filter.and(qFilter);
        }

        return helper.queryOne(fields, new QFilter[]{filter});
    }


    /**
     * 获取迁移模板引入对象组成的单元格头部列表,其中由固定字段的字段编码(number)作为key,
     * 其他字段的key由类型+引入对象id组成
     *
     * @param migrationtplId 迁移模板id
     * @param importTaskId   导入任务id
     * @return [{
     * key: "key",     // 单元格key
     * columnIndex: "2",      // 从0开始的excel单元格列坐标
     * name:  "name",        // 引入对象名称
     * datatypeid:  "790115747265056768",    // 数据类型id
     * id:    "12345",        // 引入对象id
     * comment:  "desc"       // 描述
     * }]
     */
    public static List<Map<String, String>> getColumnHeadList(Long migrationtplId, Long importTaskId) {

        List<Map<String, String>> columnHeadList = new ArrayList<>(10);
        // The cache is used only when both ids are non-null and non-zero. The key joins task and
        // template, so task 5 with template 9 uses "5_9". A hit returns the stored list as it was
        // first built, without re-reading the template.
        if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache = SWCAppCache.get(cacheKey);
            String json = appCache.get("columnHeadList", String.class);
            if (SWCStringUtils.isNotEmpty(json)) {
                // Deserialized as a plain List of maps; the entries carry the string values
                // written at the end of this method.
                return (List<Map<String,String>>)SerializationUtils.fromJsonString(json, List.class);
            }
        }

        // 根据迁移模板id获取迁移模板数据
        DynamicObjectCollection list = getMigrationTplDataList(migrationtplId);
        // With no template entry rows there are no columns, and nothing is cached.
        if (list.isEmpty()) {
            return columnHeadList;
        }
        // 定义对象类型简写与单元格key前缀的映射
        Map<String, String> typePrefixMap = new HashMap<>(16);
        // 定义对象类型简写与实体id(简写)的映射
        Map<String, String> typeEntityMap = new HashMap<>(16);

        typePrefixMap.put("0", FIX);
        typePrefixMap.put("4", FT);
        typePrefixMap.put("1", SL);
        typePrefixMap.put("3", BS);
        typePrefixMap.put("2", SP);

        // Entities that supply the name and number for each type code; the code sets must match
        // typePrefixMap, or the lookup below gets a null entity id.
        typeEntityMap.put("4", "hsbs_fetchitem");
        typeEntityMap.put("1", "hsbs_salaryitem");
        typeEntityMap.put("3", "hsbs_bizitem");
        typeEntityMap.put("2", "hsbs_supportitem");
        typeEntityMap.put("0", "hsbs_fixedfield");


        // 用于存放对象类型简写与引入对象id集合的映射关系
        Map<String, Set<Long>> typeItemSetMap = new HashMap<>(16);
        // 根据对象类型分组,并存放引入对象id
        String itemType;
        Long itemId;
        String prefix;
        // keyOrder keeps template row order, which the final loop uses to order the result; the
        // maps hold per-key column data. If two rows share type and id, the key is listed twice
        // while the maps keep only the later row's values.
        List<String> keyOrder = new ArrayList<>(list.size());
        Map<String, Integer> indexMap = new HashMap<>(list.size());
        Map<String, String> commentMap = new HashMap<>(list.size());
        Map<String, String> datatypeMap = new HashMap<>(list.size());
        Map<String, String> mustinputMap = new HashMap<>(list.size());
        for (DynamicObject obj : list) {
            itemType = obj.getString("hsas_migrationtplent.itemtype");
            itemId = obj.getLong("hsas_migrationtplent.itemid");
            prefix = typePrefixMap.get(itemType);
            // Rows whose item type has no prefix are skipped and never become columns.
            if (prefix == null) {
                continue;
            }
            String keyStr = prefix + itemId;
            keyOrder.add(keyStr);
            // Converts the template's column letters to a zero-based index, so "C" becomes 2.
            indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));// 列编号转换为列坐标
            commentMap.put(keyStr, obj.getString("hsas_migrationtplent.comment"));// 列备注
            datatypeMap.put(keyStr, String.valueOf(obj.getLong("hsas_migrationtplent.datatype"))); // 列类型id
            mustinputMap.put(keyStr, obj.getString("hsas_migrationtplent.mustinput"));
            // Groups item ids by type so that each entity is queried once below.
            typeItemSetMap.computeIfAbsent(itemType, k -> new HashSet<>(16)).add(itemId);

        }

        // 用于逐类型根据id获取对象实体
        Map<String, Map<String, String>> itemMap = new HashMap<>(list.size());
        // One query per item type; itemMap is keyed by prefix plus id, the same key as keyOrder.
        for (Map.Entry<String, Set<Long>> entry : typeItemSetMap.entrySet()) {
            itemType = entry.getKey(); // 对象类型
            Set<Long> itemIdSet = entry.getValue();
            prefix = typePrefixMap.get(itemType);
            // 根据不同的类型id从不同的实体中取name
            String entityId = typeEntityMap.get(itemType);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
            // An id with no matching row in its entity produces no itemMap entry, so its column is
            // dropped in the final loop.
            DynamicObjectCollection result = helper.queryOriginalCollection("id,name,number", new QFilter[]{new QFilter("id", "in", itemIdSet)});
            for (DynamicObject obj : result) {
                itemId = obj.getLong("id");
                String keyStr = prefix + itemId;
                Map<String, String> tempMap = new HashMap<>(16);
                tempMap.put("name", obj.getString("name"));
                tempMap.put("number", obj.getString("number"));
                tempMap.put("datatypeid", datatypeMap.getOrDefault(keyStr, ""));
                tempMap.put("id", String.valueOf(itemId));
                // Fixed fields use their own number as the column key instead of the prefixed id;
                // result here holds the hsbs_fixedfield rows that are searched for it.
                tempMap.put("key", "0".equals(itemType) ? getFixColumnKeyByItemId(itemId, result) : keyStr);
                tempMap.put("itemType", itemType);
                tempMap.put("comment", commentMap.get(keyStr));
                tempMap.put("mustinput", mustinputMap.getOrDefault(keyStr, ""));
                itemMap.put(keyStr, tempMap);
            }
        }

        // 根据分组,封装getColumnHeadList返回值
        if (itemMap.isEmpty()) {
            return columnHeadList;
        }

        // 根据 keyOrder 排序并添加到 columnHeadList 中
        for (String key : keyOrder) {
            // Keys whose item was not found are skipped, which keeps only resolved columns in
            // template order.
            Map<String, String> tempMap = itemMap.get(key);
            if (tempMap == null) {
                continue;
            }
            // Written onto the shared header map, so a duplicated key adds the same map twice,
            // with the later row's column index.
            tempMap.put("columnIndex", String.valueOf(indexMap.get(key)));
            columnHeadList.add(tempMap);
        }
        // Stores the finished list as JSON under the same task_template key that the start of this
        // method reads.
        if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache1 = SWCAppCache.get(cacheKey);
            appCache1.put("columnHeadList", SerializationUtils.toJsonString(columnHeadList));
        }
        return columnHeadList;
    }

    /**
     * 根据引入对象的id从固定字段实体(hsbs_fixedfield)中获取其对应的单元格key(number)的值
     *
     * @param itemId         引入对象id
     * @param fixedFieldList 固定字段类型的引入对象数据集合
     * @return 引入对象id对应的单元格key(number)的值
     */
    private static String getFixColumnKeyByItemId(Long itemId, DynamicObjectCollection fixedFieldList) {
        // Linear search over the fixed-field rows; returns null when the id is absent, which
        // leaves the header's key null.
        for (DynamicObject fixedField : fixedFieldList) {
            if (itemId.equals(fixedField.getLong("id"))) {
                return fixedField.getString("number");
            }
        }
        return null;
    }


    /**
     * 从临时表字段获取其属性
     *
     * @param columnKey
     * @return
     */
    public static IDataEntityProperty getTemporaryDataFieldProperty(String columnKey) {
        // Empty or null keys have no property.
        if (SWCStringUtils.isEmpty(columnKey)) {
            return null;
        }
        // Only the part before the first dot names the field, so "caltask.name" looks up
        // "caltask".
        String fieldKey = columnKey.contains(".") ? columnKey.substring(0, columnKey.indexOf('.')) : columnKey;
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hsas_temporarydata");
        if (entityType == null) {
            return null;
        } else {
            // Returns whatever the metadata holds for that field, or null when the entity is
            // unavailable.
            return entityType.getProperty(fieldKey);
        }
    }


    /**
     * 根据迁移模板ID获取迁移模板数据
     *
     * @param migrationtplId 迁移模板ID
     * @return 迁移模板数据
     */
    private static DynamicObjectCollection getMigrationTplDataList(Long migrationtplId) {
        // 查询字段
        String fields = "hsas_migrationtplent.itemtype,hsas_migrationtplent.itemid,"// 对象(itemtype) - 类型(itemid)
                + "hsas_migrationtplent.matchcolumn,"// 列编号
                + "hsas_migrationtplent.comment,"// 列备注
                + "hsas_migrationtplent.datatype,"// 列数据类型
                + "hsas_migrationtplent.mustinput";// 必须填写

        // 过滤条件
        QFilter qFilter = new QFilter("id", "=", migrationtplId);

        // Each result row is one template entry; sorting by the entry seq fixes the column order
        // that getColumnHeadList relies on.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        // 按分录序号排序
        return helper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "hsas_migrationtplent.seq asc");
    }

    /**
     * 拼接日期条件
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static QFilter getDateFilter(Date startDate, Date endDate) {
        // Widens the range to whole days: the start moves to 00:00:00 and the end to 23:59:59.
        startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");

        // Selects records whose validity period overlaps the range: they start (bsed) on or before
        // the end, and either end (bsled) on or after the start or have no end.
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter bsledFilter = new QFilter("bsled", ">=", startDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * 根据导入任务下的临时数据更新导入任务状态和数量
     *
     * @param importTaskId importTaskId
     */
    public static void updateImportTaskStatus(Long importTaskId) {
        // The task's status is derived only from its rows in hsas_temporarydata.
        SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter f2 = new QFilter("importtask", "=", importTaskId);
        int count = temporaryHelper.count(new QFilter[]{f2});
        // 没有临时数据时,将importtask任务实体的taskstatus字段设置为"0"
        if (count == 0) {
            // With no temporary rows the status is set to "0" and the count to 0.
            updateImportTaskByDelete(importTaskId, "0", count);
            return;
        }

        QFilter qf3 = new QFilter("datastatus", "=", "5");
        // Counts the rows with datastatus "5", which the comment above treats as written.
        int writedCount = temporaryHelper.count(new QFilter[]{f2, qf3});

        // 将importtask任务实体的taskstatus字段设置为全部已写入
        if (count == writedCount) {
            // When every row is written the status becomes "2"; otherwise the status is unchanged
            // and only the count is refreshed.
            updateImportTaskByDelete(importTaskId, "2", count);
            return;
        }

        // 更新导入任务实体数量
        updateImportTaskByDelete(importTaskId, null, count);
    }

    /**
     * 更新导入任务实体
     *
     * @param importTaskId importTaskId
     * @param taskStatus   taskStatus
     * @param count        count
     */
    private static void updateImportTaskByDelete(Long importTaskId, String taskStatus, int count) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        // A null status leaves taskstatus as it is; count, modify time and modifier are always
        // written.
        if (taskStatus != null) {
            task.set("taskstatus", taskStatus);
        }
        // 更新数量
        task.set("count", count);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }

    /**
     * 更新导入任务状态
     *
     * @param importTaskId importTaskId
     * @param taskStatus   taskStatus
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        // Overwrites the status unconditionally; unlike the counting variant, the row count is not
        // touched.
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }


    /**
     * 更新校验任务信息
     *
     * @param successCount
     * @param failCount
     * @param verifyRecordId
     */
    public static synchronized boolean updatePreDaalProgress(int successCount, int failCount, Long verifyRecordId) {
        // Static synchronized, so callers in one JVM take turns. Each call reads the stored
        // counts, adds its batch and writes them back, and no increment is lost between the read
        // and the write.
        boolean isFinish = false;
        // 更新校验任务中 成功数 目标数 状态 后台任务progress
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        String fields = "id,failcount,sucesscount,totalcount,endtime,status,modifytime";
        DynamicObject result = helper.queryOne(fields, verifyRecordId);

        // The stored counts plus this batch; for example, 40 stored successes plus a batch of 10
        // gives 50.
        int dbSuccCount = result.getInt("sucesscount") + successCount;
        int dbFailCount = result.getInt("failcount") + failCount;
        int sumCount = dbSuccCount + dbFailCount;
        int totalCount = result.getInt("totalcount");
        int progress = 0;
        // Completion needs an exact match with totalcount. A sum that passes the total without
        // hitting it never sets the end time or status "2".
        if (sumCount == totalCount) {
            //校验任务数据完毕
            isFinish = true;
            // 设置结束时间
            result.set("endtime", new Date());
            result.set("status", "2");
        }
        result.set("sucesscount", dbSuccCount);
        result.set("failcount", dbFailCount);
        result.set("modifytime", new Date());
        helper.updateOne(result);

        // Mirrors the running counts under "datapredeal_cache_<record id>", the same cache that
        // isCancelPreDeal reads.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));
        appCache.put("successCount", dbSuccCount);
        appCache.put("failCount", dbFailCount);

        // 更新进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));

        // Progress is reported only when a background task id was stored under
        // "bggroud_taskid_<record id>".
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            if (isFinish) {
                progress = 100;
            } else {
                // Integer division rounds down, so 199 of 200 gives 99. Below the total the
                // quotient is always under 100. The clamp only affects a sum that has passed the
                // total, so that 100 stays reserved for the finished case.
                progress = sumCount * 100 / totalCount;
                progress = progress == 100 ? 99 : progress;
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
        return isFinish;
    }

    /**
     * 更新导入进度
     *
     * @param successCount
     * @param failCount
     * @param cacheKey
     * @param fileUrl
     */
    public static synchronized void updateImportDataProgress(int successCount, int failCount, String cacheKey, String fileUrl) {

        // 获取失败导入或者写入信息
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "import_cache_%s", cacheKey));
        // Counts accumulate in the cache under "import_cache_<key>". A missing value means the
        // first batch and starts at 0.
        Integer successCount1 = appCache.get("successCount", Integer.class);
        Integer failCount1 = appCache.get("failCount", Integer.class);

        successCount1 = successCount1 == null ? 0 : successCount1;
        failCount1 = failCount1 == null ? 0 : failCount1;

        successCount1 = successCount1 + successCount;
        failCount1 = failCount1 + failCount;

        appCache.put("successCount", successCount1);
        appCache.put("failCount", failCount1);

        // A null fileUrl keeps any earlier stored URL.
        if (fileUrl != null) {
            appCache.put("fileUrl", fileUrl);
        }

        // 当前成功数 + 当前失败数
        int progress = 0;
        Integer sumCount = successCount1 + failCount1;
        // 更新进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", cacheKey));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            // A missing or zero total returns before any feedback, which avoids dividing by zero;
            // the counts above are already stored.
            Integer totalCount = bgAppCache.get("totalCount", Integer.class) == null ? 0 : bgAppCache.get("totalCount", Integer.class);
            if (totalCount == 0) {
                return;
            }
            // Compares Integer values, not references; only an exact match reports 100.
            if (sumCount.equals(totalCount)) {
                progress = 100;
            } else {
                // For example, 30 of 120 gives 25; a sum that has passed the total is held at 99
                // as in updatePreDaalProgress.
                progress = sumCount * 100 / totalCount;
                progress = progress == 100 ? 99 : progress;
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }

    }

    /**
     * 判断是否取消预处理流程
     * @param cacheKey
     * @return
     */
    public static boolean isCancelPreDeal(Long cacheKey) {
        String key = String.format(Locale.ROOT, "datapredeal_cache_%s",cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        // The flag lives in the pre-deal cache under "isCancel_<id>". A missing flag or FALSE
        // means not cancelled.
        Boolean flag = appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if (flag != null && flag) {
            return true;
        }
        return false;
    }

    /**
     * Builds an unsaved verification detail for one temporary row, copying the employee name, file
     * number and calculation task name. failmsg takes the enum code and errorelement the enum's
     * error element; the object is returned without being persisted.
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary, String failType, ImportTaskFailMsgEnum faileTypeEnum, Long verifyRecordId) {
        // 插入校验明细数据
        DynamicObject verifyObj = (DynamicObject) type.createInstance();
        verifyObj.set("verifyrecord", verifyRecordId);
        verifyObj.set("temporarydata", temporary.getLong("id"));//异动数据
        verifyObj.set("creator", RequestContext.get().getCurrUserId());
        verifyObj.set("createtime", new Date());
        verifyObj.set("modifier", RequestContext.get().getCurrUserId());
        verifyObj.set("modifytime", new Date());
        verifyObj.set("name", temporary.getString("empname"));// 员工
        verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));//薪酬档案号
        verifyObj.set("caltaskname", temporary.getString("caltask.name"));//核算任务名称
        verifyObj.set("failtype", failType);// 失败类型
        verifyObj.set("failmsg", faileTypeEnum.getCode());//失败消息
        verifyObj.set("errorelement", faileTypeEnum.getErrorElement());

        return verifyObj;
    }


    /**
     * 构建对于temporary需要生成的itementry实体对象集合,参数(key:单元格坐标,value:根据单元格坐标找到对应的itemodj)
     *
     * @param rowMap
     * @param columnIndexMap
     * @param entryType
     * @return
     */
    public static DynamicObjectCollection getItemEntryList(Map<Integer, Object> rowMap, Map<Integer, List<Map<String, String>>> columnIndexMap, EntityType entryType) {
        // Entry order follows the iteration order of columnIndexMap.
        DynamicObjectCollection itemEntryList = new DynamicObjectCollection();
        Object itemValue;
        DynamicObject item;
        // seq runs on across all columns, so entries are numbered 0, 1, 2… in creation order.
        int seq = 0;
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            itemValue = rowMap.get(entry.getKey());
            // A blank cell (null) yields no entries for any item mapped to that column.
            if (itemValue == null) {
                continue;
            }
            // One cell can feed several items; each gets its own entry with the same value.
            for (Map<String, String> itemMap : entry.getValue()) {
                item = (DynamicObject) entryType.createInstance();
                item.set("itemvalue", itemValue);
                item.set("itemtype", itemMap.get("itemType"));
                item.set("seq", seq);
                // id and datatypeid must be numeric strings, as getColumnHeadList produces;
                // Long.parseLong throws on empty or non-numeric text.
                item.set("itemid", Long.parseLong(itemMap.get("id")));
                item.set("datatype", Long.parseLong(itemMap.get("datatypeid")));
                // 更新序号
                seq++;
                itemEntryList.add(item);
            }
        }
        return itemEntryList;
    }

    /**
     * 根据人员id集合查员工雇佣信息,按人员编号分组转成map
     *
     * @param employeeIdSet 人员id集合
     * @return 雇佣信息
     */
    public static Map<String, List<DynamicObject>> getEmpentrelData(Set<Long> employeeIdSet) {
        // An empty id set returns an empty map without querying; a null set throws.
        if (employeeIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrel");
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        DynamicObjectCollection empentrelData = helper.queryOriginalCollection("id,employee.id,employee.empnumber,startdate", new QFilter[]{filter});
        // Each employee number maps to all of its employment rows. Collectors.groupingBy throws if
        // a row has a null empnumber.
        return empentrelData.stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("employee.empnumber"))
                );
    }
}
