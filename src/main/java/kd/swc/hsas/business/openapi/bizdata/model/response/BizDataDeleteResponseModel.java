/*
 * One result row of a delete request: the record's code, its status, the operation applied to it
 * ("E" abandoned, "LD" deleted) and the error code and message of a failure.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteResponseModel implements Serializable {

    private static final long serialVersionUID = 5006813275418262093L;

    @ApiParam(value = "业务数据识别码")
    String bizdatacode;

    @ApiParam(value = "状态：1成功，0失败")
    String status;

    @ApiParam(value = "执行的操作：E废弃，LD删除")
    String operate;

    @ApiParam(value = "错误码")
    String errorcode;

    @ApiParam(value = "错误信息")
    String errormsg;

    public String getBizdatacode() {
        return bizdatacode;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
