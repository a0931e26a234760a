/*
 * Row errors of a person (salary-file) import: every message kept per row, in order; a row with an
 * error is not saved.
 */
package kd.swc.hsas.business.dataport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PersonImportLogger {

    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();

    public void putRowError(Integer rowIndex, String message) {
        rowErrors.computeIfAbsent(rowIndex, k -> new ArrayList<>(2)).add(message);
    }

    public boolean hasError(int rowIndex) {
        return rowErrors.containsKey(rowIndex);
    }

    /** Messages by row index, rows in ascending order. */
    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }
}
