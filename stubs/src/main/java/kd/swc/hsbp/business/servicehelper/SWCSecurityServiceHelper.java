/*
 * Stand-in for the payroll base module's SWCSecurityServiceHelper: marks a page about to be shown
 * as opened by the payroll app itself, as the custom parameter "swcsecurityflag" = "1" (the name
 * and value are the stand-in's own), which the shown page's plugins would check.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;

public class SWCSecurityServiceHelper {

    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        parameter.setCustomParam("swcsecurityflag", "1");
    }
}
