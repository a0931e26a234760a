/*
 * Wraps SWCPermissionServiceHelper lookups for the entity hsas_salaryfile. For a permission item
 * in an app, it returns the ids of the administrative orgs, employee groups, payroll groups and
 * countries that item grants, and it also returns the permitted business units. For administrative
 * orgs it first reads hrcs_entityctrl to choose which salary file property holds the org:
 * adminorgvid when that property is registered for control, otherwise adminorg. Nothing is cached,
 * so every call queries again.
 */
package kd.swc.hsas.business.file;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资档案权限辅助类
 */
public class SalaryFilePermissionHelper {

    /**
     * Constructor
     */
    private SalaryFilePermissionHelper() {
    }

    /**
     * 判断实体是否对指定属性启用权限控制
     * @param entityNumber
     * @param propkey
     * @return
     */
    private static boolean checkEntityCtrl(String entityNumber, String propkey) {
        SWCDataServiceHelper ctrlOrm = new SWCDataServiceHelper(
                "hrcs_entityctrl");
        QFilter dimFilter = new QFilter("entitytype", "=", entityNumber);
        QFilter propkeyFilter = new QFilter("entryentity.propkey", "=",
                propkey);
        // Both filters must match; entryentity.propkey is satisfied by any one entry row of a
        // matching control record.
        return ctrlOrm.isExists(new QFilter[] { dimFilter, propkeyFilter });
    }

    /**
     * 获取行政组织版本PropKey
     */
    public static String getAdminorgPermPropKey() {
        String propKey = "adminorg";
        // Example: a hrcs_entityctrl row with entitytype hsas_salaryfile and an entry whose
        // propkey is adminorgvid switches the result to adminorgvid.
        if (checkEntityCtrl("hsas_salaryfile", "adminorgvid")) {
            propKey = "adminorgvid";
        }
        return propKey;
    }

    /**
     * 处理行政组织
     * @param appId
     * @param permItemId
     * @return
     */
    public static Set<Long> getOrgIdsByPermissionId(String appId, String permItemId) {
        // The property key is recomputed on each call, which costs one existence query every time.
        String propKey = getAdminorgPermPropKey();
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, "hsas_salaryfile", permItemId, propKey);
    }

    /**
     * 处理业务单元
     * @param appId
     * @return
     */
    public static HasPermOrgResult getBusinessUnitPermissionResult(String appId) {
        // Unlike the other methods, this returns the full HasPermOrgResult rather than a set of
        // ids.
        return SWCPermissionServiceHelper.getPermOrgs(appId, "hsas_salaryfile");
    }

    /**
     * 处理人员组
     * @param appId
     * @param permissionId
     * @return
     */
    public static Set<Long> getEmpGroupIdsByPermissionId(String appId, String permissionId) {
        // Employee group ids granted by permissionId on hsas_salaryfile within appId.
        return SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, "hsas_salaryfile", permissionId);
    }

    /**
     * 处理薪资核算组
     * @param appId
     * @param permissionId
     * @return
     */
    public static Set<Long> getPayRollGroupIdsByPermissionId(String appId, String permissionId) {
        // Payroll group ids granted by permissionId on hsas_salaryfile within appId.
        return SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, "hsas_salaryfile", permissionId);
    }

    /**
     * 处理国家
     * @param appId
     * @param permissionId
     * @return
     */
    public static Set<Long> getCountrySetByPermItem(String appId, String permissionId) {
        // Country ids granted by permissionId on hsas_salaryfile within appId.
        return SWCPermissionServiceHelper.getCountrySetByPermItem(appId, "hsas_salaryfile", permissionId);
    }

}
