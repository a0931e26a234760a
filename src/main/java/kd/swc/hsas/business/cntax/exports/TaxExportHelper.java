/*
 * Builds Apache POI cell styles for the tax export sheets: a grey, bold, centred header style
 * whose font turns red for required columns, and a plain bordered data style that is left aligned
 * for text and right aligned for numbers. Both methods register a fresh style on the given
 * streaming workbook on every call and return it, so creating one style per column rather than per
 * cell keeps the workbook's style table small.
 */
package kd.swc.hsas.business.cntax.exports;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
  * <p>个税导出单元格样式工具</p>
  */
public class TaxExportHelper {
    /**
     * 导出工具-获取标题单元格样式
     */
    public static CellStyle getHeadColumnStyle(SXSSFWorkbook wb, ExportColumn exportColumn) {
        // A new style is added to the workbook each time, and the font below is also new per call,
        // so sharing the returned style across the cells of one column avoids growing the
        // workbook's style and font tables.
        CellStyle headColumnStyle = wb.createCellStyle();
        // 边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 底色-灰底
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 对齐
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 工作表保护时隐藏单元格内容
        headColumnStyle.setHidden(true);
        // 字体-加粗
        Font font = wb.createFont();
        font.setBold(true);
        // Only the font colour depends on the column; borders, fill and alignment are the same for
        // every header.
        if (exportColumn.isMustInput()) {
            //必填字段标题字体色红色
            font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        }
        headColumnStyle.setFont(font);
        return headColumnStyle;
    }

    /**
     * 导出工具-获取数据单元格样式
     */
    public static CellStyle getColumnStyle(SXSSFWorkbook wb, boolean isNumeric) {
        CellStyle headColumnStyle = wb.createCellStyle();
        // 边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 对齐
        headColumnStyle.setAlignment(HorizontalAlignment.LEFT);
        // Left alignment is set first as the default and is overridden for numeric columns, so
        // number cells line up on the right.
        if (isNumeric) {
            headColumnStyle.setAlignment(HorizontalAlignment.RIGHT);
        }
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 工作表保护时隐藏单元格内容
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }
}
