/*
 * Produces a downloadable Excel error report. buildErrorReportHeaders supplies an ordered
 * key-to-title map, and buildErrorReportFileName supplies a localized, dated name.
 * getExportExcelUrl turns a list of row maps into a streamed xlsx workbook and returns a
 * temporary-file URL. It writes the header row first, then one row per data map, then auto-sizes
 * the columns, and only then serializes the whole workbook to memory and stores it in the
 * temporary file cache. Column order and cell lookup both follow the header map's key order, so
 * the row maps must use the same keys as the header map.
 */
package kd.swc.hsas.business.cal.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 错误报告导出帮助类
 */
public class CalErrorReportExportHelper {

    private static final Log logger = LogFactory.getLog(CalErrorReportExportHelper.class);

    /**
     * Serves both as the header key of the first column and as the marker createContentRows uses
     * to give that column the red-font style.
     */
    private static final String ERROR_COLUMN_KEY = "errorMessage";
    private static final String EXCEL_SUFFIX = ".xlsx";
    /**
     * Resource module passed to every ResManager.loadKDString call here when loading localized
     * texts.
     */
    private static final String LANG_MODULE = "swc-hsas-business";

    /**
     * 私有构造，防止类实例化
     */
    private CalErrorReportExportHelper() {
    }

    /**
     * 构建异常导出表头信息
     * @return key为字段key、value为字段标题名的表头数据
     */
    public static LinkedHashMap<String, String> buildErrorReportHeaders() {
        // Insertion order is the exported column order: error message, task number, task name,
        // file number, employee name.
        LinkedHashMap<String, String> heads = new LinkedHashMap<>();
        String errorMessage = ResManager.loadKDString("错误信息", "CalErrorReportExportHelper_12",
                LANG_MODULE, new Object[0]);
        heads.put(ERROR_COLUMN_KEY, errorMessage);
        String taskNumber = ResManager.loadKDString("薪资核算任务编码", "CalErrorReportExportHelper_13",
                LANG_MODULE, new Object[0]);
        heads.put("taskNumber", taskNumber);
        String taskName = ResManager.loadKDString("薪资核算任务名称", "CalErrorReportExportHelper_14",
                LANG_MODULE, new Object[0]);
        heads.put("taskName", taskName);
        String fileNumber = ResManager.loadKDString("档案编码", "CalErrorReportExportHelper_15",
                LANG_MODULE, new Object[0]);
        heads.put("fileNumber", fileNumber);
        String employeeName = ResManager.loadKDString("员工姓名", "CalErrorReportExportHelper_16",
                LANG_MODULE, new Object[0]);
        heads.put("employeeName", employeeName);
        return heads;
    }

    /**
     * 构建导出错误报告文件名称
     * @param operationName 操作名称
     * @return 错误报告文件名称
     */
    public static String buildErrorReportFileName(String operationName) {
        // The localized pattern takes the operation name as {0} and the date as {1}; MessageFormat
        // treats single quotes as escape characters, so a translation containing an apostrophe
        // would change the output.
        String errorReportName = ResManager.loadKDString("{0}错误报告_{1}", "CalErrorReportExportHelper_17",
                LANG_MODULE, new Object[0]);
        // The date is today's date in eight-digit yyyyMMdd form, so the name is the operation
        // name, the localized report text, an underscore and those eight digits.
        String todayStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        return MessageFormat.format(errorReportName, operationName, todayStr);
    }

    /**
     * @param fileName 生成excel的文件名
     * @param exportDataList 生成excel的数据
     * @param headData 表头数据
     * @return url地址
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> exportDataList, Map<String, String> headData) throws IOException {
        //内存最多保留100条数据（包括循环中当前的数据，如循环到10时，内存中保留1到10的数据），其他数据为写到临时文件
        try (SXSSFWorkbook wb = new SXSSFWorkbook(100)) {
            try {
                // The sheet is named with the bare file name; the .xlsx suffix is added only in
                // writeFile.
                SXSSFSheet sheet = wb.createSheet(fileName);
                // Tracking must start before any row is written. The streaming workbook flushes rows
                // beyond its 100-row window to disk, and autoSizeColumn can only measure columns whose
                // widths were tracked while the rows were still in memory.
                sheet.trackAllColumnsForAutoSizing();
                // The key order of headData fixes each column index for both the header row and the
                // content rows.
                String[] columnIds = headData.keySet().toArray(new String[0]);
                createHeadRow(wb, sheet, headData, columnIds);
                createContentRows(wb, sheet, exportDataList, columnIds);
                // Runs after all rows exist so the widths reflect the data, and before writeFile
                // serializes the workbook.
                autoSizeColumns(sheet, columnIds.length);
                return writeFile(wb, fileName);
            } finally {
                // 删除流式写入产生的临时文件
                wb.dispose();
            }
        }
    }

    /**
     * 构建导出表头行
     * @param wb workbook
     * @param sheet sheet
     * @param headData 表头数据
     * @param columnIds 表头字段
     */
    private static void createHeadRow(SXSSFWorkbook wb, SXSSFSheet sheet, Map<String, String> headData, String[] columnIds) {
        // Row 0 is the header, so createContentRows starts the data at row 1.
        SXSSFRow headRow = sheet.createRow(0);
        // One shared style for all header cells keeps the workbook's style count constant whatever
        // the number of columns.
        CellStyle headStyle = buildHeadCellStyle(wb);
        for (int i = 0;i < columnIds.length;i++) {
            SXSSFCell cell = headRow.createCell(i);
            cell.setCellValue(headData.get(columnIds[i]));
            cell.setCellStyle(headStyle);
        }
    }

    /**
     * 构建导出内容行
     * @param wb workbook
     * @param sheet sheet
     * @param exportDataList 导出数据
     * @param columnIds 字段属性
     */
    private static void createContentRows(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> exportDataList, String[] columnIds) {
        // Both styles are created once and reused for every cell, so the workbook holds three
        // styles in total however many rows are exported.
        CellStyle errorStyle = buildErrorCellStyle(wb);
        CellStyle normalStyle = buildNormalCellStyle(wb);
        for (int rowIndex = 0; rowIndex < exportDataList.size(); rowIndex++) {
            // 创建行
            SXSSFRow contentRow = sheet.createRow(rowIndex + 1);
            // Data item i lands on sheet row i + 1, below the header.
            Map<String, Object> rowData = exportDataList.get(rowIndex);
            for (int colIndex = 0; colIndex < columnIds.length; colIndex++) {
                SXSSFCell cell = contentRow.createCell(colIndex);
                String columnId = columnIds[colIndex];
                // 设置单元格值
                Object value = rowData.get(columnId);
                // Null, including a key missing from the row map, becomes an empty string; every
                // other value goes through String.valueOf, so all cells are text (e.g. the number
                // 42 is stored as the text 42).
                cell.setCellValue(value == null ? "" : String.valueOf(value));
                // 设置单元格样式
                if (ERROR_COLUMN_KEY.equals(columnId)) {
                    // Only the errorMessage column gets the red font; all other columns use the
                    // default style.
                    cell.setCellStyle(errorStyle);
                } else {
                    cell.setCellStyle(normalStyle);
                }
            }
        }
    }

    /**
     * 整理头部单元格样式
     * @param wb workbook
     * @return excel 头部单元格样式
     */
    private static CellStyle buildHeadCellStyle(SXSSFWorkbook wb) {
        // Thin borders on every side, a solid 25-percent grey fill and centered text set the
        // header row apart from the data rows.
        CellStyle style = wb.createCellStyle();
        //底部边框
        style.setBorderBottom(BorderStyle.THIN);
        //顶部边框
        style.setBorderTop(BorderStyle.THIN);
        //左边框
        style.setBorderLeft(BorderStyle.THIN);
        //右边框
        style.setBorderRight(BorderStyle.THIN);
        //前景填充色
        style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        //填充模式
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //水平居中
        style.setAlignment(HorizontalAlignment.CENTER);
        //垂直居中
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * 错误导出内容单元格样式
     * @param wb workbook
     * @return excel 内容单元格样式
     */
    private static CellStyle buildErrorCellStyle(SXSSFWorkbook wb) {
        CellStyle style = wb.createCellStyle();
        // A dedicated font is created because a font's color applies to every style that shares
        // that font.
        Font font = wb.createFont();
        //字体颜色
        font.setColor(Font.COLOR_RED);
        //字体设置
        style.setFont(font);
        return style;
    }

    /**
     * 正常导出内容单元格样式
     * @param wb workbook
     * @return excel 内容单元格样式
     */
    private static CellStyle buildNormalCellStyle(SXSSFWorkbook wb) {
        // An unmodified style, so normal cells render with the workbook defaults.
        return wb.createCellStyle();
    }

    /**
     * excel 自适应列宽
     * @param sheet sheet
     * @param columnCount 列数量
     */
    private static void autoSizeColumns(SXSSFSheet sheet, int columnCount) {
        // excel 最大列宽(255个字符宽度)
        int maxWidth = 255 * 256;
        // Widths are in 1/256 of a character, and 255 * 256 = 65280 is the largest width Excel
        // accepts. The auto-sized width is doubled, e.g. 2560 (10 characters) becomes 5120;
        // anything above 32640 is clamped to 65280.
        for (int i = 0; i < columnCount; i++) {
            sheet.autoSizeColumn(i);
            int columnWidth = sheet.getColumnWidth(i);
            // 设置最大列宽
            sheet.setColumnWidth(i, Math.min(columnWidth * 2, maxWidth));
        }
    }

    /**
     * 写出文件并生成下载地址
     * @param wb workbook
     * @param fileName 文件名
     * @return url
     * @throws IOException 写入异常
     */
    private static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // The whole workbook is buffered in memory and then copied into an input stream for the
        // cache, so the file is held twice in memory during the save.
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()){
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                // The suffix gives the downloaded file its .xlsx extension; the URL returned by
                // saveAsUrl is what getExportExcelUrl hands back.
                String fullName = fileName + EXCEL_SUFFIX;
                // 生成保存URL路径，并供前端读取（控制下载到本地的文件名要加上后缀名.xlsx）
                return CacheFactory.getCommonCacheFactory()
                        .getTempFileCache()
                        .saveAsUrl(fullName, inStream, 10 * 1000);
            }
        }
    }

}
