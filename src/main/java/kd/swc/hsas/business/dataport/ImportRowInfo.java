/*
 * One row of an import: its row index in the sheet, its data as read (keyed by field path, or by
 * entity for the person import), and the objects built or matched for it, keyed by entity name.
 */
package kd.swc.hsas.business.dataport;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ImportRowInfo {

    private final int rowIndex;
    private final JSONObject data;
    private final Map<String, DynamicObject> dyobjs = new HashMap<>(4);

    public ImportRowInfo(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The row data as given to the constructor (not copied). */
    public JSONObject getData() {
        return data;
    }

    /** The row's objects by entity name; the live map, empty at first, never null. */
    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public DynamicObject getEntityDyobj(String entityName) {
        return dyobjs.get(entityName);
    }

    public void putEntityDyobj(String entityName, DynamicObject obj) {
        dyobjs.put(entityName, obj);
    }
}
