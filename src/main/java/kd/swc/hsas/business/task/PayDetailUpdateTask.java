/*
 * Rewrites stored abandon-reason texts on pay detail rows from the old account-modify wording to
 * the new wording, then switches off its own schedule record. A static map pairs each old reason
 * text with its replacement in zh_CN, zh_TW and English. execute applies that map through
 * batchUpdate to the main table and to its language table, then sets the schedule status to "0",
 * all in one new transaction. Any failure rolls the whole transaction back and rethrows the stack
 * trace as a KDBizException.
 */
package kd.swc.hsas.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 发放明细废弃原因更新
 */
public class PayDetailUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PayDetailUpdateTask.class);

    /**
     * Keys are old reason texts and values are the new texts; the map is filled once at class load
     * and only read after that. If the same old text appears twice, only the pair put last is
     * kept.
     */
    private static Map<String, String> updateMap;

    static {
        LocaleString oldReason1 = PayDetailAbandonReasonEnum.ABANDON_ACCOUNT_MODIFY.getLocaleStringDesc();
        LocaleString oldReason2 = PayDetailAbandonReasonEnum.ABANDON_ACCOUNT_MODIFY_UNAUDIT.getLocaleStringDesc();
        LocaleString oldReason3 = PayDetailAbandonReasonEnum.ABANDON_ACCOUNT_MODIFY_DISAPPROVE.getLocaleStringDesc();
        LocaleString newReason1 = PayDetailAbandonReasonEnum.ACCOUNT_MODIFY.getLocaleStringDesc();
        LocaleString newReason2 = PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_UNAUDIT.getLocaleStringDesc();
        LocaleString newReason3 = PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_DISAPPROVE.getLocaleStringDesc();
        // Capacity 9 matches the nine puts: three reasons times three locales.
        updateMap = new HashMap<>(9);
        updateMap.put(oldReason1.getLocaleValue_zh_CN(), newReason1.getLocaleValue_zh_CN());
        updateMap.put(oldReason2.getLocaleValue_zh_CN(), newReason2.getLocaleValue_zh_CN());
        updateMap.put(oldReason3.getLocaleValue_zh_CN(), newReason3.getLocaleValue_zh_CN());
        updateMap.put(oldReason1.getLocaleValue_zh_TW(), newReason1.getLocaleValue_zh_TW());
        updateMap.put(oldReason2.getLocaleValue_zh_TW(), newReason2.getLocaleValue_zh_TW());
        updateMap.put(oldReason3.getLocaleValue_zh_TW(), newReason3.getLocaleValue_zh_TW());
        updateMap.put(oldReason1.getLocaleValue_en(), newReason1.getLocaleValue_en());
        updateMap.put(oldReason2.getLocaleValue_en(), newReason2.getLocaleValue_en());
        updateMap.put(oldReason3.getLocaleValue_en(), newReason3.getLocaleValue_en());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // requiresNew opens a separate transaction, so the two table updates and the schedule
        // change commit or roll back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            String updateSql = "update t_hsas_paydetail set fabandonedres = ? where fabandonedres = ?";
            batchUpdate(updateSql);
            String updateLangSql = "update t_hsas_paydetail_l set fabandonedres = ? where fabandonedres = ?";
            batchUpdate(updateLangSql);
            // The schedule row numbered hsas_PayDetailUpdateTask_SKDP_S gets status "0" in the
            // same transaction, so it only changes if both updates succeed.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
            DynamicObject schedule = helper.queryOne("id,status",
                    new QFilter[] { new QFilter("number", "=", "hsas_PayDetailUpdateTask_SKDP_S") });
            schedule.set("status", "0");
            helper.updateOne(schedule);
        } catch (Exception e) {
            logger.error("发放明细废弃原因更新失败", e);
            txHandle.markRollback();
            // The full stack trace text becomes the message of the rethrown exception.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // close runs on both the success path and the failure path; after markRollback it
            // undoes the updates.
            txHandle.close();
        }
    }

    /**
     * Runs the given statement once per map entry, binding the new text first and the old text
     * second to match the placeholder order in both statements. Entries whose new text is empty
     * are skipped, so a missing translation never blanks out a stored reason.
     */
    private void batchUpdate(String sql) {
        for (Map.Entry<String, String> entry : updateMap.entrySet()) {
            if (SWCStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            SWCDbUtil.execute(SWCConstants.SWC_ROUETE, sql, new Object[] { entry.getValue(), entry.getKey() });
        }
    }
}
