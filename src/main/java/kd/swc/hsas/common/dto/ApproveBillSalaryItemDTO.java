/*
 * The counts of one salary item over an approval bill's calc tables: how many tables hold zero
 * for it and how many hold another value.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class ApproveBillSalaryItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The identity of the item (data type, item id, field code) and the total are final and fixed
     * at construction; only the zero and other counts change afterwards.
     */
    private final Long dataTypeId;

    private final Long itemId;

    private final String itemFieldCode;

    private final int totalItemAccount;

    /**
     * Both counts start at 0 and are replaced whole through their setters, never incremented here,
     * so the caller keeps the running numbers.
     */
    private int zeroItemAccount;

    private int otherItemAccount;

    /**
     * Nothing here keeps zero plus other equal to the total. For example, a total of 5 reads as 2
     * zero and 3 other only if the caller sets those values.
     */
    public ApproveBillSalaryItemDTO(Long dataTypeId, Long itemId, String itemFieldCode, int totalItemAccount) {
        this.dataTypeId = dataTypeId;
        this.itemId = itemId;
        this.itemFieldCode = itemFieldCode;
        this.totalItemAccount = totalItemAccount;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemFieldCode() {
        return itemFieldCode;
    }

    public int getZeroItemAccount() {
        return zeroItemAccount;
    }

    public void setZeroItemAccount(int zeroItemAccount) {
        this.zeroItemAccount = zeroItemAccount;
    }

    public int getOtherItemAccount() {
        return otherItemAccount;
    }

    public void setOtherItemAccount(int otherItemAccount) {
        this.otherItemAccount = otherItemAccount;
    }

    /**
     * Lists all six fields, including the total, which has no getter and shows only here.
     */
    @Override
    public String toString() {
        return "ApproveBillSalaryItemDTO{dataTypeId=" + dataTypeId + ", itemId=" + itemId + ", itemFieldCode=" + itemFieldCode
            + ", totalItemAccount=" + totalItemAccount + ", zeroItemAccount=" + zeroItemAccount + ", otherItemAccount=" + otherItemAccount + '}';
    }
}
