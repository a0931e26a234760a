/*
 * Stand-in for the platform's FileNameUtils: builds the storage paths under which files are
 * uploaded to the file service, one folder per tenant and account. The layout below is the
 * stand-in's own; callers only pass the path on to the file service.
 */
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileNameUtils {

    /** "/tenant/account/appOrFolder/yyyyMM/uuid/fileName": a new folder per call keeps same-named files apart. */
    public static String getAttachmentFileName(String tenantId, String accountId, String appOrFolder, String fileName) {
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        return "/" + tenantId + "/" + accountId + "/" + appOrFolder + "/" + month + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }

    /** "/tenant/account/export/app/uniqueId/fileName": the caller's unique id keeps same-named files apart. */
    public static String getExportFileName(String tenantId, String accountId, String app, String uniqueId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/export/" + app + "/" + uniqueId + "/" + fileName;
    }
}
