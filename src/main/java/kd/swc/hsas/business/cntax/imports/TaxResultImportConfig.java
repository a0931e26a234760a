/*
 * Keeps the shared state of one tax-result import run that covers several uploaded Excel files,
 * with each file keyed by its URL. The constructor first reads the template: header row count,
 * field entries, third-party tax fields and the tax category lookup. It then builds, for each URL,
 * a bounded row queue, an ImportLogger, a parse-complete flag and a log-id slot. Other import code
 * reaches these maps through the getters. calculateTotalProgress adds up the per-file loggers into
 * run totals, and feedbackProgress writes those totals as JSON into the page cache under
 * "Cached_Import_Logger".
 */
package kd.swc.hsas.business.cntax.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.business.newexport.excel.model.HeadCellInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaxResultImportConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final static Log log = LogFactory.getLog(TaxResultImportConfig.class);

    private String appId;

    private IFormView formView;

    private String pageId;

    /**
     * 实体编码
     */
    private String entityCode;

    /**
     * 算税任务实体
     */
    private CalPayRollTaskEntity payRollTask;
    /**
     * 税组织
     */
    private Long taxUnitId;

    /**
     * 模板抬头配置信息
     */
    private DynamicObject templateDyn;

    /**
     * 标题行数
     */
    private int headerLineNumber;

    //<fileUrl,fileName>
    private Map<String, String> urlToFileNameMap;

    /**
     * 日志ID
     */
    private Map<String, Object> logIdMap;

    /**
     * Excel是否解析完成
     */
    private Map<String, Boolean> excelParseCompleteMap;

    /**
     * 导入数据缓存队列
     */
    private Map<String, LinkedBlockingQueue<ImportBillData>> dataQueueMap;

    /**
     * 导入日志
     */
    private Map<String, ImportLogger> importLoggerMap;

    /**
     * 标题名和列信息缓存
     */
    private Map<String, HeadCellInfo> headNameAndInfoMap;

    /**
     * 导入字段 和 模板字段分录行 缓存
     */
    private Map<String, DynamicObject> fieldKeyAndTemplateEntMap = new NullableConcurrentHashMap<>(0, true);

    /**
     * 第三方税务字段 缓存
     */
    private List<DynamicObject> trdTaxFieldList = Lists.newArrayListWithCapacity(0);

    /**
     * 纳税主体 和 (应税项目 和 税目税率表行) 缓存
     * <纳税主体id, <应税项目, 税目税率表行>>
     */
    private Map<Long, Map<String, DynamicObject>> groupToTaxAbleItemToCatMap;

    /**
     * 应税项目 缓存
     */
    private Set<String> taxAbleItemSet;

    /**
     * 导入临时数据缓存
     */
    private Map<String, Object> cacheInfoMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * Both error-file lists start empty with capacity 4 and are only filled by callers through the
     * getters.
     */
    private List<String> errFileStoragePaths;
    /**
     * 错误文件名名称
     */
    private List<String> errFileNames;

    /**
     * The four totals stay zero until calculateTotalProgress first runs, and they change only
     * there.
     */
    private int totalRows;

    private int totalSucceed;

    private int totalFailed;

    private int currentRow;




    /**
     * formView and urlToFileNameMap must be non-null, because getPageId and size are called on
     * them directly. fileRowCountMap may be null, and then every logger keeps its default total.
     */
    public TaxResultImportConfig(IFormView formView, Map<String, String> urlToFileNameMap, Map<String, Integer> fileRowCountMap, String entityCode, CalPayRollTaskEntity payRollTask, DynamicObject templateDyn, Long taxUnitId, String appId) {
        this.errFileStoragePaths = new ArrayList<>(4);
        this.errFileNames = new ArrayList<>(4);
        this.formView = formView;
        this.pageId = formView.getPageId();
        this.urlToFileNameMap = urlToFileNameMap;

        this.entityCode = entityCode;
        this.payRollTask = payRollTask;
        this.templateDyn = templateDyn;
        this.taxUnitId = taxUnitId;
        this.appId = appId;

        // This must run before the loop, because the per-file row count subtracts
        // headerLineNumber, which parseTemplateInfo sets.
        parseTemplateInfo();

        int size = urlToFileNameMap.size();
        // The LinkedHashMaps keep the URLs in the same order urlToFileNameMap gives them, so
        // per-file maps iterate consistently.
        dataQueueMap = new LinkedHashMap<>(size);
        importLoggerMap = new LinkedHashMap<>(size);
        excelParseCompleteMap = new LinkedHashMap<>(size);
        logIdMap = new LinkedHashMap<>(size);
        for (String url : urlToFileNameMap.keySet()) {
            // Each queue holds at most 1500 rows, so a producer calling put waits whenever the
            // consumer falls behind.
            dataQueueMap.put(url, new LinkedBlockingQueue<>(1500));
            ImportLogger importLogger = new ImportLogger(url);
            importLogger.setLimitForErrorMessage(300000);
            if(fileRowCountMap != null){
                Integer rowCount = fileRowCountMap.get(url);
                if(rowCount !=null && rowCount > 0){
                    // 因为rowCount包含了标题行，所以此处转化一下属性
                    int dataRows = rowCount - headerLineNumber -1;
                    importLogger.setTotal(Math.max(dataRows, 0));
                    importLogger.setLastRowIndex(Math.max(dataRows, 0));
                }
            }

            importLoggerMap.put(url, importLogger);
            excelParseCompleteMap.put(url, false);
        }
    }

    /**
     * headNameAndInfoMap is fetched even when templateDyn is null. In that case the method returns
     * early, leaving headerLineNumber at 0, the two field caches at their empty initial values,
     * and groupToTaxAbleItemToCatMap and taxAbleItemSet null.
     */
    private void parseTemplateInfo(){

        headNameAndInfoMap = CnTaxImportHelper.getHeadCellInfoMap(templateDyn);
        if(templateDyn == null){
            return;
        }

        // 标题行
        headerLineNumber = CnTaxImportHelper.getHeaderRowNumber(templateDyn);

        // 模板字段分录行
        DynamicObjectCollection fields = templateDyn.getDynamicObjectCollection("entryentity");
        // This replaces the initial concurrent map with a plain HashMap. When two entries share an
        // importfield value, the later entry overwrites the earlier one.
        fieldKeyAndTemplateEntMap = Maps.newHashMapWithExpectedSize(fields.size());
        trdTaxFieldList = Lists.newArrayListWithCapacity(fields.size());

        for (DynamicObject field : fields) {
            fieldKeyAndTemplateEntMap.put(field.getString("importfield"), field);

            // 第三方字段
            DynamicObject trdTaxFieldDyn = field.getDynamicObject("trdtaxfield");
            if (trdTaxFieldDyn != null) {
                trdTaxFieldList.add(trdTaxFieldDyn);
            }
        }

        // 纳税主体 和 (应税项目 和 税目税率表行)
        groupToTaxAbleItemToCatMap = TaxResultHelper.queryTaxCatDyns();
        // A null query result becomes an empty map, so the forEach below and
        // getAbleItemToCatDynMap never dereference null after a template was parsed.
        if (groupToTaxAbleItemToCatMap == null) {
            groupToTaxAbleItemToCatMap = Maps.newHashMapWithExpectedSize(0);
        }

        // 应税项目
        taxAbleItemSet = Sets.newHashSetWithExpectedSize(16);
        // The set is the union of taxable item keys across all groups, so an item that appears
        // under several groups is stored once.
        groupToTaxAbleItemToCatMap.values().forEach(m -> taxAbleItemSet.addAll(m.keySet()));
    }

    /**
     * 计算总进度
     */
    public void calculateTotalProgress() {
        // The totals are rebuilt from scratch on every call, so calling it repeatedly is harmless
        // and always reflects the loggers' current state.
        int sumRows = 0, sumFailed = 0, sumCurrentRow = 0;
        for (ImportLogger logger : importLoggerMap.values()) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            // Each log-cache key other than 0 counts as one failed row. For example, keys {0, 7,
            // 12} give 3 - 1 = 2 failed.
            int failed = logCache.containsKey(0) ? logCache.size() - 1 : logCache.size();
            logger.setFailed(failed);

            sumRows += logger.getTotal();
            sumFailed += Math.max(failed, 0);
            // Processed rows for a file are its logger row index minus the header lines. For
            // example, a rowIndex of 54 with 4 header lines adds 50.
            sumCurrentRow += (logger.getRowIndex() - headerLineNumber);
        }
        totalRows = sumRows;
        // Succeeded equals processed minus failed, clamped at 0. For example, 50 processed with 2
        // failed gives 48.
        totalSucceed = Math.max(sumCurrentRow - sumFailed, 0);
        totalFailed = sumFailed;
        currentRow = sumCurrentRow;
    }

    /**
     * The method is synchronized on this instance, so two threads sharing the config cannot
     * interleave the read-modify-write of the cached JSON and lose each other's update.
     */
    public synchronized void feedbackProgress(int progress, String errMsg) {
        calculateTotalProgress();
        IPageCache cache = formView.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        JSONObject map = SWCStringUtils.isEmpty(cachedLogStr) ? new JSONObject() : JSON.parseObject(cachedLogStr);

        // Progress only moves forward: a smaller value than the one already cached is ignored,
        // while the counts are always overwritten.
        if (progress > map.getIntValue("progress")) {
            // 更新进度值
            map.put("progress", progress);
        }
        // 导入成功数
        map.put("succeed", totalSucceed);
        // 导入失败数
        map.put("failed", totalFailed);
        // 已处理行
        map.put("currentrow", currentRow);
        // 总行数
        map.put("total", totalRows);
        // An empty errMsg leaves any earlier "err" value in the cached JSON untouched rather than
        // clearing it.
        if (!StringUtils.isEmpty(errMsg)) {
            map.put("err", errMsg);
        }
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);

        log.info("[taximport]feedbackProgress:{}", cachedLogStr);
        try {
            // saveChanges is looked up on the runtime class of the cache. If that class lacks the
            // method, or the invocation throws, the failure is logged and rethrown as a
            // KDBizException.
            Method method = cache.getClass().getMethod("saveChanges");
            method.invoke(cache);
        } catch (Exception e) {
            log.error("[taximport]feedbackProgress saveChanges error:", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }


    public IFormView getFormView() {
        return formView;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public String getAppId() {
        return appId;
    }

    public CalPayRollTaskEntity getPayRollTask() {
        return payRollTask;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public DynamicObject getTemplateDyn() {
        return templateDyn;
    }

    public int getHeaderLineNumber() {
        return headerLineNumber;
    }

    public Map<String, String> getUrlToFileNameMap() {
        return urlToFileNameMap;
    }

    public Map<String, Object> getLogIdMap() {
        return logIdMap;
    }

    public Map<String, Boolean> getExcelParseCompleteMap() {
        return excelParseCompleteMap;
    }

    public Map<String, LinkedBlockingQueue<ImportBillData>> getDataQueueMap() {
        return dataQueueMap;
    }

    public Map<String, ImportLogger> getImportLoggerMap() {
        return importLoggerMap;
    }

    public Map<String, HeadCellInfo> getHeadNameAndInfoMap() {
        return headNameAndInfoMap;
    }

    public Map<String, DynamicObject> getFieldKeyAndTemplateEntMap() {
        return fieldKeyAndTemplateEntMap;
    }

    public List<DynamicObject> getTrdTaxFieldList() {
        return trdTaxFieldList;
    }

    public Map<Long, Map<String, DynamicObject>> getGroupToTaxAbleItemToCatMap() {
        return groupToTaxAbleItemToCatMap;
    }

    public Set<String> getTaxAbleItemSet() {
        return taxAbleItemSet;
    }

    public Map<String, Object> getCacheInfoMap() {
        return cacheInfoMap;
    }

    /**
     * The method looks up the taxable-item-to-category map for the template's taxgroup.id and
     * returns an empty map when that group has no entry. It needs templateDyn to be non-null,
     * because groupToTaxAbleItemToCatMap is only set when a template was parsed.
     */
    public Map<String, DynamicObject> getAbleItemToCatDynMap() {
        Map<String, DynamicObject> m = groupToTaxAbleItemToCatMap.get(templateDyn.getLong("taxgroup.id"));
        return (m != null ? m : Maps.newHashMapWithExpectedSize(0));
    }

    public List<String> getErrFileStoragePaths() {
        return errFileStoragePaths;
    }

    public List<String> getErrFileNames() {
        return errFileNames;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public int getTotalSucceed() {
        return totalSucceed;
    }

    public int getTotalFailed() {
        return totalFailed;
    }

    public int getCurrentRow() {
        return currentRow;
    }
}
