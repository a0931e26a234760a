/*
 * The scene types of a tax import/export template (hsas_taxtemplate.scenetype). No caller states the
 * codes; they follow TaxImportExportTemplateHelper, whose field picker switch caches salary items for
 * "2" and "4" and declaration fields for "3": report import ("3") is the scene that uses declaration
 * fields of its tax group, report export ("2") and special deduction import ("4") use salary items,
 * and the personal report export is "1". They match the codes of TaxImportExportTemplateSceneEnums.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxImportExportTemplateSceneTypeEnums {

    TAX_PERSON_REPORT_EXPORT("1",
            new MultiLangEnumBridge("个税个人报表导出", "TaxImportExportTemplateSceneTypeEnums_0", "swc-hsas-common")),
    TAX_REPORT_EXPORT("2",
            new MultiLangEnumBridge("个税报表导出", "TaxImportExportTemplateSceneTypeEnums_1", "swc-hsas-common")),
    TAX_REPORT_IMPORT("3",
            new MultiLangEnumBridge("个税报表导入", "TaxImportExportTemplateSceneTypeEnums_2", "swc-hsas-common")),
    TAX_DEDUCT_IMPORT("4",
            new MultiLangEnumBridge("专项附加扣除导入", "TaxImportExportTemplateSceneTypeEnums_3", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge i18nName;

    TaxImportExportTemplateSceneTypeEnums(String code, MultiLangEnumBridge i18nName) {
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
}
