/*
 * Holds one business item property of an add request: the property's number and its value, both
 * as strings.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizItemPropDataModel implements Serializable {

    private static final long serialVersionUID = -3871302154410256783L;

    //业务项目属性编码
    @ApiParam(value = "业务项目属性编码", example = "\"prop001\"")
    String bizitempropnumber;

    //属性值
    @ApiParam(value = "属性值", example = "\"10\"")
    String propvalue;

    public String getBizitempropnumber() {
        return bizitempropnumber;
    }

    public void setBizitempropnumber(String bizitempropnumber) {
        this.bizitempropnumber = bizitempropnumber;
    }

    public String getPropvalue() {
        return propvalue;
    }

    public void setPropvalue(String propvalue) {
        this.propvalue = propvalue;
    }
}
