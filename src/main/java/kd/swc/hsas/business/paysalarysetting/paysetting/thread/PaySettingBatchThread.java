/*
 * Recomputes the pay settings of a list of salary files from their pay rules, batch by batch
 * (UpdatePaySettingThread does one batch). Run synchronously (synRun) it answers the merged result
 * of all batches. Run as a task (run, with the record id of the progress the page opened) it adds
 * each batch's result to the progress in the "hsas" app cache, which also feeds the background
 * task, and frees the update lock of the cache when done. The batch size is not revealed by any
 * caller: 500 was chosen.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class PaySettingBatchThread implements Runnable {

    private static final Log logger = LogFactory.getLog(PaySettingBatchThread.class);

    private static final int BATCH_SIZE = 500;

    private final RequestContext requestContext;
    private final String recordId;
    private final List<Long> salaryFileIds;
    private final Boolean isHandUpdateBankCard;

    public PaySettingBatchThread(RequestContext requestContext, String recordId, List<Long> salaryFileIds,
            Boolean isHandUpdateBankCard) {
        this.requestContext = requestContext;
        this.recordId = recordId;
        this.salaryFileIds = salaryFileIds == null ? new ArrayList<>(0) : salaryFileIds;
        this.isHandUpdateBankCard = isHandUpdateBankCard;
    }

    public PaySettingBatchThread(RequestContext requestContext, List<Long> salaryFileIds, Boolean isHandUpdateBankCard) {
        this(requestContext, null, salaryFileIds, isHandUpdateBankCard);
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        try {
            for (List<Long> batch : batches()) {
                UpdatePaySettingResult result = new UpdatePaySettingThread(batch, isHandUpdateBankCard).call();
                PaySalarySettingHelper.updatePaySettingProgressInfo(appCache, recordId, result);
            }
        } catch (Exception e) {
            logger.error("PaySettingBatchThread run error, recordId: " + recordId, e);
        } finally {
            appCache.remove("updatepaysettinglock");
        }
    }

    public UpdatePaySettingResult synRun() {
        UpdatePaySettingResult result = new UpdatePaySettingResult();
        for (List<Long> batch : batches()) {
            result.add(new UpdatePaySettingThread(batch, isHandUpdateBankCard).call());
        }
        return result;
    }

    private List<List<Long>> batches() {
        List<List<Long>> batches = new ArrayList<>(salaryFileIds.size() / BATCH_SIZE + 1);
        for (int from = 0; from < salaryFileIds.size(); from += BATCH_SIZE) {
            batches.add(new ArrayList<>(salaryFileIds.subList(from, Math.min(from + BATCH_SIZE, salaryFileIds.size()))));
        }
        return batches;
    }
}
