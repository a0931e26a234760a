/*
 * Stand-in for the payroll base module's FieldErrorCollector: the spreadsheet column letters of a
 * 1-based column number (1 = A, 26 = Z, 27 = AA).
 */
package kd.swc.hsbp.business.customimport;

public class FieldErrorCollector {

    public static String convertToExcelColumn(int columnNumber) {
        StringBuilder letters = new StringBuilder();
        int n = columnNumber;
        while (n > 0) {
            int rest = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return letters.toString();
    }
}
