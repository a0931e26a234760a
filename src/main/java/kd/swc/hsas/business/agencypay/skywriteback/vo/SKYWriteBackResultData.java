/*
 * Write-back record that adds a SKYWriteBackStatusDataRet result to the inherited source bill and
 * entry fields. The result is given at construction and may be replaced through setResult.
 */
package kd.swc.hsas.business.agencypay.skywriteback.vo;

/**
 * @description 代发回写返回结果
 */
public class SKYWriteBackResultData extends SKYWriteBackParam {

    //回写返回的结果
    private SKYWriteBackStatusDataRet result;

    public SKYWriteBackResultData(SKYWriteBackStatusDataRet result){
        this.result = result;
    }

    public SKYWriteBackStatusDataRet getResult() {
        return result;
    }

    public void setResult(SKYWriteBackStatusDataRet result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "SKYWriteBackResultData{" +
                "dealStatus=" + result.getDealStatus() +
                ", errorMsg='" + result.getErrorMsg() + '\'' +
                ", sourceBillId=" + getSourceBillId() +
                ", sourceBillNumber='" + getSourceBillNumber() + '\'' +
                ", sourceEntryId=" + getSourceEntryId() +
                ", entryId=" + getEntryId() +
                ", status='" + getStatus() + '\'' +
                '}';
    }
}
