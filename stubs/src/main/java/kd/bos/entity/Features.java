/*
 * Stand-in for the platform's Features: the feature switches of a field (copyable, exportable and
 * the others the grid builders set), kept as plain flags.
 */
package kd.bos.entity;

import java.io.Serializable;

public class Features implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean copyable;
    private boolean exportable;
    private boolean importable;
    private boolean totalable;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isTotalable() {
        return totalable;
    }

    public void setTotalable(boolean totalable) {
        this.totalable = totalable;
    }
}
