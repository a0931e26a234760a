/*
 * Saves a batch of calculation item operation log rows as a Runnable, writing the whole collection
 * to hsas_calitemoperatelog in one save and logging the size before and the saved count after.
 */
package kd.swc.hsas.business.cal.thread;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 保存薪资项目数据计算操作日志
 */
public class CalItemOperateLogSaveTask implements Runnable {
    private static final Log log = LogFactory.getLog(CalItemOperateLogSaveTask.class);
    private DynamicObjectCollection logs;
    
    public CalItemOperateLogSaveTask(DynamicObjectCollection logs) {
        this.logs = logs;
    }

    @Override
    public void run() {
        log.info("CalItemOperateLogSaveTask.run start, logs.size={}", logs.size());
        int result = 0;
        try {
            SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");
            Object[] saveResult = logServiceHelper.save(logs);
            result = saveResult.length;
        } catch (Exception e) {
            log.error("CalItemOperateLogSaveTask.run, error=", e);
            // A save failure is logged, then rethrown as a KDBizException whose message is the
            // full stack trace text, so the end log line is skipped.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
        log.info("CalItemOperateLogSaveTask.run end, save.size={}", result);
    }

}
