/*
 * One result row of a start or end date change of recurring business data: the record's code, its
 * status and the error code and message of a failure.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RecurUpdateStartEndDateResponseModel implements Serializable {

    private static final long serialVersionUID = 1869374025513907718L;

    @ApiParam(value = "业务数据识别码")
    String bizdatacode;

    @ApiParam(value = "状态：1成功，0失败")
    String status;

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
