/*
 * One row of a salary file's pay setting (hsas_paysetting.entryentity): the salary item (mark, id,
 * shown name), currency, payment way with its rate or amount, pay subject, pay type, the personal
 * bank card, and the mapped extension fields.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Apart from extFields, every field is final and set once by the constructor, so a row can't
 * change after it is built. The bank card is kept as an id, which lets the whole row go through
 * Java serialization without a transient field.
 */
public class PaySettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String salaryItemMark;
    private final Long salaryItemId;
    private final String salaryItemName;
    private final Long payCurrencyId;
    private final String paymentWay;
    private final BigDecimal payScale;
    private final BigDecimal payAmount;
    private final Long paySubjectId;
    private final Long payType;
    private final Long perBankCardId;
    /**
     * extFields is the only field that can change. setExtFields keeps the caller's map, not a
     * copy, so later changes to it show in this row, and its values must be serializable for the
     * row to serialize.
     */
    private Map<String, Object> extFields;

    /**
     * Nothing is checked here. A null id, scale or amount is stored as null and only fails where a
     * caller unboxes it or calculates with it.
     */
    public PaySettingDTO(String salaryItemMark, Long salaryItemId, String salaryItemName, Long payCurrencyId,
            String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payType,
            Long perBankCardId) {
        this.salaryItemMark = salaryItemMark;
        this.salaryItemId = salaryItemId;
        this.salaryItemName = salaryItemName;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payType = payType;
        this.perBankCardId = perBankCardId;
    }

    public String getSalaryItemMark() {
        return salaryItemMark;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public String getSalaryItemName() {
        return salaryItemName;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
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

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public Long getPayType() {
        return payType;
    }

    public Long getPerBankCardId() {
        return perBankCardId;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }
}
