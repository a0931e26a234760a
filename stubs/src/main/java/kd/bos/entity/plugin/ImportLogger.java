/*
 * Stand-in for the platform's ImportLogger: the error log of one imported file. Errors are kept
 * per 0-based sheet row (row 0 also takes file-level errors), with the row counts, the progress
 * row, and the stored source and error files. It is serialised with fastjson into the import log
 * record, so its state is exposed through getters.
 */
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ImportLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Longest text formatException returns. */
    private static final int MAX_EXCEPTION_TEXT = 4000;

    private final String url;
    // Parsing and importing run on different threads, so the cache must take concurrent writes.
    private final Map<Integer, List<ImportLog>> logCache = new ConcurrentSkipListMap<>();
    private final AtomicInteger messageCount = new AtomicInteger();
    private final List<int[]> delRows = new CopyOnWriteArrayList<>();
    private volatile int limitForErrorMessage = Integer.MAX_VALUE;
    private volatile int total;
    private volatile int failed;
    private volatile int rowIndex;
    private volatile int lastRowIndex;
    private volatile String srcFile;
    private volatile String errFile;

    /** url: the uploaded file this log is about. */
    public ImportLogger(String url) {
        this.url = url;
    }

    /**
     * Adds an error to the row. Past the message limit the text is dropped, but the row is still
     * recorded, so it still counts as failed.
     */
    public void log(int rowIndex, String message) {
        List<ImportLog> logs = logCache.computeIfAbsent(rowIndex, k -> new CopyOnWriteArrayList<>());
        if (messageCount.incrementAndGet() <= limitForErrorMessage) {
            logs.add(new ImportLog(message));
        }
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLimitForErrorMessage(int limitForErrorMessage) {
        this.limitForErrorMessage = limitForErrorMessage;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    /** Rows removed from the file, as {firstRow, lastRow} pairs; filled by whoever removes rows. */
    public List<int[]> getDelRows() {
        return delRows;
    }

    /** The exception's stack trace with its causes, cut at 4000 characters. */
    public static String formatException(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        String text = out.toString();
        return text.length() > MAX_EXCEPTION_TEXT ? text.substring(0, MAX_EXCEPTION_TEXT) : text;
    }

    @Override
    public String toString() {
        return "ImportLogger{url=" + url + ", total=" + total + ", failed=" + failed + ", rowIndex=" + rowIndex
                + ", lastRowIndex=" + lastRowIndex + ", errorRows=" + new ArrayList<>(logCache.keySet()) + "}";
    }

    /** One error message of a row. */
    public static class ImportLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
