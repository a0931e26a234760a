/*
 * Stand-in for the platform's ExportSheetStyle: the cell styles of an exported workbook (text,
 * highlighted text, title, title of a must-input column in red, date, date-time, decimal), made
 * once per workbook with POI.
 */
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {

    private final Workbook wb;
    private CellStyle textStyle;
    private CellStyle textHighLightStyle;
    private CellStyle titleStyle;
    private CellStyle titleMustInputStyle;
    private CellStyle dateStyle;
    private CellStyle datetimeStyle;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    public CellStyle getTextStyle() {
        if (textStyle == null) {
            textStyle = format("@");
        }
        return textStyle;
    }

    public CellStyle getTextHighLightStyle() {
        if (textHighLightStyle == null) {
            textHighLightStyle = format("@");
            textHighLightStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            textHighLightStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return textHighLightStyle;
    }

    public CellStyle getTitleStyle() {
        if (titleStyle == null) {
            titleStyle = title(IndexedColors.BLACK.getIndex());
        }
        return titleStyle;
    }

    public CellStyle getTitleMustInputStyle() {
        if (titleMustInputStyle == null) {
            titleMustInputStyle = title(IndexedColors.RED.getIndex());
        }
        return titleMustInputStyle;
    }

    public CellStyle getDateStyle() {
        if (dateStyle == null) {
            dateStyle = format("yyyy-MM-dd");
        }
        return dateStyle;
    }

    public CellStyle getDatetimeStyle() {
        if (datetimeStyle == null) {
            datetimeStyle = format("yyyy-MM-dd HH:mm:ss");
        }
        return datetimeStyle;
    }

    /** A decimal style of the given scale (two places when null). */
    public CellStyle getDecimalStyle(SXSSFWorkbook workbook, Integer scale) {
        int places = scale == null ? 2 : scale;
        StringBuilder pattern = new StringBuilder("0");
        for (int i = 0; i < places; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return format(pattern.toString());
    }

    private CellStyle format(String pattern) {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(pattern));
        return style;
    }

    private CellStyle title(short color) {
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(color);
        style.setFont(font);
        return style;
    }
}
