/*
 * Stand-in for the payroll base module's SWCJSONUtils: JSON text to a map (fastjson).
 */
package kd.swc.hsbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {

    public static Map<String, Object> jsonToMap(String json) {
        return JSON.parseObject(json);
    }
}
