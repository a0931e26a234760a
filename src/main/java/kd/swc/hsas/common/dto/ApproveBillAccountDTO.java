/*
 * The zero / non-zero value counts of an approval bill's salary items: the number of calc tables
 * counted and, per item (key item field code + item id), its counts.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApproveBillAccountDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int totalItemAccount;

    private Long approveBillId;

    private Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap;

    public ApproveBillAccountDTO() {
        this(0, new LinkedHashMap<>(16));
    }

    /** Keeps the given map itself: items added to it later belong to this DTO. */
    public ApproveBillAccountDTO(int totalItemAccount, Map<String, ApproveBillSalaryItemDTO> approveBillSalaryItemDTOMap) {
        this.totalItemAccount = totalItemAccount;
        this.approveBillSalaryItemDTOMap = approveBillSalaryItemDTOMap;
    }

    public int getTotalItemAccount() {
        return totalItemAccount;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Map<String, ApproveBillSalaryItemDTO> getApproveBillSalaryItemDTOMap() {
        return approveBillSalaryItemDTOMap;
    }
}
