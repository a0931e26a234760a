/*
 * The fixed matching fields every tax import template starts with, in entry row order. field is the
 * path of the value in an imported row (and of the field on the query entity hsas_employeetaxcnquery);
 * mustInput and uniqueCheck mark the fields an imported row must carry and that identify it. The
 * list is not given by the code that uses it; it follows the keys TaxResultImportTask reads, the
 * must-input set of TaxDeductHelper (name, credential type and number, period start and end) and the
 * import's duplicate rule (same person, income item and period). The employee number is optional and
 * only checked when given. TAX_INCOME_ITEM is dropped when no income item mapping is configured.
 */
package kd.swc.hsas.common.enums;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum TaxImportExportTemplateImportFixedFieldEnum {

    EMPLOYEE_NAME("employee.name", new MultiLangEnumBridge("姓名",
            "TaxImportExportTemplateImportFixedFieldEnum_0", "swc-hsas-common"), true, true),
    EMP_NUMBER("employee.empnumber", new MultiLangEnumBridge("工号",
            "TaxImportExportTemplateImportFixedFieldEnum_1", "swc-hsas-common"), false, false),
    CREDENTIALS_TYPE("hsbs_percre.credentialstype.name", new MultiLangEnumBridge("证件类型",
            "TaxImportExportTemplateImportFixedFieldEnum_2", "swc-hsas-common"), true, true),
    CREDENTIALS_NUMBER("hsbs_percre.number", new MultiLangEnumBridge("证件号码",
            "TaxImportExportTemplateImportFixedFieldEnum_3", "swc-hsas-common"), true, true),
    START_DATE("startdate", new MultiLangEnumBridge("税款所属期起",
            "TaxImportExportTemplateImportFixedFieldEnum_4", "swc-hsas-common"), true, true),
    END_DATE("enddate", new MultiLangEnumBridge("税款所属期止",
            "TaxImportExportTemplateImportFixedFieldEnum_5", "swc-hsas-common"), true, true),
    TAX_INCOME_ITEM("taxableitem", new MultiLangEnumBridge("所得项目",
            "TaxImportExportTemplateImportFixedFieldEnum_6", "swc-hsas-common"), true, true);

    private final String field;
    private final MultiLangEnumBridge fieldName;
    private final boolean mustInput;
    private final boolean uniqueCheck;

    TaxImportExportTemplateImportFixedFieldEnum(String field, MultiLangEnumBridge fieldName, boolean mustInput,
            boolean uniqueCheck) {
        this.field = field;
        this.fieldName = fieldName;
        this.mustInput = mustInput;
        this.uniqueCheck = uniqueCheck;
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

    public boolean isUniqueCheck() {
        return uniqueCheck;
    }
}
