/*
 * A Callable that holds one batch of import rows, their header rows, the batch's index, a latch,
 * the caller's RequestContext and a trace id. call() copies the captured RequestContext onto the
 * running thread and then logs the trace id.
 */
package kd.swc.hsas.business.cntax.taxdeduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 个税申报数据导入任务
 */
public class TaxDeductImportTask implements Callable<Map<String, Object>> {

    private static final Log log = LogFactory.getLog(TaxDeductImportTask.class);

    private CountDownLatch countDownLatch;

    private List<Map<Integer, String>> dataRow;

    private List<Map<Integer, String>> dataHead;

    private int dataIndex;

    List<Map<String, String>> errDataList= new ArrayList<>(10);

    private RequestContext requestContext;

    private String traceId;

    public TaxDeductImportTask(CountDownLatch countDownLatch, List<Map<Integer, String>> dataRow,
        List<Map<Integer, String>> dataHead, int dataIndex, RequestContext requestContext, String traceId){
        this.countDownLatch = countDownLatch;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.dataIndex = dataIndex;
        this.requestContext = requestContext;
        this.traceId = traceId;
    }

    @Override
    public Map<String, Object> call() {
        // This is done first so that anything on this thread that reads RequestContext.get() sees
        // the submitting request's context.
        RequestContext.copyAndSet(requestContext);
        log.info("begin resultCover import traceId:{}", traceId);
        return null;
    }
}
