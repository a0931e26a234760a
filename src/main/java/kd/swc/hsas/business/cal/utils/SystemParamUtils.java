/*
 * Reads one boolean system parameter from the cached custom parameter store, falling back to a
 * default.
 */
package kd.swc.hsas.business.cal.utils;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class SystemParamUtils {

    public static final String STR_FALSE = "false";
    public static final String STR_TRUE = "true";
    public static boolean getBooleanSysTemParamValue(String key, boolean defaultValue) {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> systemParam = SystemParamServiceHelper
                .loadCustomParameterFromCache(customParam);
        String value = MapUtils.getString(systemParam, key, String.valueOf(defaultValue));
        // Only the exact strings "true" and "false" are accepted; a missing key yields the
        // default's own string, and anything else, such as "TRUE" or "1", returns defaultValue.
        if (STR_FALSE.equals(value) || STR_TRUE.equals(value)) {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }
}
