/*
 * Extends the single-record add model with the ID of a payroll person's position record, so each
 * batch entry carries every add field plus this key. The fields of BizDataAddModel are
 * package-private and reachable here.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataEmpPosOrgRelMapModel extends BizDataAddModel implements Serializable {

    private static final long serialVersionUID = 7598282707608643574L;

    //计薪人员任职经历ID
    @ApiParam(value = "计薪人员任职经历ID", required = true, example = "1751591815443759104")
    Long empposorgrelid;

    /**
     * Boxed Long, so it is null when the request omits the ID.
     */
    public Long getEmpposorgrelid() {
        return empposorgrelid;
    }

    public void setEmpposorgrelid(Long empposorgrelid) {
        this.empposorgrelid = empposorgrelid;
    }
}
