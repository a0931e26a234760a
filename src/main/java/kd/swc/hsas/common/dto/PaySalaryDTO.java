/*
 * One row of a pay rule (hsas_payaccountcfg: a default row of opentryentity or a row of a special
 * rule's subentryentity): which salary item is paid in which currency, how (scale or amount), by
 * which pay subject and pay type, to which bank card purpose and account relation. Each reference
 * has a mark ("0" all / calculation currency / group default, "1" a chosen record, "2" other), the
 * record id (0 when none) and a display name. extFields holds the mapped extension fields; the
 * source row is kept for copying them and is not serialized.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Java serialization writes every field except sourceEntry, so any new field must have a
 * serializable type. The values put into extFields must be serializable too, or serializing the
 * whole row fails.
 */
public class PaySalaryDTO implements Serializable {

    /**
     * The version id is fixed at 1. A cached instance written before a field was added reads back
     * with that field null or 0, and a field whose type was changed fails on read.
     */
    private static final long serialVersionUID = 1L;

    private String salaryItem;
    private Long salaryItemId;
    private String salaryName;
    private String payCurrency;
    private Long payCurrencyId;
    private String payCurrencyName;
    private String paymentWay;
    private BigDecimal payScale;
    private BigDecimal payAmount;
    private String paySubject;
    private Long paySubjectId;
    private String paySubjectName;
    private Long payType;
    private Long payCategoryId;
    private String bankPurpose;
    private Long bankPurposeId;
    private String bankPurposeName;
    private String payrollacRelation;
    private Long payrollacRelationId;
    private String payrollacRelationName;
    /**
     * setExtFields keeps the caller's map, not a copy. Later changes to that map, whether made by
     * the caller or through getExtFields, show in this row.
     */
    private Map<String, Object> extFields;
    /**
     * Java serialization skips this field, so a copy read back that way has it null. Extension
     * values must be copied from it on the instance built from the source row, before that
     * instance is cached.
     */
    private transient DynamicObject sourceEntry;

    /**
     * The constructor sets only these thirteen values. The display names, paySubject,
     * payCategoryId, extFields and sourceEntry start null and are filled through their setters. No
     * id is checked, so a null Long only fails where a caller unboxes it.
     */
    public PaySalaryDTO(String salaryItem, Long salaryItemId, String payCurrency, Long payCurrencyId,
            String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payType,
            String bankPurpose, Long bankPurposeId, String payrollacRelation, Long payrollacRelationId) {
        this.salaryItem = salaryItem;
        this.salaryItemId = salaryItemId;
        this.payCurrency = payCurrency;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payType = payType;
        this.bankPurpose = bankPurpose;
        this.bankPurposeId = bankPurposeId;
        this.payrollacRelation = payrollacRelation;
        this.payrollacRelationId = payrollacRelationId;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public String getSalaryName() {
        return salaryName;
    }

    public void setSalaryName(String salaryName) {
        this.salaryName = salaryName;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    /**
     * Of the constructor's values, only payCurrencyId and paySubjectId can be replaced later. The
     * marks, salary item, payment way, scale, amount, pay type, bank purpose and account relation
     * have no setter and stay as constructed.
     */
    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public void setPayCurrencyName(String payCurrencyName) {
        this.payCurrencyName = payCurrencyName;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public String getPaySubject() {
        return paySubject;
    }

    public void setPaySubject(String paySubject) {
        this.paySubject = paySubject;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId;
    }

    public String getPaySubjectName() {
        return paySubjectName;
    }

    public void setPaySubjectName(String paySubjectName) {
        this.paySubjectName = paySubjectName;
    }

    public Long getPayType() {
        return payType;
    }

    /**
     * payCategoryId is kept apart from payType; it starts null and only setPayCategoryId fills it.
     */
    public Long getPayCategoryId() {
        return payCategoryId;
    }

    public void setPayCategoryId(Long payCategoryId) {
        this.payCategoryId = payCategoryId;
    }

    public String getBankPurpose() {
        return bankPurpose;
    }

    public Long getBankPurposeId() {
        return bankPurposeId;
    }

    public String getBankPurposeName() {
        return bankPurposeName;
    }

    public void setBankPurposeName(String bankPurposeName) {
        this.bankPurposeName = bankPurposeName;
    }

    public String getPayrollacRelation() {
        return payrollacRelation;
    }

    public Long getPayrollacRelationId() {
        return payrollacRelationId;
    }

    public String getPayrollacRelationName() {
        return payrollacRelationName;
    }

    public void setPayrollacRelationName(String payrollacRelationName) {
        this.payrollacRelationName = payrollacRelationName;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    public DynamicObject getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(DynamicObject sourceEntry) {
        this.sourceEntry = sourceEntry;
    }
}
