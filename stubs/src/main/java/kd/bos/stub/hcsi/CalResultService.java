/*
 * Part of the platform stand-in: the calculation result service of the social insurance
 * calculation app (hcsi ICalResultService), a host that is not rebuilt. Its calculation persons
 * are hcsi_calperson rows; getCalPersonByIds answers each found row as a map of its fields
 * (references as their ids, the detail rows of "entryentity" as a list of such maps). updateLog
 * records each call with its arguments, for the caller's outcome to be seen.
 */
package kd.bos.stub.hcsi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultService {

    private final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    /** The updateLog calls so far: type, ids, errors by id, log id. */
    public List<List<Object>> getCalls() {
        return calls;
    }

    public List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject person : new SWCDataServiceHelper("hcsi_calperson")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)})) {
            result.add(toMap(person));
        }
        return result;
    }

    public void updateLog(String type, List<Long> ids, Map<Long, String> errors, Long logId) {
        calls.add(Arrays.asList(type, new ArrayList<>(ids), new HashMap<>(errors), logId));
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> field : row.getRawValues().entrySet()) {
            Object value = row.get(field.getKey());
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    rows.add(toMap(entry));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(field.getKey(), value);
        }
        return map;
    }
}
