/*
 * Stand-in for the payroll base module's SWCGridUtils: styles one cell of an entry grid through
 * the client view proxy (method "setCellStyle" with a list holding one map: row, field key and
 * fore colour).
 */
package kd.swc.hsbp.common.util;

import java.util.Collections;
import java.util.HashMap;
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
}
