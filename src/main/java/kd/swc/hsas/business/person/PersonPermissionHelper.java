/*
 * Builds the localized message shown when a user lacks a data permission in a business scenario;
 * the class exposes only static members.
 */
package kd.swc.hsas.business.person;

import kd.bos.dataentity.resource.ResManager;

/**
 * 人员-业务场景-权限帮助类
 */
public class PersonPermissionHelper {

    private PersonPermissionHelper() {

    }

    /**
     * 没有数据权限提示语生成
     *
     * @param categoryName    业务场景名称
     * @param personPermField 数据权限字段
     */
    public static String getNoPermTips(String categoryName, String personPermField) {
        // The scenario name fills placeholder {0} and the permission field fills {1} in the loaded
        // resource text.
        return ResManager.loadKDString("您没有“{0}”的“{1}”权限。", "PersonPermissionHelper_0", "swc-hsas-business",
                categoryName, personPermField);
    }
}
