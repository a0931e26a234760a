/*
 * Stand-in for the payroll base module's AdjFetchHelper: the property classes of salary-adjustment
 * fetching; "codeMap" maps a property's number to its data type, from the hsbs_adjpropertyclass
 * rows of the store (number, datatype; entity chosen).
 */
package kd.swc.hsbp.business.adjfetch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class AdjFetchHelper {

    public static Map<String, Object> getPropertyClassMap() {
        Map<String, String> codeMap = new HashMap<>();
        for (DynamicObject row : Store.get().load("hsbs_adjpropertyclass", "number,datatype", null, null, 0, -1)) {
            codeMap.put(row.getString("number"), row.getString("datatype"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("codeMap", codeMap);
        return result;
    }
}
