/*
 * Stand-in for the payroll base module's SWCPermissionServiceHelper. The current user has full
 * access: the base data an org may use is all of it, so its filter holds for every row; the user
 * has every permission item, in all orgs. Operations carry no permission item of their own here
 * (their plugins and permission settings are absent). The payroll groups and employee groups a
 * user may work on are all of them: every hsas_payrollgrp row and every hbss_empgroup row. No data
 * rule holds on a base data property, and no admin org limit on a permission item (null: all).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    /** A filter of the base data the org may use: every row (a new filter, for the caller to extend). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    /** A filter of the base data the orgs may use: every row. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("1", "=", 1);
    }

    /** The orgs the user has the entity's permissions in: all. */
    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return new HasPermOrgResult(true, null);
    }

    public static HasPermOrgResult getPermOrgs(long userId, String appId, String entity) {
        return new HasPermOrgResult(true, null);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItemId) {
        return new HasPermOrgResult(true, null);
    }

    /** The app whose rights a view checks: the given app (no view is opened from another app here). */
    public static String getCheckRightAppId(IFormView view, String appId) {
        return appId;
    }

    public static boolean hasPerm(Long userId, String appId, String formId, String permItemId) {
        return true;
    }

    /** The data rules the user is held to on the entity: none (an empty list, for the caller to extend). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        return new ArrayList<>();
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity, String permItem) {
        return new ArrayList<>();
    }

    /** The payroll groups the user has the permission item on: all of them. */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entity, String permItem) {
        return new LinkedHashSet<>(ids("hsas_payrollgrp"));
    }

    /** The employee groups the user may work on in the app: all of them. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return ids("hbss_empgroup");
    }

    private static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).queryOriginalArray("id", null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The permission item an operation of the entity is checked against: none (null). */
    public static String getPermissionOfDataEntityOperate(String entity, String operationKey) {
        return null;
    }

    /** The data rule the user is held to on a base data property of the entity: none (null). */
    public static QFilter getDataRuleForBdProp(String appId, String entity, String prop) {
        return null;
    }

    /** The admin orgs the user has the permission item in: no limit (null, all orgs). */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, String orgProp) {
        return null;
    }

    /** The data rule the user is held to on a base data property for a permission item: none (null). */
    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entity, String prop, String permItem) {
        return null;
    }

    /** The employee groups the user has the permission item on: no limit (null, all). */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return null;
    }

    /** The countries the user has the permission item on: no limit (null, all). */
    public static Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        return null;
    }
}
