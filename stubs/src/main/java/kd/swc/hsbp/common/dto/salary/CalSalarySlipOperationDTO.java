/*
 * Stand-in for the payroll base module's CalSalarySlipOperationDTO: one salary-slip release: the
 * view, the tasks and calculation persons, whether the old view is used, whether it runs
 * synchronously (for the sync service) or which persons the dialog chose (not yet released /
 * released), and the record id the release writes.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.List;

public class CalSalarySlipOperationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CalSalarySlipViewDTO calSalarySlipViewDTO;
    private final List<Long> taskIdList;
    private final List<Long> calList;
    private final Boolean useOldView;
    private Boolean syn = Boolean.FALSE;
    private Boolean payUnCreate;
    private Boolean payCreate;
    private Long recordId;

    public CalSalarySlipOperationDTO(CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList, List<Long> calList,
        Boolean useOldView, Boolean syn) {
        this.calSalarySlipViewDTO = calSalarySlipViewDTO;
        this.taskIdList = taskIdList;
        this.calList = calList;
        this.useOldView = useOldView;
        this.syn = syn;
    }

    public CalSalarySlipOperationDTO(CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList, List<Long> calList,
        Boolean useOldView, Boolean payUnCreate, Boolean payCreate) {
        this.calSalarySlipViewDTO = calSalarySlipViewDTO;
        this.taskIdList = taskIdList;
        this.calList = calList;
        this.useOldView = useOldView;
        this.payUnCreate = payUnCreate;
        this.payCreate = payCreate;
    }

    public CalSalarySlipViewDTO getCalSalarySlipViewDTO() {
        return calSalarySlipViewDTO;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public List<Long> getCalList() {
        return calList;
    }

    public Boolean getUseOldView() {
        return useOldView;
    }

    public Boolean getSyn() {
        return syn;
    }

    public Boolean getPayUnCreate() {
        return payUnCreate;
    }

    public Boolean getPayCreate() {
        return payCreate;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }
}
