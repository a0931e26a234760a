/*
 * Identifies one existing business-data record by its code and business item number and carries
 * new effective and expiry dates for it. No validation annotations are present, so the required
 * flags only mark the fields in the API description.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataUpdateBsledDataModel implements Serializable {
    /**
     * Fixed serialization version for this request type.
     */
    private static final long serialVersionUID = 1806303124687175238L;

    //业务数据识别码
    @ApiParam(value = "业务数据识别码", required = true, example = "\"hsas_123456789\"")
    String bizdatacode;

    //业务项目编码
    @ApiParam(value = "业务项目编码", required = true, example = "\"test123\"")
    String bizitemnumber;

    //生效日期
    @ApiParam(value = "生效日期", example = "\"2023-11-01\"")
    Date startdate;

    //失效日期
    @ApiParam(value = "失效日期", example = "\"2023-11-30\"")
    Date enddate;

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

    /**
     * Neither date is marked required, so either may be null. Nothing in this class checks that
     * the start date falls on or before the end date; with the examples shown, the start date
     * "2023-11-01" precedes the end date "2023-11-30".
     */
    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }
}
