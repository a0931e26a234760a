/*
 * The outcome of one pay detail of an API bank card change batch: whether it succeeded (true
 * until a check fails), the error code and message of the failure, and the change bill made.
 */
package kd.swc.hsas.business.modifybankaccount.entity;

public class ModifySdkResultDTO {

    private Long payDetailId;

    private Long acctModifyBillId;

    private boolean modifySuccess = true;

    private String errorCode;

    private String errorMsg;

    public static ModifySdkResultDTO getInstance(Long payDetailId, Long acctModifyBillId) {
        ModifySdkResultDTO result = new ModifySdkResultDTO();
        result.payDetailId = payDetailId;
        result.acctModifyBillId = acctModifyBillId;
        return result;
    }

    public Long getPayDetailId() {
        return payDetailId;
    }

    public Long getAcctModifyBillId() {
        return acctModifyBillId;
    }

    public void setAcctModifyBillId(Long acctModifyBillId) {
        this.acctModifyBillId = acctModifyBillId;
    }

    public boolean getModifySuccess() {
        return modifySuccess;
    }

    public void setModifySuccess(boolean modifySuccess) {
        this.modifySuccess = modifySuccess;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
