/*
 * Copies every row handed to `handleRow` into a new streamed workbook. It puts the row's merged
 * import errors in an added first column and shifts the original cells one column right. The
 * workbook and sheet are created when the first row arrives, and every later row, style lookup
 * and validation writes into them. `cursorRowNum` counts output rows, so the error cell and the
 * data cells of one row share the same sheet row. `endDocument` serialises the workbook, uploads
 * it and stores the resulting URL on the import logger, then closes the workbook.
 */
package kd.swc.hsas.business.cntax.imports.sheethandler;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

/**
 * 导入失败结果写入文件
 *
 */
public class TaxResultImportFailedSheetHandler extends SheetHandler {

    private static final Log log = LogFactory.getLog(TaxResultImportFailedSheetHandler.class);
    /**
     * Upper bound, in characters, for the merged error text written into one cell.
     */
    private static final int MAX_ERROR_MSG_LENGTH = 4000;

    private final ImportLogger importLogger;
    private final int headerLineNumber;
    private final String sourceFileName;
    private final FileService service;

    private SXSSFWorkbook book;
    private SXSSFSheet sheet;

    private final Map<String, CellStyle> styles = new ConcurrentHashMap<>();
    /**
     * Maps a merged error text to the 1-based output row where it was first written, so later
     * identical texts can point back to that row.
     */
    private final Map<String, Integer> logsHash = new ConcurrentHashMap<>();
    private int cursorRowNum; // 写入最终文件行号(0-based)
    private ParsedRow currentRow;

    public TaxResultImportFailedSheetHandler(ImportLogger importLogger, int headerLineNumber, String sourceFileName, FileService service) {
        this.importLogger = importLogger;
        this.headerLineNumber = headerLineNumber;
        this.sourceFileName = sourceFileName;
        this.service = service;

        // Orders the logger's deleted-row entries ascending by their first element.
        importLogger.getDelRows().sort((o1, o2) -> o1[0] - o2[0]);
    }

    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        int currRowIndex = row.getRowNum();
        if (book == null) {
            // Only the first row creates the workbook, keeping 1000 rows in memory and flushing
            // older ones to compressed temp files; every later row reuses this workbook and sheet.
            book = new SXSSFWorkbook(1000);
            book.setCompressTempFiles(true);
            sheet = book.createSheet("sheet1");
            sheet.setColumnWidth(0, 10000); // 第一列错误信息列宽固定
        }

        // 第一列为错误信息
        writeErrorColumn(currRowIndex);

        // 数据样式读取原始样式
        writeDataColumns(currRowIndex);

        // 当前行写入完成,让游标行号前进
        cursorRowNum++;
    }

    private void writeErrorColumn(int currRowIndex) {
        // Errors are looked up by the source row index; a row with no logged errors gets no cell
        // in column 0.
        List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowIndex);

        if (logs == null || logs.isEmpty()) {
            return;
        }

        // 合并错误信息
        StringBuilder sb = new StringBuilder();
        for (ImportLogger.ImportLog logItem : logs) {
            // Each entry is followed by a newline and tab. Once the text passes 4000 chars,
            // positions 3997-3999 become "..." and the rest is cut. For example, 4010 chars become
            // 3997 chars plus "...", and any remaining entries are dropped.
            sb.append(logItem).append('\n').append('\t');
            if (sb.length() > MAX_ERROR_MSG_LENGTH) {
                sb.replace(MAX_ERROR_MSG_LENGTH - 3, MAX_ERROR_MSG_LENGTH, "...");
                sb.setLength(MAX_ERROR_MSG_LENGTH);
                break;
            }
        }
        String mergeLogStr = sb.toString();

        // An identical text seen earlier is replaced by a localized back-reference. For example,
        // if the first occurrence was written at cursor 4 (stored as 5), the cell reads row 5, and
        // the logger's list for this row is rewritten to that single entry.
        Integer logCursorRow = logsHash.get(mergeLogStr);
        if (logCursorRow != null) {
            mergeLogStr = String.format(Locale.ROOT,
                    ResManager.loadKDString("同第%s行", "TaxResultImportFailedSheetHandler_0",
                            "swc-hsas-business", new Object[0]), logCursorRow);
            logs.clear();
            logs.add(new ImportLogger.ImportLog(mergeLogStr));
        } else {
            logsHash.put(mergeLogStr, cursorRowNum + 1); // 游标是 0-based, 要转化为 1-based
        }

        SXSSFCell cell = getOrCreateRow(sheet, cursorRowNum).createCell(0);

        JSONObject styleObj = new JSONObject(); // 单独创建一个样式对象避免污染
        styleObj.put("color", IndexedColors.RED.getIndex());
        cell.setCellStyle(getCellStyle(styleObj));
        cell.setCellValue(mergeLogStr);
    }

    private void writeDataColumns(int currRowIndex) {
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            // Data columns move one to the right because column 0 holds the error text.
            SXSSFCell cell = getOrCreateRow(sheet, cursorRowNum).createCell(entry.getKey() + 1);

            // The header row is styled with a grey fill, with a red font where the
            // name starts with "*".
            if (currRowIndex == headerLineNumber) {
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                if (entry.getValue().startsWith("*")) { // 必录列换色(红色字体)
                    styleObj.put("color", IndexedColors.RED.getIndex());
                }

                // 第一行数据做列宽调整
                sheet.setColumnWidth(entry.getKey() + 1, entry.getValue().getBytes(StandardCharsets.UTF_8).length * 2 * 160);
            }

            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            // 如果值的格式特殊就需要格式化下
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    // A column with a number format gets a numeric cell so the format applies.
                    // Text that `BigDecimal` cannot parse, such as "abc", falls back to a string
                    // cell.
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    // 相同样式按键缓存复用, 避免重复创建
    private CellStyle getCellStyle(JSONObject style) {
        // A missing format defaults to "@", the text format. Absent bg, color or align values
        // print as "null" in the key, so two styles with the same four values always share one
        // key.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");
        String key = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        // `computeIfAbsent` creates each distinct combination once per workbook. It needs `book`
        // to exist, so it only works after the first row has been handled.
        return styles.computeIfAbsent(key, k -> {
            CellStyle cellStyle = book.createCellStyle();
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));

            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }

            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }

            // Alignment text is matched case-insensitively to the enum.
            cellStyle.setAlignment(parseAlignment(align));
            return cellStyle;
        });
    }

    private HorizontalAlignment parseAlignment(String align) {
        try {
            // A null or unknown value, such as "middle", throws and falls back to GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    private SXSSFRow getOrCreateRow(SXSSFSheet sheet, int rowNum) {
        // The error column and the data columns both call this for the same cursor row, so the
        // second caller reuses the row the first one created.
        SXSSFRow row = sheet.getRow(rowNum);
        return row != null ? row : sheet.createRow(rowNum);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // 没有异常数据
        if (book == null) {
            return;
        }

        // The workbook goes to memory, then to the temp file cache, and is uploaded from the
        // cache's stream. The uploaded URL is what the logger exposes as the error file.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            book.write(os);
            byte[] data = os.toByteArray();

            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileName = ResManager.loadKDString("导入失败_{0}", "TaxResultImportFailedSheetHandler_2", "swc-hsas-business", sourceFileName);
            String tempUrl = tempFile.saveAsUrl(fileName, data, data.length);

            RequestContext ctx = RequestContext.getOrCreate();
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
                    "hsas",sourceFileName + UUID.randomUUID().toString(), fileName);
            String uploadUrl;
            try (InputStream in = tempFile.getInputStream(tempUrl)) {
                uploadUrl = service.upload(new FileItem(fileName, path, in));
            }

            importLogger.setErrFile(uploadUrl);
        } catch (IOException e) {
            // I/O failures while writing or saving are rethrown as a business exception carrying
            // the exception text.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            // Runs on success and failure alike, so the workbook is always closed and the fields
            // are cleared after the document ends.
            closeWorkbook();
        }
    }

    private void closeWorkbook() {
        try {
            if (book != null) {
                // 删除流式写入产生的临时文件
                book.dispose();
                book.close();
            }
        } catch (IOException e) {
            log.error(e);
        }

        // help gc
        sheet = null;
        // Clearing `book` also makes a second `endDocument` return early.
        book = null;
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // 将单元格校验信息写入到excel模板中
        DataValidationHelper helper = sheet.getDataValidationHelper(); // 这里必须使用sheet的
        for (CellValidation validation : cellValidations) {
            // The -1 limit keeps trailing empty items, so "a,b," yields three list entries.
            String[] items = validation.getValidation().split(",", -1);
            // 由于模板列第一列是动态补充的日志列，配置的时候下拉框的位置都需要后推一列
            for (String range : validation.getRange().split(" ")) {
                // 解析单元格区域
                AreaReference ref = new AreaReference(range, SpreadsheetVersion.EXCEL2007);
                // Ranges are separated by spaces, and each parsed range is shifted one column
                // right to line up with the shifted data.
                CellRangeAddressList addressList = new CellRangeAddressList(ref.getFirstCell().getRow(),
                        ref.getLastCell().getRow(),
                        ref.getFirstCell().getCol() + 1,
                        ref.getLastCell().getCol() + 1);
                // 设置约束
                DataValidationConstraint constraint = helper.createExplicitListConstraint(items);
                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                // XSSF 和HSSF实现不一样
                if (dataValidation instanceof XSSFDataValidation) {
                    dataValidation.setSuppressDropDownArrow(true);
                    // Makes Excel reject entries that are not in the list.
                    dataValidation.setShowErrorBox(true);
                } else {
                    dataValidation.setSuppressDropDownArrow(false);
                }
                sheet.addValidationData(dataValidation);
            }
        }
    }
}
