/*
 * Stand-in for the platform's OrmUtils: clone makes a deep copy of a DynamicObject (its values,
 * entry rows copied, references kept), without its pk (and its rows' pks) when asked.
 */
package kd.bos.dataentity.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** The copy; onlyDbProperty is accepted as is (the stand-in's objects hold only stored values). */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getRawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copies.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                v = copies;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.getRawValues().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.getRawValues().remove("id");
        }
        return copy;
    }
}
