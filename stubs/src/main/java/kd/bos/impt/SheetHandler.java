/*
 * Stand-in for the platform's SheetHandler: the callback that ExcelReader feeds a workbook to,
 * one sheet row at a time (ParsedRow, 0-based row numbers), then the sheet's list validations,
 * then endDocument. By default a handler reads only the first sheet: endDocument sets the
 * interrupt flag, and a handler that wants the next sheet clears it there.
 */
package kd.bos.impt;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.xml.sax.SAXException;

public abstract class SheetHandler {

    private volatile boolean interrupt;
    private int rowCount;

    public abstract void handleRow(ParsedRow row);

    /** Called with the sheet's drop-down list validations, after its rows; handlers that copy the sheet use it. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // Reading handlers have nothing to do with the validations.
    }

    public void endDocument() throws SAXException {
        setInterrupt(true);
    }

    /** Rows of the sheet being read: the last row number + 1. */
    public int getRowCount() {
        return rowCount;
    }

    /** True stops the reader: no more rows of this sheet, and no further sheet after endDocument. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    boolean isInterrupt() {
        return interrupt;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * One sheet row: its 0-based number, the text of its non-blank cells by 0-based column (a
     * mutable map), and each of those cells' style {fmt, bg, color, align} (keys present only when
     * set: fmt is the number format when not General or text, bg the fill colour index, color the
     * font colour index, align the lower-case horizontal alignment when not general).
     */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;
        private final boolean empty;

        ParsedRow(int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles == null ? Collections.<Integer, JSONObject>emptyMap() : styles;
            this.empty = data.isEmpty();
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        /** True when the row had no non-blank cell when it was read. */
        public boolean isEmpty() {
            return empty;
        }
    }

    /**
     * A drop-down list validation of the sheet: its items joined by "," and the cell ranges it
     * covers, as A1-style areas joined by " " (for example "B2:B100 D2:D100").
     */
    public static class CellValidation {

        private final String validation;
        private final String range;

        CellValidation(String validation, String range) {
            this.validation = validation;
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public String getRange() {
            return range;
        }
    }
}
