/*
 * Locks pay details for one operation run: a detail is held by the run's lock uuid and operation
 * key (hsas_paydetail.lockuuid / operate) until the run unlocks it. lockData takes every detail that
 * is free or already held by the same uuid, and answers the ids it could not take with a message;
 * a detail that does not exist is not reported (there is nothing to hold). unlockData frees only
 * the details held by that uuid. Both run under one lock, so taking details is atomic.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayDetailLockHelper {

    private static final Log logger = LogFactory.getLog(PayDetailLockHelper.class);

    private static final String LOCK_KEY = "hsas_paydetail_lockuuid";

    private PayDetailLockHelper() {
    }

    public static Map<Long, String> lockData(String lockUuid, String operate, List<Long> payDetailIds) {
        Map<Long, String> lockFailMap = new HashMap<>(16);
        if (payDetailIds == null || payDetailIds.isEmpty()) {
            return lockFailMap;
        }
        try (DLock lock = DLock.create(LOCK_KEY)) {
            lock.lock();
            DynamicObject[] payDetails = queryPayDetails(payDetailIds);
            List<DynamicObject> locked = new ArrayList<>(payDetails.length);
            for (DynamicObject payDetail : payDetails) {
                String holder = payDetail.getString("lockuuid");
                if (SWCStringUtils.isEmpty(holder) || SWCStringUtils.equals(holder, lockUuid)) {
                    payDetail.set("lockuuid", lockUuid);
                    payDetail.set("operate", operate);
                    locked.add(payDetail);
                } else {
                    lockFailMap.put(payDetail.getLong("id"), ResManager.loadKDString(
                        "发放明细正在被其他操作处理，请稍后再试。", "PayDetailLockHelper_0", "swc-hsas-business"));
                }
            }
            new SWCDataServiceHelper("hsas_paydetail").update(locked.toArray(new DynamicObject[0]));
        }
        logger.info("PayDetailLockHelper lockData operate {}, lock fail size {}", operate, lockFailMap.size());
        return lockFailMap;
    }

    public static void unlockData(String lockUuid, String operate, List<Long> payDetailIds) {
        if (payDetailIds == null || payDetailIds.isEmpty()) {
            return;
        }
        try (DLock lock = DLock.create(LOCK_KEY)) {
            lock.lock();
            List<DynamicObject> unlocked = new ArrayList<>(payDetailIds.size());
            for (DynamicObject payDetail : queryPayDetails(payDetailIds)) {
                if (SWCStringUtils.equals(payDetail.getString("lockuuid"), lockUuid)) {
                    payDetail.set("lockuuid", null);
                    payDetail.set("operate", null);
                    unlocked.add(payDetail);
                }
            }
            new SWCDataServiceHelper("hsas_paydetail").update(unlocked.toArray(new DynamicObject[0]));
        }
        logger.info("PayDetailLockHelper unlockData operate {}", operate);
    }

    private static DynamicObject[] queryPayDetails(List<Long> payDetailIds) {
        return new SWCDataServiceHelper("hsas_paydetail").query("id,lockuuid,operate",
            new QFilter[] {new QFilter("id", "in", payDetailIds)});
    }
}
