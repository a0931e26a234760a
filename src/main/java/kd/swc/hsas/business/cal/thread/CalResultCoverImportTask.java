/*
 * Runs the import of one slice of result cover rows on a worker thread and reports back through a
 * shared latch. call installs the given request context and picks the ResultCoverService for
 * coverType. It then hands the service the row slice, a header row and the accumulator collections
 * held by this instance, and returns only importData and errDataList. The accumulators are filled
 * per instance and never cleared.
 */
package kd.swc.hsas.business.cal.thread;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CalResultCoverImportTask implements Callable<Map<String,Object>> {

    private static final Log log = LogFactory.getLog(CalResultCoverImportTask.class);
    private CountDownLatch countDownLatch;
    private int precision;
    private Long taskId;
    private Map<String, Map<String, String>> salaryItemMap;
    private List<Map<Integer, String>> dataRow;
    /**
     * Accumulators passed into the service; needReCalList, validCoverDataList and coverLogDataList
     * are not part of the returned map.
     */
    List<Long> needReCalList = new ArrayList<>(10);
    List<DynamicObject> validCoverDataList = new ArrayList<>(10);
    Map<String, Object> importResult = new HashMap<>(16);
    List<DynamicObject> coverLogDataList = new ArrayList<>(10);
    List<Map<String, String>> errDataList = new ArrayList<>(10);
    private List<Map<Integer, String>> dataHead;
    private int dataIndex;
    Map<Long, List<Long>> importData = new HashMap<>(16);
    private Boolean taxCalEnable;
    private RequestContext requestContext;
    private String coverType;
    private String traceId;
    public CalResultCoverImportTask(String traceId,String coverType, int dataIndex, CountDownLatch countDownLatch, int precision, Long taskId,
                                    Map<String, Map<String, String>> salaryItemMap, List<Map<Integer, String>> dataRow, List<Map<Integer, String>> dataHead,
                                    Boolean taxCalEnable, RequestContext requestContext) {
        this.countDownLatch = countDownLatch;
        this.precision = precision;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.taxCalEnable = taxCalEnable;
        this.requestContext = requestContext;
        this.dataIndex = dataIndex;
        this.coverType = coverType;
        this.traceId = traceId;
    }

    @Override
    public Map<String, Object> call() {
        // The request context captured by whoever built the task is installed on this thread
        // before the service runs.
        RequestContext.copyAndSet(requestContext);
        log.info("begin resultCover import traceId:{}",traceId);
        ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        try {
            // Only the third header row is passed; a header list with fewer than three rows fails
            // inside the try and is rethrown as a KDBizException.
            resultCoverService.doSaveImportResultCoverData(traceId,dataIndex,needReCalList,precision,salaryItemMap,dataHead.get(2),dataRow,taskId,validCoverDataList,errDataList,coverLogDataList,importData,taxCalEnable);
        } catch (Exception exception) {
            log.error("importResultCoverData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            // The latch is counted down in finally so a thread waiting on it is released even when
            // this slice fails.
            countDownLatch.countDown();
        }
        importResult.put("importData",importData);
        importResult.put("errDataList",errDataList);
        return importResult;
    }


    private String getTraceId(){
        return UUID.randomUUID().toString();
    }

    /**
     * Maps round ids 1010, 1020 and 1030 to HALF_UP, DOWN and UP; any other id falls back to
     * HALF_UP, so with id 9999, 2.345 at two places becomes 2.35.
     */
    public RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        } else {
            return RoundingMode.HALF_UP;
        }
    }

}
