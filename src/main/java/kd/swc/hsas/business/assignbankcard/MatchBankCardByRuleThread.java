/*
 * Matches the bank cards of one chunk of pay details by their pay rules, in the caller's request
 * context, and records each detail in the run as matched or unmatched. A detail whose match throws
 * counts as unmatched. The latch is counted down however the chunk ends.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MatchBankCardByRuleThread implements Runnable {

    private static final Log logger = LogFactory.getLog(MatchBankCardByRuleThread.class);

    private final RequestContext requestContext;
    private final CountDownLatch countDownLatch;
    private final List<AssignBankCardDTO> dtoList;
    private final AssignBankCardType assignBankCardType;

    public MatchBankCardByRuleThread(RequestContext requestContext, CountDownLatch countDownLatch,
        List<AssignBankCardDTO> dtoList, AssignBankCardType assignBankCardType) {
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.dtoList = dtoList;
        this.assignBankCardType = assignBankCardType;
    }

    @Override
    public void run() {
        try {
            RequestContext.copyAndSet(requestContext);
            MatchBankCardByRuleStrategy strategy = new MatchBankCardByRuleStrategy();
            for (AssignBankCardDTO dto : dtoList) {
                boolean matched;
                try {
                    matched = strategy.matchBankCard(dto);
                } catch (RuntimeException e) {
                    logger.error("MatchBankCardByRuleThread match error: ", e);
                    matched = false;
                }
                if (matched) {
                    assignBankCardType.getMatchedList().add(dto);
                } else {
                    assignBankCardType.getUnmatchedList().add(dto);
                }
            }
        } finally {
            countDownLatch.countDown();
        }
    }
}
