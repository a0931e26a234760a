/*
 * One overview column of an approval-bill template: where its value comes from, its caption,
 * the field shown, how the value is counted, a remark, whether it is on, its field type and the
 * selected field.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class ApproveSettingViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String datasource;

    private String displayname;

    private String fieldvalue;

    private String valuetype;

    private String remark;

    private Boolean isenable;

    private String fieldtype;

    private String selectfield;

    public ApproveSettingViewDTO() {
    }

    public ApproveSettingViewDTO(String datasource, String displayname, String fieldvalue, String valuetype, String remark, Boolean isenable,
        String fieldtype, String selectfield) {
        this.datasource = datasource;
        this.displayname = displayname;
        this.fieldvalue = fieldvalue;
        this.valuetype = valuetype;
        this.remark = remark;
        this.isenable = isenable;
        this.fieldtype = fieldtype;
        this.selectfield = selectfield;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getFieldvalue() {
        return fieldvalue;
    }

    public String getValuetype() {
        return valuetype;
    }

    public String getRemark() {
        return remark;
    }

    public Boolean getIsenable() {
        return isenable;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public String getSelectfield() {
        return selectfield;
    }
}
