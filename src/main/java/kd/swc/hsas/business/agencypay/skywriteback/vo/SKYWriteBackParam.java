/*
 * Plain data holder for one write-back record of an agency payment. It carries the source bill id,
 * number and entry id, the entry id the payment came from, a write-back status and a description.
 * All fields are nullable and none are validated. SKYWriteBackResultData extends it to attach a
 * processing result.
 */
package kd.swc.hsas.business.agencypay.skywriteback.vo;

/**
 * @description 代发请求参数数据模型
 */
public class SKYWriteBackParam {


    //来源单据id
    private Long sourcebillId;

    //来源单据编号
    private String sourcebillnumber;

    //来源单据分录id
    private Long sourceentryid;

    //代发来源于单据的分录id
    private Long       entryid;

    //回写状态
    private String     status;

    //描述
    private String     description;


    /**
     * Accessors use camel case over lowercase fields: setSourceBillNumber writes sourcebillnumber,
     * and setSourceBillId writes sourcebillId.
     */
    public String getSourceBillNumber() {
        return sourcebillnumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourcebillnumber = sourceBillNumber;
    }

    public Long getSourceEntryId() {
        return sourceentryid;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceentryid = sourceEntryId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getEntryId() {
        return entryid;
    }

    public void setEntryId(Long entryId) {
        this.entryid = entryId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getSourceBillId() {
        return sourcebillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourcebillId = sourceBillId;
    }

    @Override
    public String toString() {
        // Lists all six fields; unset ones print as null, and the string fields are wrapped in
        // single quotes.
        return "SKYWriteBackParam{" +
                "sourceBillNumber='" + sourcebillnumber + '\'' +
                ", sourceEntryId=" + sourceentryid +
                ", entryId=" + entryid +
                ", status='" + status + '\'' +
                ", sourceBillId=" + sourcebillId +
                ", description='" + description + '\'' +
                '}';
    }
}
