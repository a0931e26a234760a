/*
 * Applies the task status updates registered by CalPayrollTaskHelper's eventual-consistency
 * transaction: it takes the CalTaskUpdateStatusParam and calls
 * PayrollTaskHelper.updateCalPayRollTaskStatus for each id, all inside one new local transaction.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.swc.hsas.business.calpayrolltask.entity.CalTaskUpdateStatusParam;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;

/**
 * @Description 核算任务状态更新
 */
public class CalTaskUpdateStatusService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // A null parameter or one of another type returns null and does no work.
                if (param == null) {
                    return null;
                }
                if (!(param instanceof CalTaskUpdateStatusParam)) {
                    return null;
                }
                CalTaskUpdateStatusParam calTaskParam = (CalTaskUpdateStatusParam) param;

                List<Long> calTaskIds = calTaskParam.getCalTaskIds();
                for (Long calTaskId : calTaskIds) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
                }
            } catch (Throwable throwable) {
                tx.markRollback();
                throw new NoRetryException(throwable.getMessage());
            }
        }
        return null;
    }
}
