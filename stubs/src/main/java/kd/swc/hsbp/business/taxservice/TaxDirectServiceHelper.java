/*
 * Stand-in for the payroll base module's TaxDirectServiceHelper: whether a task calculates tax
 * directly with the tax bureau, from its rule version's flags (calrulev.opentaxcal "2": tax by the
 * calculation engine, calrulev.istrdtaxcal true: by a third party, calrulev.trdtaxcalmethod "2":
 * by direct connection), as the module's own PreCalCheckService judges it.
 */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDirectServiceHelper {

    public static boolean isTaxDirectConnect(DynamicObject task) {
        if (task == null) {
            return false;
        }
        return "2".equals(task.getString("calrulev.opentaxcal")) && task.getBoolean("calrulev.istrdtaxcal")
                && "2".equals(task.getString("calrulev.trdtaxcalmethod"));
    }
}
