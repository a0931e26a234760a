/*
 * Writes the outcome of an import into calculation results (the result-cover import) into its
 * import log record, as the platform's import log does for the other imports: the log text (JSON
 * or empty), the row count and the failed count.
 */
package kd.swc.hsas.business.cal.impt;

import kd.bos.data.ImportLogHelper;

public class HSASCalTableImportLogHelper {

    private HSASCalTableImportLogHelper() {
    }

    public static void logAll(Object logId, String logInfo, int total, int failed) {
        ImportLogHelper.logAll(logId, logInfo, total, failed);
    }
}
