/*
 * Wraps a batch of business-data records, each tied to a payroll person's position record,
 * together with the code of the submitting system. Both fields carry @NotNull. Because the list is
 * also marked @Valid, a validator checks each BizDataEmpPosOrgRelMapModel, including its inherited
 * required start date.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataEmpPosOrgRelMainModel implements Serializable {


    private static final long serialVersionUID = 654925460222731047L;

    @Valid
    @NotNull
    @ApiParam(value = "操作提报系统数据", required = true, example = "\"hsas\"")
    String opsystem;

    @ApiParam(value = "业务数据包数据by计薪人员任职经历", required = true)
    @Valid
    @NotNull
    List<BizDataEmpPosOrgRelMapModel> data;

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public List<BizDataEmpPosOrgRelMapModel> getData() {
        return data;
    }

    public void setData(List<BizDataEmpPosOrgRelMapModel> data) {
        this.data = data;
    }
}
