/*
 * Names one business-data record, by its code and business item number, inside a batch whose
 * effective and expiry dates are reset. The new dates come once from
 * RecurUpdateStartEndDateMainModel, not from each entry.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RecurUpdateStartEndDateDataModel implements Serializable {
    private static final long serialVersionUID = 9201645548761924014L;

    //业务数据识别码
    @ApiParam(value = "业务数据识别码", required = true, example = "\"hsas_123456789\"")
    String bizdatacode;

    //业务项目编码
    @ApiParam(value = "业务项目编码", required = true, example = "\"test123\"")
    String bizitemnumber;

    /**
     * There is no validation annotation here, so a null code reaches whatever processes the batch.
     */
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
}
