/*
 * Stand-in for the platform's SystemParamServiceHelper: custom system parameters are rows of the
 * stand-in entity "bos_customparam" (number = the key, value = its text); a read answers the keys
 * asked for that have a row.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class SystemParamServiceHelper {

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        QFilter filter = new QFilter("number", "in", customParam.getSearchKeySet());
        for (DynamicObject row : Store.get().load("bos_customparam", "number,value", new QFilter[] {filter}, null, 0, -1)) {
            values.put(row.getString("number"), row.getString("value"));
        }
        return values;
    }
}
