/*
 * The layout of one bank-offer workbook: its sheet name, the title rows above the columns (each a
 * list of cells with their text and alignment; an empty list is a blank row), the column titles
 * and the data type of each column ("BIG_DECIMAL" for amounts), and the number of rows a streaming
 * workbook keeps in memory.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.util.ArrayList;
import java.util.List;

public class WorkbookInfo {

    /** One cell of a title row. Alignment: "1" left, "2" centre, "3" right. */
    public static class HeadCell {

        private final String text;

        private final String alignment;

        public HeadCell(String text, String alignment) {
            this.text = text;
            this.alignment = alignment;
        }

        public String getText() {
            return text;
        }

        public String getAlignment() {
            return alignment;
        }
    }

    private final String sheetName;

    private final int rowAccessWindowSize;

    private final List<List<HeadCell>> headRows = new ArrayList<>(4);

    private final List<String> columnTitles = new ArrayList<>(16);

    private final List<String> columnDataTypes = new ArrayList<>(16);

    public WorkbookInfo(String sheetName, int rowAccessWindowSize) {
        this.sheetName = sheetName;
        this.rowAccessWindowSize = rowAccessWindowSize;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRowAccessWindowSize() {
        return rowAccessWindowSize;
    }

    public List<List<HeadCell>> getHeadRows() {
        return headRows;
    }

    public void addColumn(String title, String dataType) {
        columnTitles.add(title);
        columnDataTypes.add(dataType);
    }

    public List<String> getColumnTitles() {
        return columnTitles;
    }

    public List<String> getColumnDataTypes() {
        return columnDataTypes;
    }
}
