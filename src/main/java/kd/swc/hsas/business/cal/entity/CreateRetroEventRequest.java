/*
 * A request to raise one retro-calculation event: the salary file to recalculate from the retro
 * date ("yyyy-MM-dd") on, because of a change of business data of the business item, with the
 * item's retro reason and the type of task that consumes the event. The union id
 * (file_reason_date_item) identifies the event: requests with the same union id raise one event.
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;

public class CreateRetroEventRequest implements Serializable {

    private static final long serialVersionUID = 4187392641730298412L;

    private Long salaryFileId;
    private Long bizItemId;
    private Long retroReasonId;
    private String retroDate;
    private String consumeTaskType;
    private String unionId;

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public Long getRetroReasonId() {
        return retroReasonId;
    }

    public void setRetroReasonId(Long retroReasonId) {
        this.retroReasonId = retroReasonId;
    }

    public String getRetroDate() {
        return retroDate;
    }

    public void setRetroDate(String retroDate) {
        this.retroDate = retroDate;
    }

    public String getConsumeTaskType() {
        return consumeTaskType;
    }

    public void setConsumeTaskType(String consumeTaskType) {
        this.consumeTaskType = consumeTaskType;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
