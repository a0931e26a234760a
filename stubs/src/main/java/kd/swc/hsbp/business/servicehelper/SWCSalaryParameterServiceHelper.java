/*
 * Stand-in for the payroll base module's SWCSalaryParameterServiceHelper: a salary parameter is a
 * row of the store entity "hsbs_salaryparam" (id, then one field per parameter); its values are
 * answered as a map (empty when the parameter is not set).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class SWCSalaryParameterServiceHelper {

    public static Map<String, Object> getSalaryParam(Long paramId) {
        Map<String, Object> params = new HashMap<>(16);
        DynamicObject row = Store.get().findById("hsbs_salaryparam", paramId);
        if (row != null) {
            for (Map.Entry<String, Object> e : row.getRawValues().entrySet()) {
                if (!"id".equals(e.getKey())) {
                    params.put(e.getKey(), Values.plain(e.getValue()));
                }
            }
        }
        return params;
    }
}
