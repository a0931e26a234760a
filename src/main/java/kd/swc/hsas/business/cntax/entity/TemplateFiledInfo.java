/*
 * Describes one field of an import template: the entity field key it maps to, the column name
 * shown for import, whether it is required, and whether it is a third-party tax declaration field
 * along with that field's id. The five-argument constructor fills the descriptive values. The
 * resolved DynamicProperty is attached separately with setProperty, and it stays null until then.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TemplateFiledInfo implements Serializable {
    /**
     * This serialVersionUID is fixed at 1, so only a deliberate change to it breaks compatibility
     * with copies serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 字段key
     */
    private String fieldkey;
    /**
     * 导入字段名称
     */
    private String importfield;
    /**
     * 是否三方纳税申报字段
     */
    private boolean isTrdTaxField;
    /**
     * 三方纳税申报字段id
     */
    private Long trdTaxFieldId;
    /**
     * 必录字段
     */
    private boolean mustInput;
    /**
     * 实际字段
     */
    private DynamicProperty property;

    public TemplateFiledInfo() {
    }

    /**
     * trdTaxFieldId is a boxed Long and may be null, which suits fields that are not third-party
     * tax fields. property is left unset here.
     */
    public TemplateFiledInfo(String fieldkey, String importfield, boolean isTrdTaxField, Long trdTaxFieldId, boolean mustInput) {
        this.fieldkey = fieldkey;
        this.importfield = importfield;
        this.isTrdTaxField = isTrdTaxField;
        this.trdTaxFieldId = trdTaxFieldId;
        this.mustInput = mustInput;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public String getImportfield() {
        return importfield;
    }

    public void setImportfield(String importfield) {
        this.importfield = importfield;
    }

    /**
     * The getter isTrdTaxField and the setter setTrdTaxField form a JavaBeans boolean pair.
     * Bean-based tools therefore see this property as trdTaxField, not isTrdTaxField.
     */
    public boolean isTrdTaxField() {
        return isTrdTaxField;
    }

    public void setTrdTaxField(boolean trdTaxField) {
        isTrdTaxField = trdTaxField;
    }

    public Long getTrdTaxFieldId() {
        return trdTaxFieldId;
    }

    public void setTrdTaxFieldId(Long trdTaxFieldId) {
        this.trdTaxFieldId = trdTaxFieldId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    /**
     * The metadata property is kept by reference, and getProperty returns null for any instance
     * whose property was never attached.
     */
    public void setProperty(DynamicProperty property) {
        this.property = property;
    }
}
