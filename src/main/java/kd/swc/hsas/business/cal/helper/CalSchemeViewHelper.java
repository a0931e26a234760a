/*
 * Row moves of the scheme and template designers' entry grids. A move answers the new order of
 * the rows: element i is the old index of the row that goes to position i.
 */
package kd.swc.hsas.business.cal.helper;

public class CalSchemeViewHelper {

    /** The selected rows (sorted) first, in their order, then the others in theirs. */
    public int[] moveIndexUp(int[] sortedSelectedRows, int rowCount) {
        boolean[] selected = mark(sortedSelectedRows, rowCount);
        int[] order = new int[rowCount];
        int pos = 0;
        for (int row : sortedSelectedRows) {
            order[pos++] = row;
        }
        for (int row = 0; row < rowCount; row++) {
            if (!selected[row]) {
                order[pos++] = row;
            }
        }
        return order;
    }

    /** The other rows first, in their order, then the selected rows (sorted) in theirs. */
    public int[] moveIndexDown(int[] sortedSelectedRows, int rowCount) {
        boolean[] selected = mark(sortedSelectedRows, rowCount);
        int[] order = new int[rowCount];
        int pos = 0;
        for (int row = 0; row < rowCount; row++) {
            if (!selected[row]) {
                order[pos++] = row;
            }
        }
        for (int row : sortedSelectedRows) {
            order[pos++] = row;
        }
        return order;
    }

    private static boolean[] mark(int[] rows, int rowCount) {
        boolean[] selected = new boolean[rowCount];
        for (int row : rows) {
            selected[row] = true;
        }
        return selected;
    }
}
