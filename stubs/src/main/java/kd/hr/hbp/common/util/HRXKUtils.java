/*
 * Stand-in for the HR base module's HRXKUtils: whether this installation is the XK edition. The
 * stand-in answers from its own setting, the configuration key "hr.xk.environment" (a system
 * property, see ConfigurationUtil): "true" is that edition; unset or anything else is not.
 */
package kd.hr.hbp.common.util;

import kd.bos.util.ConfigurationUtil;

public class HRXKUtils {

    public static final String SETTING = "hr.xk.environment";

    public static boolean isXKEnvironment() {
        return Boolean.parseBoolean(ConfigurationUtil.getString(SETTING, "false"));
    }
}
