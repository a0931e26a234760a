/*
 * Exports tax declaration rows to Excel as a producer and consumer pair. One task instance runs
 * with ACTION_PREPAREDATA and pushes the rows returned by getTaxData into the shared config queue;
 * another runs with ACTION_EXPORTDATA and drains that queue into one streaming workbook per tax
 * unit. The two instances share only the TaxDeclareExportConfig: its queue, its prepare-complete
 * flag and its column list. When draining ends, a single workbook is uploaded as an .xlsx file and
 * several are zipped and uploaded. The resulting path is then written to the progress page cache.
 * Subclasses supply the data query, the file names and a hook that runs after export.
 */
package kd.swc.hsas.business.cntax.exports;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.DataPrecisionEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @desc 个税申报数据Excel导出任务基类
 */
public abstract class TaxDeclareDataExportBaseTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(TaxDeclareDataExportBaseTask.class);
    protected static final String SUFFIX_ZIP = ".zip";
    protected static final String SUFFIX_EXCEL = ".xlsx";
    protected static final String GROUP_FIELD_KEY = "taxunitId";
    public static final String ACTION_PREPAREDATA = "prepareData";
    public static final String ACTION_EXPORTDATA = "exportdata";
    protected final RequestContext ctx;
    protected final TaxDeclareExportConfig conf;
    private final String actionId;
    // SXSSFWorkbook维度的样式缓存
    private Map<String, CellStyle> fieldCellStyleMap = new NullableConcurrentHashMap<>(true);
    protected Map<String, DataEntityPropertyCollection> entityAndPropertyMap;
    // 查询字段到记录字段的映射
    protected static final Map<String, String> queryFilldToRecordMap = ImmutableMap.<String, String> builder()
            .put("hsbs_percre.credentialstype.name", "cardtype")
            .put("hsbs_percre.number", "cardno")
            .build();

    public TaxDeclareDataExportBaseTask(RequestContext ctx, TaxDeclareExportConfig conf, String actionId) {
        this.ctx = ctx;
        this.conf = conf;
        this.actionId = actionId;
    }

    // 每个TaxUnit对应一个SXSSFWorkbook，key-TaxUnit主键，value-SXSSFWorkbook
    // 注意：写完后，需要调close()
    protected Map<Long, SXSSFWorkbook> tuWorkbookMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void run() {
        try {
            // Copies the caller's request context onto this worker thread so the query, file
            // service and cache calls run under it; the finally block resets it to null.
            RequestContext.copyAndSet(this.ctx);
            long startTime = System.currentTimeMillis();
            switch (this.actionId) {
                case ACTION_PREPAREDATA:
                    LOGGER.info("[prepareData]Export startTime：{}", HRDateTimeUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
                    prepareData();
                    LOGGER.info("[prepareData]Export endTime：{} cost：{}", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
                            System.currentTimeMillis() - startTime);
                    break;
                case ACTION_EXPORTDATA:
                    LOGGER.info("[taxexport]Export startTime：{}", HRDateTimeUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
                    exportData();
                    LOGGER.info("[taxexport]Export endTime：{} cost：{}", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
                            System.currentTimeMillis() - startTime);
                    break;
                // Any other actionId does nothing and still reaches the cleanup below.
                default:
            }
        } catch (Exception exp) {
            LOGGER.error("[taxexport]run error:", exp);
            // Marks progress as finished at 100 with the error text, so the progress view stops
            // waiting, then rethrows as a business exception with a localized message.
            this.closeProgress("", "TaxDeclareDataExportBaseTask run error: " + exp.getMessage());
            throw new KDBizException(exp, new ErrorCode("",
                    ResManager.loadKDString("个税申报数据导出异常，请联系管理员。", "TaxDeclareDataExportBaseTask_1", "swc-hsas-business", new Object[0])));
        } finally {
            RequestContext.set(null);
            for (SXSSFWorkbook workbook : tuWorkbookMap.values()) {
                if (null != workbook) {
                    try {
                        // 删除流式写入产生的临时文件
                        workbook.dispose();
                        workbook.close();
                    } catch (IOException ioe) {
                        LOGGER.error("close workbook error:", ioe);
                    }
                }
            }
            tuWorkbookMap.clear();
        }
    }

    /**
     * Producer side. It returns before setting the prepare-complete flag when there are no ids, so
     * in that case the export side ends only through its poll timeout.
     */
    protected void prepareData() {
        List<Long> pkIds = this.conf.getIds();
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        feedbackProgress(0);
        // 按页大小分批查询数据
        List<List<Long>> partition = Lists.partition(pkIds, this.conf.getPageSize());
        for (List<Long> subIds : partition) {
            List<Map<String, Object>> records = this.getTaxData(subIds);
            for (Map<String, Object> record : records) {
                // 数据按行存入队列（阻塞）
                try {
                    // put waits if the queue is full; an interrupt restores the thread's
                    // interrupted status and aborts the export.
                    this.conf.getDataQueue().put(record);
                } catch (InterruptedException e) {
                    LOGGER.error("prepareData put record to queue interrupted", e);
                    Thread.currentThread().interrupt();
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }
        }
        // Set only after every row is queued, so the consumer's loop condition cannot end while
        // rows are still to come.
        this.conf.setPrepareComplete(true);
    }

    /**
     * Consumer side, looping while the producer is unfinished or rows remain. Each pass waits up
     * to 5 seconds for one row, drains up to pageSize more without waiting, writes them and
     * reports the running count. Consecutive empty polls are counted, and the check fires once the
     * count exceeds 5, so six empty polls in a row, about 30 seconds, end the loop. The files are
     * stored afterwards however the loop ended.
     */
    private void exportData() throws InterruptedException {
        int timeout = 0;
        int count = 0;
        LinkedBlockingQueue<Map<String, Object>> dataQueue = this.conf.getDataQueue();
        while (!this.conf.isPrepareComplete() || !dataQueue.isEmpty()) {
            if (timeout > 5) {
                LOGGER.info("ChangeInfoExportTask exportData time out");
                break;
            }
            List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(this.conf.getPageSize());
            Map<String, Object> data = dataQueue.poll(5, TimeUnit.SECONDS);
            // A null result (the poll timed out) or an empty map both count as an empty poll; an
            // empty row map is dropped and never written.
            if (null == data || data.isEmpty()) {
                LOGGER.info("TaxDeclareDataExportBaseTask.exportData ...read...dataQueue is empty.");
                timeout++;
                continue;
            }
            dataList.add(data);
            // drainTo adds at most pageSize further rows, so one batch holds up to pageSize + 1
            // rows.
            dataQueue.drainTo(dataList, this.conf.getPageSize());
            // 重置超时次数
            timeout = 0;
            for (Map<String, Object> rowData : dataList) {
                this.writeRow(rowData);
            }
            count += dataList.size();
            this.feedbackProgress(count);
        }
        // afterExportDataHandle runs only if storing did not throw.
        this.storeFile();
        this.afterExportDataHandle();
    }

    /**
     * 写Excel行数据
     *
     * @param record 该行数据
     */
    private void writeRow(Map<String, Object> record) {
        // Rows are grouped by taxunitId; a missing or unconvertible value falls back to 0, so all
        // such rows share one workbook keyed 0.
        Long taxUnitId = MapUtils.getLong(record, GROUP_FIELD_KEY, 0L);
        // Checked before computeIfAbsent because only a newly created workbook needs its sheet and
        // header row.
        boolean workbookExist = tuWorkbookMap.containsKey(taxUnitId);
        SXSSFWorkbook workbook = tuWorkbookMap.computeIfAbsent(taxUnitId, key -> new SXSSFWorkbook());
        SXSSFSheet sheet;
        if (!workbookExist) {
            sheet = workbook.createSheet("sheet1");
            writeHeaderRow(workbook, sheet);
        } else {
            sheet = workbook.getSheet("sheet1");
        }
        writeDataRow(workbook, sheet, record);
    }

    /**
     * 写表头行
     *
     * @param workbook 样式缓存及复用需要使用
     * @param sheet Excel表中对应TaxUnit的sheet
     */
    private void writeHeaderRow(SXSSFWorkbook workbook, SXSSFSheet sheet) {
        // 表头行索引固定0
        SXSSFRow headerRow = sheet.createRow(0);
        List<ExportColumn> exportColumns = this.conf.getExportColumns();
        for (int i = 0; i < exportColumns.size(); i++) {
            ExportColumn column = exportColumns.get(i);
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(column.getColName());
            cell.setCellStyle(TaxExportHelper.getHeadColumnStyle(workbook, column));
            // 设置固定列宽
            sheet.setColumnWidth(i, 5120);
        }
    }

    /**
     * 写数据行
     *
     * @param workbook 样式缓存及复用需要使用
     * @param sheet Excel表中对应TaxUnit的sheet
     * @param record 该行数据
     */
    private void writeDataRow(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<String, Object> record) {
        // Appends after the last existing row: with only the header at row 0, the first data row
        // goes to row 1.
        SXSSFRow dataRow = sheet.createRow(sheet.getLastRowNum() + 1);
        List<ExportColumn> exportColumns = this.conf.getExportColumns();
        // 缓存键附加workbook hashCode前缀，防止不同workbook间样式共享
        int wbHashCode = workbook.hashCode();
        // 值为空时使用默认样式
        String defaultColKey = wbHashCode + "_default";
        for (int i = 0; i < exportColumns.size(); i++) {
            SXSSFCell cell = dataRow.createCell(i);
            ExportColumn column = exportColumns.get(i);
            Object value = record.get(column.getColKey());
            // A null value is written as an empty string with a per-workbook default style built
            // as non-numeric; that style never gets a data format here.
            if (null == value) {
                cell.setCellValue("");
                CellStyle cellStyle = fieldCellStyleMap.computeIfAbsent(defaultColKey,
                        val -> TaxExportHelper.getColumnStyle(workbook, false));
                cell.setCellStyle(cellStyle);
            } else {
                boolean isNumeric = value instanceof Number;
                String wbColKey = wbHashCode + "_" + column.getColKey();
                // The style and its number format are fixed by the first non-null value seen for
                // this column in this workbook; later rows reuse that style even if their value
                // type differs.
                boolean cellStyleExists = fieldCellStyleMap.containsKey(wbColKey);
                CellStyle cellStyle = fieldCellStyleMap.computeIfAbsent(wbColKey,
                        val -> TaxExportHelper.getColumnStyle(workbook, isNumeric));
                if (isNumeric) {
                    // 数值类型
                    if (!cellStyleExists) {
                        DataFormat dataFormat = workbook.createDataFormat();
                        if (column.isFromItem()) {
                            // 薪酬项目列按精度设置格式
                            String format = "0";
                            // The format is 0 followed by a decimal point and one 0 per digit of
                            // the scale DataPrecisionEnum gives for the precision id: scale 2
                            // gives 0.00, and scale 0 leaves plain 0.
                            int precision = DataPrecisionEnum.scaleById(column.getDataPrecisionId());
                            if (precision > 0) {
                                format += "." + IntStream.range(0, precision).mapToObj(idx -> "0").collect(Collectors.joining());
                            }
                            cellStyle.setDataFormat(dataFormat.getFormat(format));
                        } else {
                            // Numbers in columns that are not salary items always show two
                            // decimals.
                            cellStyle.setDataFormat(dataFormat.getFormat("0.00"));
                        }
                    }
                    cell.setCellStyle(cellStyle);
                    // Any Number is stored as its double value.
                    cell.setCellValue(((Number) value).doubleValue());
                } else {
                    // 字符串类型
                    if (!cellStyleExists) {
                        DataFormat dataFormat = workbook.createDataFormat();
                        // "@"在excel中是文本格式
                        cellStyle.setDataFormat(dataFormat.getFormat("@"));
                    }
                    cell.setCellStyle(cellStyle);
                    // Any value that is not a Number is stored as its String.valueOf text under
                    // the text format.
                    String stringValue = String.valueOf(value);
                    cell.setCellValue(stringValue);
                }
            }
        }
    }

    /**
     * 获取导出的数据，根据具体业务处理返回，方法内可能需要分批多次查询返回
     *
     * @param pkIds 当前批次主键集合
     * @return 行数据集合
     */
    protected abstract List<Map<String, Object>> getTaxData(List<Long> pkIds);

    /**
     * Excel文件名
     *
     * @param taxUnitId 该文件对应的组织
     */
    protected abstract String getExcelFileNames(Long taxUnitId);

    /**
     * 需生成的Excel压缩包名称
     *
     * @return ZipFileName
     */
    protected abstract String getZipFileName();

    /**
     * 数据导出后执行操作
     */
    protected abstract void afterExportDataHandle();

    /**
     * One workbook gives a single .xlsx upload and several give a zip; with none the url stays
     * empty. closeProgress then sets progress to 100 with that url in every case.
     */
    private void storeFile() {
        String url = "";
        if (tuWorkbookMap.size() == 1) {
            url = this.storeExcel();
        } else if (tuWorkbookMap.size() > 1) {
            url = this.compressAndStore();
        }
        closeProgress(url, "");
    }

    private String storeExcel() {
        String url = "";
        // Called only when the map holds exactly one entry, so the first entry is the only one.
        Map.Entry<Long, SXSSFWorkbook> entry = tuWorkbookMap.entrySet().iterator().next();
        String fileName = this.getExcelFileNames(entry.getKey());
        InputStream input = null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            SXSSFWorkbook workbook = entry.getValue();
            // The whole workbook is buffered in memory as bytes before upload.
            workbook.write(os);
            byte[] data = os.toByteArray();
            String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(), "tax_declare_export", fileName);
            input = new ByteArrayInputStream(data);
            FileItem fileItem = new FileItem(fileName, path, input);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            url = fileService.upload(fileItem);
            // Normalizes the returned path to begin with path=/ whatever its leading slash: both
            // x/a.xlsx and /x/a.xlsx become path=/x/a.xlsx.
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = "path=/" + url;
        } catch (Exception exp) {
            LOGGER.error("TaxDeclareDataExportBaseTask.storeExcel Error,  fileName, {}, {}", fileName, exp);
            throw new KDBizException(exp, new ErrorCode("",
                    ResManager.loadKDString("个税申报数据导出异常，请联系管理员。", "TaxDeclareDataExportBaseTask_1", "swc-hsas-business", new Object[0])));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("input close IOException:", e.getMessage());
                }
            }
        }
        return url;
    }

    private String compressAndStore() {
        String url = "";
        String zipFileName = this.getZipFileName();
        // A relative name resolves against the process working directory, so the zip is built
        // there on local disk before upload.
        File zipFile = new File(zipFileName);
        InputStream input = null;
        try {
            // A false return for an existing file is ignored, and FileOutputStream below truncates
            // that file. A creation failure returns an empty url, so storeFile closes the progress
            // with no file and no error message.
            zipFile.createNewFile();
        } catch (IOException ioe) {
            LOGGER.error("TaxDeclareDataExportBaseTask.compress create zipFile Error,  zipFileName, {}", zipFileName);
            return url;
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // 遍历workbook写到压缩包中
            String fileName;
            for (Map.Entry<Long, SXSSFWorkbook> entry : tuWorkbookMap.entrySet()) {
                fileName = this.getExcelFileNames(entry.getKey());
                addFileToZip(zos, fileName, entry.getValue());
            }
            // Closed here so the archive is complete on disk before it is read back for upload.
            zos.close();
            input = new FileInputStream(zipFile);
            String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(), "tax_declare_export", zipFileName);
            FileItem fileItem = new FileItem(zipFileName, path, input);
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            url = fileService.upload(fileItem);
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = "path=/" + url;
        } catch (Exception exp) {
            LOGGER.error("TaxDeclareDataExportBaseTask.compressAndStore Error,  zipFileName, {}, {}", zipFileName, exp);
            throw new KDBizException(exp, new ErrorCode("",
                    ResManager.loadKDString("个税申报数据导出异常，请联系管理员。", "TaxDeclareDataExportBaseTask_1", "swc-hsas-business", new Object[0])));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("input close IOException:", e.getMessage());
                }
            }
            if (zipFile.exists() && !zipFile.delete()) {
                LOGGER.error("TaxDeclareDataExportBaseTask.compressAndStore delete zipFile failed,  zipFileName, {}", zipFileName);
            }
        }
        return url;
    }

    /**
     * Writes one workbook as one zip entry named by getExcelFileNames, then closes the workbook.
     * Two tax units given the same file name make putNextEntry throw a ZipException, an
     * IOException, which aborts the export.
     */
    private void addFileToZip(ZipOutputStream zos, String fileName, SXSSFWorkbook workbook) {
        try {
            ZipEntry zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);
            workbook.write(zos);
            zos.closeEntry();
            workbook.close();
        } catch (IOException ioe) {
            LOGGER.error("TaxDeclareDataExportBaseTask.addFileToZip Error,  filename, {}", fileName);
            throw new KDBizException(ioe, new ErrorCode("",
                    ResManager.loadKDString("个税申报数据导出异常，请联系管理员。", "TaxDeclareDataExportBaseTask_1", "swc-hsas-business", new Object[0])));
        }
    }

    /**
     * Writes total, complete and an integer percentage into the progress view's page cache. The
     * percentage is complete*100/total, capped at 99 so that only closeProgress reports 100: 500
     * of 2000 gives 25, and 2000 of 2000 gives 99. total is the id count, while complete counts
     * written rows.
     */
    private void feedbackProgress(int complete) {
        SWCPageCache pageCache = new SWCPageCache(this.conf.getProgressView());
        long total = this.conf.getIds().size();
        double percent = complete * 100.0D / total;
        if (percent >= 100.0D) {
            percent = 99;
        }
        pageCache.put("total", total);
        pageCache.put("complete", complete);
        pageCache.put("progress", (int) percent);
        pageCache.saveChanges();
    }

    /**
     * Final cache write: progress 100, the url (empty on failure) and, only when it is non-empty,
     * errorMsg; a successful run never writes errorMsg.
     */
    private void closeProgress(String url, String errorMsg) {
        SWCPageCache paCache = new SWCPageCache(this.conf.getProgressView());
        paCache.put("url", url);
        paCache.put("progress", 100);
        if (!StringUtils.isEmpty(errorMsg)) {
            paCache.put("errorMsg", errorMsg);
        }
        paCache.saveChanges();
    }
}
