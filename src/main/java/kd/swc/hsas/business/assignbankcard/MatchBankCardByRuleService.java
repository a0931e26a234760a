/*
 * Runs rule-based bank card matching for the DTOs that need it. It splits them into lists of
 * batchSize and hands each list to the bank card match thread pool. It then waits for all of them
 * and returns the same AssignBankCardType whose DTOs the tasks fill.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 按规则分配银行卡服务类，使用线程池分块处理
 */
public class MatchBankCardByRuleService {

    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleService.class);

    private static final int batchSize = 500;

    private AssignBankCardType assignBankCardType;

    /**
     * constructor to construct MatchBankCardByRuleService
     * 
     * @param assignBankCardType assignBankCardType
     */
    public MatchBankCardByRuleService(AssignBankCardType assignBankCardType) {
        this.assignBankCardType = assignBankCardType;
    }

    /**
     * Match BankCard by Rule
     * 
     * @return AssignBankCardType
     */
    public AssignBankCardType matchBankCardByRule() {
        List<AssignBankCardDTO> detailCardMatchByRuleList = assignBankCardType.getDetailCardMatchByRule();
        List<List<AssignBankCardDTO>> dtoSplits = SWCListUtils.split(detailCardMatchByRuleList, batchSize);
        // The latch starts at one count per chunk and is passed to every task.
        CountDownLatch countDownLatch = new CountDownLatch(dtoSplits.size());
        // The request context is read here, on the calling thread, and handed to each task.
        RequestContext requestContext = RequestContext.get();
        // 遍历分块任务进行处理
        dtoSplits.forEach(dtoSplit -> {
            MatchBankCardByRuleThread matchBankCardByRuleThread = new MatchBankCardByRuleThread(requestContext,countDownLatch, dtoSplit, assignBankCardType);
            SWCThreadPoolFactory.getBankcardMatchThreadPool().execute(matchBankCardByRuleThread);
        });
        // 阻塞主线程
        try {
            // The wait allows 10 seconds per chunk, e.g. 1,200 DTOs in three chunks give 30
            // seconds; a timeout is only logged and the holder is still returned.
            boolean success = countDownLatch.await(10 * dtoSplits.size(), TimeUnit.SECONDS);
            if (success) {
                logger.info("All details match success.");
            } else {
                logger.info("Some details have error.");
            }
        } catch (InterruptedException e) {
            logger.error("Details match error:", e);
            // An interrupt while waiting is logged and rethrown as a KDException wrapping the
            // cause.
            throw new KDException(e,new ErrorCode("countDownLatch.await",e.getMessage()), new Object[0]);
        }
        return assignBankCardType;
    }

}
