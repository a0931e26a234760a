/*
 * Stand-in for the payroll base module's ISysParamService: system parameters by key, read as the
 * platform's custom parameters (bos_customparam rows, SystemParamServiceHelper); a parameter not
 * set answers the default.
 */
package kd.swc.hsbp.business.service.sys;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public interface ISysParamService {

    static ISysParamService getInstance() {
        return (key, defaultValue) -> {
            CustomParam param = new CustomParam();
            param.getSearchKeySet().add(key);
            Map<String, String> values = SystemParamServiceHelper.loadCustomParameterFromCache(param);
            String value = values.get(key);
            return value == null ? defaultValue : value;
        };
    }

    String getParamValue(String key, String defaultValue);
}
