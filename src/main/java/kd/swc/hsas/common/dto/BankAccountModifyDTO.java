/*
 * The change a bank account change bill makes to one pay detail: the id of the pay detail that
 * replaces it, the new personal bank card, and the bill that made the change.
 */
package kd.swc.hsas.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class BankAccountModifyDTO {

    private final long id;

    private final DynamicObject perBankCard;

    private long billId;

    public BankAccountModifyDTO(long id, DynamicObject perBankCard) {
        this.id = id;
        this.perBankCard = perBankCard;
    }

    public long getId() {
        return id;
    }

    public DynamicObject getPerBankCard() {
        return perBankCard;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }
}
