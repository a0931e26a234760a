/*
 * Why one pay detail was not written to a bank-offer file, with what the user needs to find the
 * detail (employee number and name, amount). Kept as JSON in the export's app cache, so it has a
 * no-argument constructor and bean accessors.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class BankOfferExportErrorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long payDetailId;

    private String errorMsg;

    private String empNumber;

    private String empName;

    private BigDecimal payAmount;

    public BankOfferExportErrorDTO() {
    }

    public BankOfferExportErrorDTO(String errorMsg, Long payDetailId) {
        this.errorMsg = errorMsg;
        this.payDetailId = payDetailId;
    }

    public Long getPayDetailId() {
        return payDetailId;
    }

    public void setPayDetailId(Long payDetailId) {
        this.payDetailId = payDetailId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    public void setEmpNumber(String empNumber) {
        this.empNumber = empNumber;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }
}
