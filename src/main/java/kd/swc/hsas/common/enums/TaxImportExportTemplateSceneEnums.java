/*
 * The scenes of a tax import/export template (hsas_taxtemplate.scene). No caller states the codes;
 * TaxImportExportTemplateHelper requires a tax category for scene "2" and a tax group for scene
 * "3", so report export (bound to a category) is "2" and report import (bound to a group) is "3";
 * the personal report is "1" and special deduction import "4", the same codes as the matching
 * TaxImportExportTemplateSceneTypeEnums.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxImportExportTemplateSceneEnums {

    TAX_PERSON_REPORT("1",
            new MultiLangEnumBridge("个税个人报表", "TaxImportExportTemplateSceneEnums_0", "swc-hsas-common")),
    TAX_REPORT_EXPORT("2",
            new MultiLangEnumBridge("个税报表导出", "TaxImportExportTemplateSceneEnums_1", "swc-hsas-common")),
    TAX_REPORT_IMPORT("3",
            new MultiLangEnumBridge("个税报表导入", "TaxImportExportTemplateSceneEnums_2", "swc-hsas-common")),
    TAX_DEDUCT_IMPORT("4",
            new MultiLangEnumBridge("专项附加扣除导入", "TaxImportExportTemplateSceneEnums_3", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    TaxImportExportTemplateSceneEnums(String code, MultiLangEnumBridge i18nName) {
        this.code = code;
        this.i18nName = i18nName;
    }

    public String getCode() {
        return code;
    }

    /** The display name; loadKDString() gives it in the current language, getLocaleString() in all. */
    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }

    /** The scene with the given code, or null when none has it (null code included). */
    public static TaxImportExportTemplateSceneEnums getEnumByCode(String code) {
        for (TaxImportExportTemplateSceneEnums scene : values()) {
            if (scene.code.equals(code)) {
                return scene;
            }
        }
        return null;
    }
}
