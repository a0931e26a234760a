/*
 * Runs one phase of a tax-result spreadsheet import, chosen by the action string: "resolveExcel"
 * parses each uploaded file into its own queue, and "importData" drains those queues in batches
 * and hands the rows to the subclass's dealData. The two phases share state only through the
 * config object, which holds per-URL loggers, queues, import-log ids and a parse-complete flag;
 * that flag tells the consumer when a queue will get no more rows. Resolving also creates an
 * import log record and uploads a copy of the source file. Importing writes failed-row workbooks,
 * saves the log, publishes the error files as one link in the page cache, and finally reports 100%
 * progress.
 */
package kd.swc.hsas.business.cntax.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.TimeService;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.swc.hsas.business.cntax.imports.sheethandler.TaxResultImportFailedSheetHandler;
import kd.swc.hsas.business.cntax.imports.sheethandler.TaxResultImportSheetHandler;
import kd.swc.hsas.business.dataport.ImportRowInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply only dealData; reading, batching, progress, logging and error-file handling
 * all stay in this class.
 */
public abstract class TaxResultImportDataBaseTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(TaxResultImportDataBaseTask.class);

    protected final RequestContext ctx;

    protected final TaxResultImportConfig conf;

    protected final String action;

    /**
     * The cap applies to drainTo after the first polled row, so a batch can hold up to 501
     * entries.
     */
    protected static final int BATCH_IMPORT_SIZE = 500;

    public TaxResultImportDataBaseTask(RequestContext ctx, TaxResultImportConfig conf, String action) {
        this.ctx = ctx;
        this.conf = conf;
        this.action = action;
    }

    @Override
    public void run() {

        try {
            // The caller's request context is installed on the running thread because the file,
            // cache and log services used below read it; the finally block clears it again.
            RequestContext.copyAndSet(this.ctx);
            switch (action) {
                case "resolveExcel":
                    logTimedAction("Resolve", this::resolve);
                    break;
                case "importData":
                    logTimedAction("Import", this::importData);
                    break;
                // Unknown actions do nothing.
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures are only logged, so the thread that submitted this task sees no exception.
            LOGGER.error("[taximport]run error:", e);
        } finally {
            RequestContext.set(null);
        }
    }

    private void logTimedAction(String name, Runnable task) {
        final long startTime = System.currentTimeMillis();
        LOGGER.info("[taximport]{} startTime：{}", name, HRDateTimeUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
        task.run();
        LOGGER.info("[taximport]{} endTime：{} cost：{}", name, HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
            System.currentTimeMillis() - startTime);
    }

    private void resolve() {
        ExcelReader excelReader = new ExcelReader();

        for (Map.Entry<String, String> entry : this.conf.getUrlToFileNameMap().entrySet()) {
            String url = entry.getKey();
            String fileName = entry.getValue();
            ImportLogger importLogger = (ImportLogger)this.conf.getImportLoggerMap().get(url);
            LinkedBlockingQueue<ImportBillData> dataQueue =
                    (LinkedBlockingQueue)this.conf.getDataQueueMap().get(url);
            try {
                // The bill number joins the file name, the current time to the second and the page
                // id with underscores.
                String billno = fileName + "_" + HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + this.conf.getPageId();
                Object logId = createImportLog(this.conf.getEntityCode(), billno, fileName);
                // The id is stored per URL so saveImportLog can find it; if creating the log
                // throws, no id is stored and saveImportLog skips that file.
                this.conf.getLogIdMap().put(url, logId);

                try {
                    String srcFileUrl = persistSourceFile(url, fileName);
                    // When no copy is stored, the logger's source file stays unset and
                    // saveImportLog falls back to the original URL as its key.
                    if (srcFileUrl != null) {
                        importLogger.setSrcFile(srcFileUrl);
                    }
                } catch (Exception e) {
                    LOGGER.error("[taximport]resolve persistSourceFile error, url:{}", url, e);
                    throw new KDBizException(ResManager.loadKDString("文件上传服务器异常。", "", "", new Object[0]));
                }
                try (InputStream in = getInputStream(url)) {
                    excelReader.read(in, new TaxResultImportSheetHandler(dataQueue, importLogger,
                            this.conf.getHeaderLineNumber(), this.conf.getHeadNameAndInfoMap()));
                } catch (Exception e) {
                    // Any parse failure is replaced by a generic localized message.
                    throw new KDBizException(ResManager.loadKDString("解析文件异常。", "", "", new Object[0]));
                }
            } catch (Exception e) {
                LOGGER.error("[taximport]resolve url: {}; error: {}", url, e);
                Throwable cause = e instanceof KDBizException ? e : e.getCause();
                // A KDBizException, thrown directly or wrapped, contributes only its message; other
                // failures are written with their formatted exception text.
                if (cause instanceof KDBizException) {
                    importLogger.log(0, cause.getMessage());
                } else {
                    importLogger.log(0, ImportLogger.formatException(e));
                }
                // A placeholder entry with an empty JSON object and zero indexes is added so the
                // queue receives an entry even when resolving fails.
                dataQueue.add(new ImportBillData(new JSONObject(), 0, 0, null));
            } finally {
                // The flag is set in finally, so doImport's loop can end once the queue is empty,
                // whether or not parsing succeeded.
                this.conf.getExcelParseCompleteMap().put(url, Boolean.valueOf(true));
            }
        }
    }

    private void importData() {
        try {
            // URLs are processed one after another; an exception for one is written to that file's
            // logger and does not stop the rest.
            for (String url : this.conf.getUrlToFileNameMap().keySet()) {
                ImportLogger importLogger = (ImportLogger)this.conf.getImportLoggerMap().get(url);
                LinkedBlockingQueue<ImportBillData> dataQueue =
                        (LinkedBlockingQueue)this.conf.getDataQueueMap().get(url);

                try {
                    doImport(importLogger, dataQueue, url);
                } catch (Exception e) {
                    LOGGER.error("[taximport]importData doImport error, url:{}", url, e);
                    importLogger.log(0, e.getMessage());
                } finally {
                    // Failed rows are exported before the log is saved, so the saved log already
                    // carries the error file's full URL.
                    if (importLogger.getFailed() > 0) {
                        LOGGER.info("[taximport]outputFailedData start url{}.", url);
                        outputFailedData(url);
                        LOGGER.info("[taximport]outputFailedData end url{}.", url);
                    }
                    saveImportLog(url);
                }
            }
        } finally {
            // Packing and the final 100% report run even if a URL's processing throws.
            packFilesIfNeeded();
            this.conf.feedbackProgress(100, null);
        }
    }

    private void saveImportLog(String url) {
        Object logId = this.conf.getLogIdMap().get(url);
        ImportLogger importLogger = (ImportLogger)this.conf.getImportLoggerMap().get(url);

        if (logId == null) {
            return;
        }
        String srcFile = importLogger.getSrcFile();
        // The uploaded source copy is preferred as the key, so the log points at the stored file
        // rather than the temporary upload.
        String infoKey = StringUtils.isNotBlank(srcFile) ? srcFile : url;
        Map<String, Object> retData = new HashMap<>(16);
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put(infoKey, importLogger);
        retData.put("complete", Boolean.TRUE);
        retData.put("info", dataMap);
        ImportLogHelper.logAll(logId, JSON.toJSONString(retData),
            importLogger.getTotal(), importLogger.getFailed());
    }

    /**
     * The source file is read a second time; the failed-sheet handler uses the logger's errors to
     * write a workbook of failed rows, and its storage path is then read back from the logger.
     */
    private void outputFailedData(String url) {
        try (InputStream in = getInputStream(url)) {
            ImportLogger importLogger = (ImportLogger )this.conf.getImportLoggerMap().get(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            String fileName = (String )this.conf.getUrlToFileNameMap().getOrDefault(url, "unknown");

            ExcelReader excelReader = new ExcelReader();
            TaxResultImportFailedSheetHandler hrImportBillFormFailedSheetHandler =
                    new TaxResultImportFailedSheetHandler(importLogger, this.conf.getHeaderLineNumber(), fileName, service);
            excelReader.read(in, hrImportBillFormFailedSheetHandler);

            String errFilePath = importLogger.getErrFile();
            if (StringUtils.isNotBlank(errFilePath)) {
                // Paths and display names are appended in the same order, because
                // compressErrFilesToZip pairs them by index.
                this.conf.getErrFileStoragePaths().add(errFilePath);
                this.conf.getErrFileNames().add(ResManager.loadKDString("导入失败_{0}", "TaxResultImportFailedSheetHandler_2", "swc-hsas-business",
                    new Object[] { fileName }));

                // The storage path is kept in the config for zipping, and the logger gets the full
                // download URL for the saved log.
                importLogger.setErrFile(UrlService.getAttachmentFullUrl(errFilePath));
            }
        } catch (Exception e) {
            LOGGER.error("[taximport]outputFailedData error, url:{}", url, e);
        }
    }

    /**
     * Loops while parsing is unfinished or rows remain. Each poll waits up to one minute, and only
     * consecutive empty polls count: after six of them timeout is 6, the check at the top of the
     * loop breaks, and true is returned.
     */
    private boolean doImport(ImportLogger importLogger, LinkedBlockingQueue<ImportBillData> dataQueue, String url) throws InterruptedException {
        LOGGER.info("[taximport]doImport start url:{}", url);
        boolean isTimeOut = false;
        int timeout = 0;
        while (!((Boolean)this.conf.getExcelParseCompleteMap().getOrDefault(url, false)).booleanValue() || !dataQueue.isEmpty()) {
            if (timeout > 5) {
                isTimeOut = true;
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>(10);
            ImportBillData rowData = dataQueue.poll(1L, TimeUnit.MINUTES);
            if (null == rowData || rowData.isEmpty()) {
                timeout++;
            } else {
                rowdatas.add(rowData);
                // drainTo takes whatever is already queued without waiting, up to the batch cap.
                dataQueue.drainTo(rowdatas, BATCH_IMPORT_SIZE);
                // Empty entries drained along with real rows are dropped; the first polled row was
                // already checked as non-empty, so the list never ends up empty.
                rowdatas = rowdatas.stream().filter(
                        data -> (!data.isEmpty())
                ).collect(Collectors.toList());
                // Any real data resets the idle counter.
                timeout = 0;
                List<ImportRowInfo> rowInfos = getImportRowInfo(rowdatas, importLogger);
                LOGGER.info("[taximport]dealData start size:{}", rowInfos.size());
                dealData(rowInfos, importLogger);
                LOGGER.info("[taximport]dealData end size:{}", rowInfos.size());
                // Progress is reported only after the batch has been handed to dealData.
                syncFeedbackProgress(rowdatas, importLogger);
            }
        }
        LOGGER.info("[taximport]doImport end url:{}", url);
        return isTimeOut;
    }

    protected abstract void dealData(List<ImportRowInfo> rowInfos, ImportLogger importLogger);

    private void syncFeedbackProgress(List<ImportBillData> rowDatas, ImportLogger importLogger) {
        // The end index of the last row in the batch is recorded as this file's position, and the
        // config turns it into overall progress.
        int currEndIndex = rowDatas.get(rowDatas.size() - 1).getEndIndex();
        importLogger.setRowIndex(currEndIndex);
        this.conf.calculateTotalProgress();
        // 进度到99截止，最后100在importData的finally里
        int totalRows = this.conf.getTotalRows();
        // With currentRow 250 and totalRows 1000 the result is 25; the value is capped at 99, and
        // a totalRows of 0 gives 0 instead of dividing by zero.
        int progress = totalRows > 0
                ? Math.min(99, this.conf.getCurrentRow() * 100 / totalRows)
                : 0;
        this.conf.feedbackProgress(progress, null);
    }

    private List<ImportRowInfo> getImportRowInfo(List<ImportBillData> rowDates, ImportLogger importLogger) {
        // Rows that already have logged errors, for example from parsing, are left out of the
        // batch by row index.
        Set<Integer> errorRowIndex = importLogger.getLogCache().keySet();
        List<ImportRowInfo> rowInfos = new ArrayList<>(16);
        for (ImportBillData rowData : rowDates) {
            ImportRowInfo rowInfo =
                    new ImportRowInfo(rowData.getStartIndex(), rowData.getData().getJSONObject(rowData.getStartIndex() + ""));
            if (!errorRowIndex.contains(Integer.valueOf(rowInfo.getRowIndex()))) {
                rowInfos.add(rowInfo);
            }
        }
        return rowInfos;
    }

    private void packFilesIfNeeded() {
        List<String> errFileStoragePaths = this.conf.getErrFileStoragePaths();
        List<String> errFileNames = this.conf.getErrFileNames();

        String errFileUrl = null;
        // No error files means nothing is published; one file is linked directly; several are
        // zipped into one download.
        if (errFileStoragePaths.size() == 1) {
            errFileUrl = UrlService.getAttachmentFullUrl(errFileStoragePaths.get(0));
        } else if (errFileStoragePaths.size() > 1) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            errFileUrl = compressErrFilesToZip(errFileStoragePaths, errFileNames, service);
        }

        if (StringUtils.isNotBlank(errFileUrl)) {
            IPageCache pageCache = (IPageCache)this.conf.getFormView().getService(IPageCache.class);
            pageCache.put("errFileUrl", errFileUrl);
            try {
                // saveChanges is looked up by reflection on the concrete cache class; if it is
                // missing or fails, the error is only logged and the value stays in the cache.
                Method method = pageCache.getClass().getMethod("saveChanges", new Class[0]);
                method.invoke(pageCache, new Object[0]);
            } catch (Exception e) {
                LOGGER.error("[taximport]packFilesIfNeeded saveChanges error:", e);
            }
        }
    }

    private String compressErrFilesToZip(List<String> storagePaths, List<String> fileNames, FileService service) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.conf.getEntityCode());
        String mainEntityName = mainEntityType.getDisplayName().toString();
        // The archive is named after the entity's display name.
        String zipFileName = ResManager.loadKDString("{0}_导入失败文件汇总.zip", "TaxResultImportDataBaseTask_0", "swc-hsas-business",
                new Object[] { mainEntityName });
        // The archive is built fully in memory before anything is uploaded.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos)) {
            for (int i = 0; i < storagePaths.size(); i++) {
                try (InputStream in = service.getInputStream(storagePaths.get(i))) {
                    // Entry names come from the parallel fileNames list; if one file fails,
                    // including a duplicate entry name rejected by ZipOutputStream, it is logged
                    // and skipped while the rest are still added.
                    zos.putNextEntry(new ZipEntry(fileNames.get(i)));
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                } catch (Exception e) {
                    LOGGER.error("[taximport]compressErrFilesToZip read error, path:{}", storagePaths.get(i), e);
                }
            }
            zos.finish();

            byte[] data = baos.toByteArray();
            // The zip bytes go through the temp file cache, and that stream is uploaded to
            // attachment storage.
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempUrl = tempFile.saveAsUrl(zipFileName, data, data.length);
            RequestContext reqCtx = RequestContext.getOrCreate();
            // The entity code plus a random UUID keeps repeated exports of the same file name from
            // sharing a storage path.
            String path = FileNameUtils.getExportFileName(reqCtx.getTenantId(), reqCtx.getAccountId(),
                    "hsas", this.conf.getEntityCode() + UUID.randomUUID().toString(), zipFileName);
            String uploadUrl;
            try (InputStream zipIn = tempFile.getInputStream(tempUrl)) {
                uploadUrl = service.upload(new FileItem(zipFileName, path, zipIn));
            }
            return UrlService.getAttachmentFullUrl(uploadUrl);
        } catch (Exception e) {
            LOGGER.error("[taximport]compressErrFilesToZip error:", e);
            // A null return makes packFilesIfNeeded publish nothing.
            return null;
        }
    }

    private InputStream getInputStream(String url) {
        // URLs of the temp-file download endpoint are read from the temp cache; anything else is
        // treated as an attachment storage path.
        if (url.contains("tempfile/download.do")) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return tempFileCache.getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /**
     * Stores a copy of the upload in attachment storage under a unique path and returns its
     * storage URL, or null when no stream is available or the upload fails.
     */
    private String persistSourceFile(String url, String fileName) {
        try (InputStream in = getInputStream(url)) {
            if (in == null) {
                return null;
            }
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext reqCtx = RequestContext.getOrCreate();
            String path = FileNameUtils.getExportFileName(reqCtx.getTenantId(), reqCtx.getAccountId(),
                    "hsas", this.conf.getEntityCode() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = service.upload(new FileItem(fileName, path, in));
            LOGGER.info("[taximport]persistSourceFile success, fileName:{}, uploadUrl:{}", fileName, uploadUrl);
            return uploadUrl;
        } catch (Exception e) {
            LOGGER.error("[taximport]persistSourceFile error, url:{}", url, e);
            return null;
        }
    }

    /**
     * Saves a new bos_importlog record with fixed status codes, the creation time and the entity
     * as its source object, and returns the primary key of the saved record.
     */
    private Object createImportLog(String mainEntityId, String billno, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");

        DynamicObject dyn = (DynamicObject)objType.createInstance();

        dyn.set("billno", billno);
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("importtype", "1");
        dyn.set("createtime", (new TimeService()).now());
        dyn.set("sourceobj", mainEntityId);

        // The primary key is read from the object returned by save, because that is the saved
        // copy.
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[] { dyn})[0];

        return dyn.getPkValue();
    }

}
