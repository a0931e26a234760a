/*
 * Holds the person change an add request belongs to, named by the number of its action.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PersonChangeModel implements Serializable {

    private static final long serialVersionUID = 2904671930466181275L;

    //事务项目编码
    @ApiParam(value = "事务项目编码", example = "\"1010_S\"")
    String actionnumber;

    public String getActionnumber() {
        return actionnumber;
    }

    public void setActionnumber(String actionnumber) {
        this.actionnumber = actionnumber;
    }
}
