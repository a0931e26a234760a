/*
 * Stand-in for the payroll base module's TaxResultMutexLock: an in-process lock on tax results by
 * business key (employee, tax unit, tax category, period), so two saves of the same result do not
 * run at once. add locks the keys of the rows that are free and answers the rows that are not,
 * each with a message; release frees the keys of the rows.
 */
package kd.swc.hsbp.business.cal.lock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class TaxResultMutexLock {

    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    private static String key(DynamicObject taxResult) {
        return taxResult.getLong("employee.id") + "_" + taxResult.getLong("taxunit.id") + "_"
                + taxResult.getLong("taxcategory.id") + "_" + taxResult.getString("belongperiod");
    }

    public static Map<DynamicObject, String> addTaxResultMutexData(List<DynamicObject> taxResults) {
        Map<DynamicObject, String> refused = new HashMap<>(4);
        for (DynamicObject taxResult : taxResults) {
            if (!LOCKED.add(key(taxResult))) {
                refused.put(taxResult, ResManager.loadKDString("该员工的个税结果正在被其他操作处理，请稍后再试。",
                        "TaxResultMutexLock_0", "swc-hsbp-business"));
            }
        }
        return refused;
    }

    public static void releaseTaxResultMutexData(List<DynamicObject> taxResults) {
        for (DynamicObject taxResult : taxResults) {
            LOCKED.remove(key(taxResult));
        }
    }
}
