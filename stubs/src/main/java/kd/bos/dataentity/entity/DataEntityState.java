/*
 * Stand-in for the platform's DataEntityState: the dirty flag that callers set and, per entry of a
 * paged grid, the total row count, the index of the first loaded row and the page size.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean dirty;
    private final Map<String, int[]> entryPages = new HashMap<>();

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private int[] page(String entryKey) {
        return entryPages.computeIfAbsent(entryKey, k -> new int[3]);
    }

    public int getEntryRowCount(String entryKey) {
        return page(entryKey)[0];
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        page(entryKey)[0] = rowCount;
    }

    public int getEntryStartRowIndex(String entryKey) {
        return page(entryKey)[1];
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        page(entryKey)[1] = startRowIndex;
    }

    public int getEntryPageSize(String entryKey) {
        return page(entryKey)[2];
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        page(entryKey)[2] = pageSize;
    }
}
