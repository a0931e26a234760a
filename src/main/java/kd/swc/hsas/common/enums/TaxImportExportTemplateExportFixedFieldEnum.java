/*
 * The fixed columns every tax export template starts with, in entry row order: field is the path of
 * the value (hsbs_percre credential paths are read from the record's cardtype and cardno, taxableitem
 * from the record's tax category), and all are required and exported. The list is not given by the
 * code that uses it; it follows the fields the export tasks special-case. TAX_INCOME_ITEM is
 * dropped when no income item mapping is configured.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxImportExportTemplateExportFixedFieldEnum {

    EMP_NUMBER("employee.empnumber", new MultiLangEnumBridge("工号",
            "TaxImportExportTemplateExportFixedFieldEnum_0", "swc-hsas-common"), true, true),
    EMPLOYEE_NAME("employee.name", new MultiLangEnumBridge("姓名",
            "TaxImportExportTemplateExportFixedFieldEnum_1", "swc-hsas-common"), true, true),
    CREDENTIALS_TYPE("hsbs_percre.credentialstype.name", new MultiLangEnumBridge("证件类型",
            "TaxImportExportTemplateExportFixedFieldEnum_2", "swc-hsas-common"), true, true),
    CREDENTIALS_NUMBER("hsbs_percre.number", new MultiLangEnumBridge("证件号码",
            "TaxImportExportTemplateExportFixedFieldEnum_3", "swc-hsas-common"), true, true),
    TAX_INCOME_ITEM("taxableitem", new MultiLangEnumBridge("所得项目",
            "TaxImportExportTemplateExportFixedFieldEnum_4", "swc-hsas-common"), true, true);

    private final String field;
    private final MultiLangEnumBridge fieldName;
    private final boolean mustInput;
    private final boolean export;

    TaxImportExportTemplateExportFixedFieldEnum(String field, MultiLangEnumBridge fieldName, boolean mustInput,
            boolean export) {
        this.field = field;
        this.fieldName = fieldName;
        this.mustInput = mustInput;
        this.export = export;
    }

    public String getField() {
        return field;
    }

    public MultiLangEnumBridge getFieldName() {
        return fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isExport() {
        return export;
    }
}
