/*
 * Holds one extension field as a code and a value, both kept as strings, for the list that an add
 * request carries.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataExtFieldModel implements Serializable {

    private static final long serialVersionUID = -8626200812458752142L;

    //二开字段标识
    @ApiParam(value = "二开字段标识，与元数据字段保持一致")
    String extfieldcode;

    //二开字段值
    @ApiParam(value = "二开字段值，基础资料需要传ID")
    String extfieldval;

    public String getExtfieldcode() {
        return extfieldcode;
    }

    public void setExtfieldcode(String extfieldcode) {
        this.extfieldcode = extfieldcode;
    }

    /**
     * The value stays a string whatever the field's type. According to the parameter text,
     * reference-data fields expect an ID here, so any conversion is left to the code that consumes
     * the list.
     */
    public String getExtfieldval() {
        return extfieldval;
    }

    public void setExtfieldval(String extfieldval) {
        this.extfieldval = extfieldval;
    }
}
