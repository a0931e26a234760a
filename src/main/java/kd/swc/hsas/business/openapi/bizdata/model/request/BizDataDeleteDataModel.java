/*
 * Names one business-data record to delete or abandon, by its code and business item number, with
 * the reason given for it.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataDeleteDataModel implements Serializable {

    private static final long serialVersionUID = 6458190373524905112L;

    //业务数据识别码
    @ApiParam(value = "业务数据识别码", required = true, example = "\"hsas_123456789\"")
    String bizdatacode;

    //业务项目编码
    @ApiParam(value = "业务项目编码", required = true, example = "\"test123\"")
    String bizitemnumber;

    //操作原因
    @ApiParam(value = "操作原因", example = "\"test原因\"")
    String opreason;

    public String getBizdatacode() {
        return bizdatacode;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getBizitemnumber() {
        return bizitemnumber;
    }

    public void setBizitemnumber(String bizitemnumber) {
        this.bizitemnumber = bizitemnumber;
    }

    public String getOpreason() {
        return opreason;
    }

    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }
}
