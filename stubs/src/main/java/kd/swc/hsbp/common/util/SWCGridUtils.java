/*
 * Stand-in for the payroll base module's SWCGridUtils: styles one cell of an entry grid through
 * the client view proxy (method "setCellStyle" with a list holding one map: row, field key and
 * fore colour); locks or unlocks cells (method "lockCell" with a list holding one map per field key:
 * field key, rows and the lock flag).
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {

    public static void setGridStyle(IClientViewProxy proxy, String entryKey, int row, String fieldKey, String color) {
        Map<String, Object> style = new HashMap<>(4);
        style.put("row", row);
        style.put("fieldKey", fieldKey);
        style.put("fc", color);
        proxy.invokeControlMethod(entryKey, "setCellStyle", Collections.singletonList(style));
    }

    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> fieldRows, boolean lock) {
        List<Map<String, Object>> cells = new ArrayList<>(fieldRows.size());
        for (Map.Entry<String, int[]> entry : fieldRows.entrySet()) {
            Map<String, Object> cell = new HashMap<>(4);
            cell.put("fieldKey", entry.getKey());
            cell.put("rows", entry.getValue());
            cell.put("lock", lock);
            cells.add(cell);
        }
        proxy.invokeControlMethod(entryKey, "lockCell", cells);
    }
}
