/*
 * The error found on one business item property of a record: the property's id, number and name,
 * with the error code and message.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Each instance describes one property's error and goes into the properrorinfo list of a
 * BizDataCommonResponseModel; no field is marked required, so any of them may be left null.
 */
@ApiModel
public class BizItemPropErrorResponseModel implements Serializable {

    /**
     * Kept fixed so serialized instances stay compatible while fields change; altering it makes
     * earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 7742910385561370244L;

    /**
     * This is a boxed Long and may be null, so unboxing it into a long throws
     * NullPointerException.
     */
    @ApiParam(value = "业务项目属性id")
    Long bizitempropid;

    @ApiParam(value = "业务项目属性编码")
    String bizitempropnumber;

    @ApiParam(value = "业务项目属性名称")
    String bizitempropname;

    /**
     * This error code and message concern this property alone; the record's own pair is on
     * BizDataCommonResponseModel.
     */
    @ApiParam(value = "错误码")
    String errorcode;

    @ApiParam(value = "错误信息")
    String errormsg;

    public Long getBizitempropid() {
        return bizitempropid;
    }

    public void setBizitempropid(Long bizitempropid) {
        this.bizitempropid = bizitempropid;
    }

    public String getBizitempropnumber() {
        return bizitempropnumber;
    }

    public void setBizitempropnumber(String bizitempropnumber) {
        this.bizitempropnumber = bizitempropnumber;
    }

    public String getBizitempropname() {
        return bizitempropname;
    }

    public void setBizitempropname(String bizitempropname) {
        this.bizitempropname = bizitempropname;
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
