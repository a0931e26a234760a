/*
 * Stand-in for the platform's ImportLogHelper: writes the outcome of an import into its import
 * log record (bos_importlog) in the in-memory store. The field names and the finished status
 * below are the stand-in's own choice (nothing in the callers names them): loginfo holds the JSON
 * the caller passes, totalcount, failcount and successcount the counts, importstatus becomes "1"
 * (finished; the record is created with "0") and endtime the time of the call.
 */
package kd.bos.data;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class ImportLogHelper {

    private static final String ENTITY = "bos_importlog";

    public static void logAll(Object logId, String logInfo, int total, int failed) {
        DynamicObject log = Store.get().findById(ENTITY, logId);
        if (log == null) {
            throw new KDBizException(ResManager.loadKDString("导入日志不存在：{0}", "ImportLogHelper_0", "bos-import",
                    String.valueOf(logId)));
        }
        log.set("loginfo", logInfo);
        log.set("totalcount", total);
        log.set("failcount", failed);
        log.set("successcount", Math.max(total - failed, 0));
        log.set("importstatus", "1");
        log.set("endtime", new Date());
        Store.get().save(new DynamicObject[] {log});
    }
}
