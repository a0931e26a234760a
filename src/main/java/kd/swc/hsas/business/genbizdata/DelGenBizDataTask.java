/*
 * Deletes the generated business data for a batch of person ids under one task id, run on a worker
 * thread as a Callable that returns null on success. It installs the caller's RequestContext and
 * delegates to GenBizDataService.delGenBizData. It always counts down the shared latch, so a
 * coordinator waiting on the latch is released whether the batch succeeds or fails.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DelGenBizDataTask implements Callable {
    private static final Log log = LogFactory.getLog(DelGenBizDataTask.class);

    private List<Long> personIdList;
    private Long taskId;
    private RequestContext requestContext;
    /**
     * This latch is counted down once per call. The setter can replace it, so any replacement has
     * to happen before call runs.
     */
    private CountDownLatch countDownLatch;

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }


    public DelGenBizDataTask(List<Long> personIdList, Long taskId, RequestContext requestContext, CountDownLatch countDownLatch) {
        this.personIdList = personIdList;
        this.taskId = taskId;
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public Object call() {
        // Installs a copy of the submitter's context on this thread before any service work.
        RequestContext.copyAndSet(requestContext);
        log.info("begin delgenbizdata ");
        GenBizDataService service = new GenBizDataService();
        try {
            service.delGenBizData(personIdList, taskId);
        } catch (Exception e) {
            log.error("delgenbizdata_error", e);
            // The failure is logged and then rethrown wrapped in a KDException that carries the
            // original message, so it reaches whoever reads the task's result.
            throw new KDException(e, new ErrorCode("delgenbizdata_error", e.getMessage()));
        } finally {
            // Counting down in finally means the latch reaches zero even on failure. Without it, a
            // waiting thread would stay blocked.
            this.countDownLatch.countDown();
        }
        return null;
    }
}
