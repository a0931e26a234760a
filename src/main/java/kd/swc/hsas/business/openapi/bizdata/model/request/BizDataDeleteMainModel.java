/*
 * Requests the deletion or abandonment of a batch of business-data records. One submitting system
 * and one operation apply to the whole batch: "E" abandons, "LD" deletes and "LDE" deletes where
 * it can and abandons otherwise.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteMainModel implements Serializable {

    private static final long serialVersionUID = -5129660348811227704L;

    @ApiParam(value = "操作提报系统", required = true, example = "\"hsas\"")
    String opsystem;

    @ApiParam(value = "操作类型：E废弃，LD删除，LDE可删除则删除否则废弃", required = true, example = "\"LDE\"")
    String operate;

    @ApiParam(value = "业务数据包", required = true)
    List<BizDataDeleteDataModel> data;

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public List<BizDataDeleteDataModel> getData() {
        return data;
    }

    public void setData(List<BizDataDeleteDataModel> data) {
        this.data = data;
    }
}
