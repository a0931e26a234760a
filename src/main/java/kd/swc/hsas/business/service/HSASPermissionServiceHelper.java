/*
 * Returns SWCPermissionServiceHelper.getEmpgroupByAppNumber with the application code fixed to
 * "hsas", so callers need not pass it.
 */
package kd.swc.hsas.business.service;

import java.util.List;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class HSASPermissionServiceHelper {

    /**
     * 根据应用编码来获取权限范围
     */
    public static List<Long> getEmpgroupByAppNumber() {
        return SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
    }

}
