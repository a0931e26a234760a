/*
 * Stand-in for the platform's ExcelReader: reads an .xlsx or .xls workbook with Apache POI and
 * feeds it to a SheetHandler. Sheets are read in order; for each, every row present in the sheet
 * goes to handleRow (0-based row numbers, cell texts by 0-based column, blank cells left out),
 * then its drop-down list validations to handleDataValidation (when it has any), then endDocument.
 * The handler's interrupt flag stops the rows of the sheet and, once set after endDocument, the
 * sheets after it.
 */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.SAXException;

/**
 * Loads the whole workbook into memory through POI's WorkbookFactory, then for each sheet clears
 * the handler's interrupt flag and sets its row count to the last row index plus one, so a sheet
 * whose last row is 9 reports 10 even when some rows are missing. An empty sheet, whose first row
 * number POI gives as -1, feeds no rows but still reaches endDocument. Formula cells are read by
 * their cached result, and numbers lose trailing zeros, so 2.50 gives "2.5". Each kept cell also
 * gets a style object. List validations are passed on only when the rows were not interrupted.
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                handler.setInterrupt(false);
                handler.setRowCount(sheet.getLastRowNum() + 1);
                for (int r = sheet.getFirstRowNum(); r >= 0 && r <= sheet.getLastRowNum(); r++) {
                    if (handler.isInterrupt()) {
                        break;
                    }
                    Row row = sheet.getRow(r);
                    if (row != null) {
                        handler.handleRow(parseRow(workbook, row));
                    }
                }
                if (!handler.isInterrupt()) {
                    Set<SheetHandler.CellValidation> validations = listValidations(sheet);
                    if (!validations.isEmpty()) {
                        handler.handleDataValidation(validations);
                    }
                }
                handler.endDocument();
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }

    private static SheetHandler.ParsedRow parseRow(Workbook workbook, Row row) {
        Map<Integer, String> data = new LinkedHashMap<>();
        Map<Integer, JSONObject> styles = new LinkedHashMap<>();
        for (Cell cell : row) {
            String text = cellText(cell);
            if (text == null || text.isEmpty()) {
                continue;
            }
            data.put(cell.getColumnIndex(), text);
            styles.put(cell.getColumnIndex(), styleOf(workbook, cell.getCellStyle()));
        }
        return new SheetHandler.ParsedRow(row.getRowNum(), data, styles);
    }

    /** The cell's value as text, trimmed: dates as yyyy-MM-dd (with HH:mm:ss when they hold a time), numbers plain. */
    private static String cellText(Cell cell) {
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getRichStringCellValue().getString().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return formatDate(cell.getDateCellValue());
                }
                return plainNumber(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case ERROR:
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            default:
                return null;
        }
    }

    private static String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean hasTime = cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0
                || cal.get(Calendar.SECOND) != 0;
        return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).format(date);
    }

    private static String plainNumber(double value) {
        BigDecimal number = BigDecimal.valueOf(value);
        if (number.signum() == 0) {
            return "0";
        }
        return number.stripTrailingZeros().toPlainString();
    }

    private static JSONObject styleOf(Workbook workbook, CellStyle style) {
        JSONObject json = new JSONObject();
        if (style == null) {
            return json;
        }
        String fmt = style.getDataFormatString();
        if (fmt != null && !"General".equalsIgnoreCase(fmt) && !"@".equals(fmt)) {
            json.put("fmt", fmt);
        }
        if (style.getFillPattern() != null && style.getFillPattern() != FillPatternType.NO_FILL) {
            json.put("bg", style.getFillForegroundColor());
        }
        Font font = workbook.getFontAt(style.getFontIndex());
        short color = font == null ? Font.COLOR_NORMAL : font.getColor();
        if (color != 0 && color != Font.COLOR_NORMAL && color != IndexedColors.BLACK.getIndex()
                && color != IndexedColors.AUTOMATIC.getIndex()) {
            json.put("color", color);
        }
        HorizontalAlignment align = style.getAlignment();
        if (align != null && align != HorizontalAlignment.GENERAL) {
            json.put("align", align.name().toLowerCase(Locale.ROOT));
        }
        return json;
    }

    /** The sheet's explicit drop-down lists (other validation kinds are not passed on). */
    private static Set<SheetHandler.CellValidation> listValidations(Sheet sheet) {
        Set<SheetHandler.CellValidation> result = new LinkedHashSet<>();
        for (DataValidation validation : sheet.getDataValidations()) {
            DataValidationConstraint constraint = validation.getValidationConstraint();
            if (constraint == null || constraint.getValidationType() != DataValidationConstraint.ValidationType.LIST
                    || constraint.getExplicitListValues() == null) {
                continue;
            }
            StringBuilder ranges = new StringBuilder();
            for (CellRangeAddress address : validation.getRegions().getCellRangeAddresses()) {
                if (ranges.length() > 0) {
                    ranges.append(' ');
                }
                ranges.append(address.formatAsString());
            }
            if (ranges.length() > 0) {
                result.add(new SheetHandler.CellValidation(String.join(",", constraint.getExplicitListValues()),
                        ranges.toString()));
            }
        }
        return result;
    }
}
