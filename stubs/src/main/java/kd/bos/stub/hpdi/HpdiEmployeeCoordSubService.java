/*
 * Stand-in for the HR personnel service's HpdiEmployeeCoordSubService (hpdi), a host that is not
 * rebuilt: it resolves an HR change bill into the values it carries for each target entity. Here
 * a bill holds them itself: each entry of the bill named after a target (an entity such as
 * "hsas_salaryfile", or a parameter set such as "hsas_extraparam") has one row whose fields are
 * the target's values. They are answered as entity -> field -> value, typed by the target
 * entity's metadata: a reference becomes the referenced row of the store, a date a Date.
 */
package kd.bos.stub.hpdi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class HpdiEmployeeCoordSubService {

    public Map<String, Map<String, Object>> resolveVerifBilLToMap(DynamicObject verifBill) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Map.Entry<String, Object> e : verifBill.getRawValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection) || ((DynamicObjectCollection) e.getValue()).isEmpty()) {
                continue;
            }
            DynamicObject row = ((DynamicObjectCollection) e.getValue()).get(0);
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : row.getRawValues().keySet()) {
                if (!"id".equals(field) && !"seq".equals(field)) {
                    values.put(field, typed(e.getKey(), field, row.get(field)));
                }
            }
            result.put(e.getKey(), values);
        }
        return result;
    }

    private static Object typed(String entity, String field, Object value) {
        IDataEntityProperty prop = Metadata.get(entity).getProperty(field);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            return Store.get().findById(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            return Values.toDate(value);
        }
        return value;
    }
}
