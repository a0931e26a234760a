/*
 * Requests a payroll-group change for a batch of business-data records. One submitting system, one
 * target payroll group code and one reason apply to every entry in the data list. None of the
 * fields has a validation annotation, so any required check depends on code outside this class.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RecurUpdatePayRollGrpMainModel implements Serializable {
    private static final long serialVersionUID = 8036536774837215847L;

    @ApiParam(value = "操作提报系统", required = true, example = "\"hsas\"")
    String opsystem;

    /**
     * One group code for the whole batch; each entry in data is moved under this same group.
     */
    @ApiParam(value = "薪资核算组编码", required = true, example = "CNtest001")
    String payrollgroupnumber;

    @ApiParam(value = "操作原因", required = true, example = "\"test原因\"")
    String opreason;

    /**
     * Each element only identifies a record. A null or empty list gives this request nothing to
     * act on.
     */
    @ApiParam(value = "业务数据包", required = true)
    List<RecurUpdatePayRollGrpDataModel> data;

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public String getPayrollgroupnumber() {
        return payrollgroupnumber;
    }

    public void setPayrollgroupnumber(String payrollgroupnumber) {
        this.payrollgroupnumber = payrollgroupnumber;
    }

    public String getOpreason() {
        return opreason;
    }

    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<RecurUpdatePayRollGrpDataModel> getData() {
        return data;
    }

    public void setData(List<RecurUpdatePayRollGrpDataModel> data) {
        this.data = data;
    }
}
