/*
 * Stand-in for the HR platform's HRDynamicObjectUtils: copies every value of one object onto
 * another (undeclared fields are plain values in the stand-in, so the target takes them all),
 * optionally leaving out some fields and copying entries row by row; turns an object into a map.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (String name : new ArrayList<>(source.getRawValues().keySet())) {
            target.set(name, source.get(name));
        }
    }

    /** Copies the values not in ignore; entries become new rows holding copies of the source rows. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignore, boolean copyEntry) {
        for (String name : new ArrayList<>(source.getRawValues().keySet())) {
            if (ignore != null && ignore.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (!copyEntry) {
                    continue;
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = rows.addNew();
                    copy(row, copy);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /** The object's values by name; references as their objects, entries as their collections. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : new ArrayList<>(obj.getRawValues().keySet())) {
            map.put(name, obj.get(name));
        }
        return map;
    }
}
