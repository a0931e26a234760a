/*
 * Runs one salary file export on a worker thread. It reads the row count from the target view's
 * page cache, opens an export log row, then writes a streaming Excel sheet page by page and stores
 * it. Header and data rows come from SalaryFileExportConfig and are written by
 * SalaryFileExportHelper, with data rows starting right after the rows the header used. Progress
 * is shared with the page named by pageId through its SWCPageCache keys "data", "progress" and
 * "url". Progress stays below 100 until flushAll stores the file, writes the url and closes the
 * log through logAll.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 薪资档案导出使用线程类
 */
public class SalaryFileExportDataTask implements Runnable {
    protected static final Log logger = LogFactory.getLog(SalaryFileExportDataTask.class);
    private RequestContext context;
    private SalaryFileExportConfig config;
    private String pageId;
    private String entityName;
    private int total;
    private String exportType = "3";
    /**
     * Primary key of the export log row made in createLog; logAll later loads the row by this key
     * to record the result.
     */
    private Object logPkId;
    private String url;

    public SalaryFileExportDataTask(RequestContext context, SalaryFileExportConfig config, String pageId) {
        this.context = context;
        this.config = config;
        this.pageId = pageId;
        this.entityName = ResManager.loadKDString("薪资档案", "SalaryFileExportDataTask_0",
                "swc-hsas-business", new Object[0]);
    }

    @Override
    public void run() {
        // Installs a copy of the caller's request context on this thread before any cache or
        // database call below needs it.
        RequestContext.copyAndSet(context);
        // Must run before createLog, which records this count in the log.
        total = getExportTotal();
        // 创建导出日志
        createLog();
        // Ceiling division, so a partial last page still counts. A total of 0 gives 0 pages: the
        // loop is skipped and a file with only the header is still stored.
        int totalPages = (int) Math.ceil(total * 1.0 / SalaryFileExportConstants.PAGE_SIZE);
        // 反馈需要导出的数据总条数给缓存
        feedbackTotal(total);
        boolean isImport = MapUtils.getBooleanValue(config.getParams(), "isimport");
        String fileName = config.getFileName(isImport);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        logger.info("starting export data: {}", stopWatch.toString());
        try (SXSSFWorkbook wb = new SXSSFWorkbook(SalaryFileExportConstants.ROW_ACCESS_WINDOWS_SIZE);) {
            SXSSFSheet sheet = wb.createSheet();
            // -1 makes the streaming sheet keep every row in memory instead of flushing old rows,
            // so header rows written earlier can still be read back with getRow, as
            // writeImportHeader does.
            sheet.setRandomAccessWindowSize(-1);
            wb.setSheetName(0, fileName);
            List<Map<String, Object>> headers = config.getHeader();
            // 写入表头
            int titleRows = SalaryFileExportHelper.writeHeader(wb, sheet, headers, isImport, config);
            // Each page of PAGE_SIZE rows is fetched and written at startIndex + titleRows, so
            // pages follow each other directly below the header.
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                int startIndex = pageIndex * SalaryFileExportConstants.PAGE_SIZE;
                List<Map<String, Object>> data = config.getData(startIndex, SalaryFileExportConstants.PAGE_SIZE);
                // 写入数据
                SalaryFileExportHelper.writeData(wb, sheet, startIndex + titleRows, data, headers);
                // 更新下载进度
                feedbackComplete(totalPages, pageIndex + 1);
            }
            // 存储到文件中
            flushAll(sheet, fileName, stopWatch);
        } catch (Exception e) {
            logger.info("by abc export error :", e);
            // Any failure while building or storing the workbook is rethrown as a KDException
            // carrying the original message, after try-with-resources has closed the workbook.
            // Failures before the try, such as in createLog, propagate unchanged.
            throw new KDException(e, new ErrorCode("SalaryFileExportDataTask_error", e.getMessage()));
        }
    }

    /**
     * 记录导出日志到数据库表
     */
    private void createLog() {
        TXHandle txHandle = null;
        try {
            // A separate transaction, so the log row is committed on its own, apart from any
            // transaction around this task.
            txHandle = TX.requiresNew();
            // The log is keyed by getCacheKey, which joins the localized entity name and pageId
            // and cuts the result to 50 characters.
            logPkId = ExportLogHelper.create(getCacheKey(entityName, pageId), entityName, total, exportType);
            DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
            DynamicObject dyn = BusinessDataReader.loadSingle(logPkId, objType);
            dyn.set("sourceobj", "hsas_salaryfile");
            BusinessDataWriter.save(objType, new Object[]{dyn});
            txHandle.commit();
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 更新下载进度条
     *
     * @param totalPages   总页数
     * @param completePage 已完成导出页数
     */
    private void feedbackComplete(int totalPages, int completePage) {
        SWCPageCache pageCache = new SWCPageCache(pageId);
        Map<String, Object> dataInfo = pageCache.get("data", Map.class);
        // Reads the total that feedbackTotal stored; the value must be an Integer or the cast
        // fails.
        long total = ((Integer) dataInfo.get("total")).intValue();
        // Completed rows are pages times PAGE_SIZE, except on the last page, where the exact total
        // is used. With a page size of 1000 and 2500 rows, the counts are 1000, 2000, then 2500.
        long count = completePage == totalPages ? total : completePage * SalaryFileExportConstants.PAGE_SIZE;
        dataInfo.put("complete", count);
        pageCache.put("data", dataInfo);
        // For 4 pages, pages 1 to 3 give 25, 50 and 75. Page 4 gives 100, which is lowered to 99
        // so that 100 only appears together with the url in flushAll.
        Double percent = completePage * 100.0d / totalPages;
        if (percent.doubleValue() >= 100.0d) {
            percent = 99.0d; // 文件存储完成前保持小于100
        }
        pageCache.put("progress", percent.intValue());
        pageCache.saveChanges();
    }

    /**
     * 存储文件
     *
     * @param sheet     表
     * @param fileName  文件名称
     * @param stopWatch 计时器
     * @throws IOException
     */
    private void flushAll(SXSSFSheet sheet, String fileName, StopWatch stopWatch) throws IOException {
        // Stores the finished workbook under the hsas app and the hsas_salaryfile entity and
        // returns the download url.
        url = SWCExportDataHelper.storeFile(sheet.getWorkbook(), fileName, "hsas", "hsas_salaryfile");

        SWCPageCache paCache = new SWCPageCache(pageId);
        paCache.put("url", url);
        paCache.put("progress", 100);
        paCache.saveChanges();
        stopWatch.stop();
        // Closes the log with the url, empty log text and the full total as the completed count.
        logAll(logPkId, url, "", total);
    }

    /**
     * 将所需导出的数据总数反馈至缓存中
     */
    private void feedbackTotal(int total) {
        SWCPageCache paCache = new SWCPageCache(pageId);
        // Starts the progress map at 0 completed; feedbackComplete reads this map and updates it
        // page by page.
        Map<String, Object> data = new HashMap<>(16);
        data.put("total", total);
        data.put("complete", 0);
        paCache.put("data", data);
        paCache.saveChanges();
    }

    private int getExportTotal() {
        return new SWCPageCache(config.getTargetView()).get("total", Integer.class);
    }

    public static String getCacheKey(String formId, String pageId) {
        // For a 4-character form id and a 40-character pageId, the key is 7 + 4 + 1 + 40 = 52
        // characters and is cut to its first 50.
        String cacheKey = String.format("EXPORT_%s_%s", formId, pageId);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    public static void logAll(Object pkId, String url, String data, int complete) {
        // Without a log row there is nothing to update, so the call does nothing.
        if (pkId == null) {
            return;
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(pkId, objType);

        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("complete", complete);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        // No new transaction is opened here, unlike in createLog.
        BusinessDataWriter.save(objType, new Object[]{dyn});
    }
}
