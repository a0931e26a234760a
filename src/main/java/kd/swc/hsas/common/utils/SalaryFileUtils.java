/*
 * Helpers of the salary file's pages. getPageNameByPageNumber gives the display name of a salary
 * file sub-page from its form number ("" for an unknown form). The names are not revealed by any
 * caller: they were chosen from the forms' subjects.
 */
package kd.swc.hsas.common.utils;

import kd.bos.dataentity.resource.ResManager;

public class SalaryFileUtils {

    private SalaryFileUtils() {
    }

    public static String getPageNameByPageNumber(String pageNumber) {
        if (pageNumber == null) {
            return "";
        }
        switch (pageNumber) {
            case "hsas_salaryfile":
                return ResManager.loadKDString("薪资档案", "SalaryFileUtils_0", "swc-hsas-common");
            case "hsas_paysetting":
                return ResManager.loadKDString("发放设置", "SalaryFileUtils_1", "swc-hsas-common");
            case "hsas_itemgrpcfg":
            case "hsas_itemgrpcfghis":
                return ResManager.loadKDString("项目组配置", "SalaryFileUtils_2", "swc-hsas-common");
            case "hsas_taxfiletmp":
                return ResManager.loadKDString("个税档案", "SalaryFileUtils_3", "swc-hsas-common");
            default:
                return "";
        }
    }
}
