/*
 * Stand-in for the payroll base module's CostHelper: whether cost allocation is enabled, the
 * custom system parameter SWC_COST_ENABLE ("true" or "1"; a bos_customparam row, key chosen).
 */
package kd.swc.hsbp.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class CostHelper {

    public static boolean isEnableCost() {
        DynamicObject[] rows = Store.get().load("bos_customparam", "number,value",
                new QFilter[] {new QFilter("number", "=", "SWC_COST_ENABLE")}, null, 0, -1);
        if (rows.length == 0) {
            return false;
        }
        String value = rows[0].getString("value");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
