/*
 * The rows and the condition of one pay rule part (the default rows or one special row) as the pay
 * rule page caches them between its forms.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

public class PaySalAccountConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PaySalaryDTO> paySalaryDTOArrayList;
    private PayRuleDetailDTO payRuleDetailDTO;

    public List<PaySalaryDTO> getPaySalaryDTOArrayList() {
        return paySalaryDTOArrayList;
    }

    public void setPaySalaryDTOArrayList(List<PaySalaryDTO> paySalaryDTOArrayList) {
        this.paySalaryDTOArrayList = paySalaryDTOArrayList;
    }

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }
}
