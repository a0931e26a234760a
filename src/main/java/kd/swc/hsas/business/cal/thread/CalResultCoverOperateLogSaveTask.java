/*
 * Saves a list of result cover operation log rows to hsas_resultcoveroplog in one call as a
 * Callable, timing the save and logging the row count. It always returns null, so a caller learns
 * of success only from the absence of an exception.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 保存计算结果覆盖操作日志
 */
public class CalResultCoverOperateLogSaveTask implements Callable<String> {
    
    private static final Log log = LogFactory.getLog(CalResultCoverOperateLogSaveTask.class);
    private List<DynamicObject> datas;


    public CalResultCoverOperateLogSaveTask(List<DynamicObject> datas) {
        this.datas = datas;
    }

    @Override
    public String call(){
        log.info("CalResultCoverOperateLogSaveTask.run start, datas.size:{}", datas.size());
        long st = System.currentTimeMillis();
        int result = 0;
        try {
            SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
            // The list goes to save as an array; the length of the returned results is what the
            // end log reports as save.size.
            Object[] saveResult = logServiceHelper.save(datas.toArray(new DynamicObject[datas.size()]));
            result = saveResult.length;
        } catch (Exception e) {
            log.error("CalResultCoverOperateLogSaveTask.run, error=", e);
            // Failures are logged, then rethrown as a KDBizException carrying the full stack trace
            // text.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        log.info("CalResultCoverOperateLogSaveTask.run end, save.size:{},cost:{} ms", result, System.currentTimeMillis() - st);
        return null;
    }
}
