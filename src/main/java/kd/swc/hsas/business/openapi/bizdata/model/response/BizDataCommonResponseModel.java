/*
 * One result row of an add request: the record's code, its status ("1" saved, "0" failed), the
 * error code and message of a failure, the payroll group and salary file it was matched to, and
 * the errors of its business item properties.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Every field is package-private with no default value, so a new instance carries nulls until
 * something sets them; code in the same package can also write the fields directly without going
 * through the setters.
 */
@ApiModel
public class BizDataCommonResponseModel implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable as fields change; changing it makes forms
     * serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -3317452190548016245L;

    @ApiParam(value = "业务数据识别码")
    String bizdatacode;

    /**
     * The status is a string, so test it with "1".equals(status) rather than as a number; a null
     * status matches neither value.
     */
    @ApiParam(value = "状态：1成功，0失败")
    String status;

    @ApiParam(value = "错误码")
    String errorcode;

    @ApiParam(value = "错误信息")
    String errormsg;

    /**
     * This is a boxed Long and may be null, so unboxing it into a long throws
     * NullPointerException.
     */
    @ApiParam(value = "薪酬核算组id")
    Long calpayrollid;

    @ApiParam(value = "薪资档案id")
    Long salaryfileid;

    /**
     * Holds the per-property errors of this record; it stays null when never set, so check before
     * iterating.
     */
    @ApiParam(value = "业务项目属性错误信息")
    List<BizItemPropErrorResponseModel> properrorinfo;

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

    public Long getCalpayrollid() {
        return calpayrollid;
    }

    public void setCalpayrollid(Long calpayrollid) {
        this.calpayrollid = calpayrollid;
    }

    public Long getSalaryfileid() {
        return salaryfileid;
    }

    public void setSalaryfileid(Long salaryfileid) {
        this.salaryfileid = salaryfileid;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this object.
     */
    public List<BizItemPropErrorResponseModel> getProperrorinfo() {
        return properrorinfo;
    }

    public void setProperrorinfo(List<BizItemPropErrorResponseModel> properrorinfo) {
        this.properrorinfo = properrorinfo;
    }
}
