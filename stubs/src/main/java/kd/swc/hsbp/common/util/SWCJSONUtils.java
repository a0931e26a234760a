/*
 * Stand-in for the payroll base module's SWCJSONUtils: JSON text to a map and an object to JSON text
 * (fastjson); JSON text to an object of a class.
 */
package kd.swc.hsbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {

    public static Map<String, Object> jsonToMap(String json) {
        return JSON.parseObject(json);
    }

    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
