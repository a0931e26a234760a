/*
 * Plain serializable record describing a tax-paying company: its name, taxpayer identification
 * number, business registration number, company type, phone number, registration date, address and
 * description. It has no logic. Each field is read and written only through its getter and setter,
 * with no checks, so any field may be null or empty. Whatever fills and reads it has to enforce
 * any format rules itself.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;
import java.util.Date;

public class TaxOfficesEntity implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances be read back after field changes that
     * stay compatible. Changing this value makes copies serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4392157862836137408L;
    /* 纳税公司名称*/
    private String officesname;
    /* 纳税人识别号*/
    private String taxpayernum;
    /* 工商注册号*/
    private String registnumber;
    /* 企业类型*/
    private String companytype;
    /* 联系电话*/
    private String phonenumber;
    /* 注册开办日期*/
    private Date registdate;
    /* 纳税公司地址*/
    private String address;
    /* 描述*/
    private String description;

    public String getOfficesname() {
        return officesname;
    }

    public void setOfficesname(String officesname) {
        this.officesname = officesname;
    }

    public String getTaxpayernum() {
        return taxpayernum;
    }

    public void setTaxpayernum(String taxpayernum) {
        this.taxpayernum = taxpayernum;
    }

    public String getRegistnumber() {
        return registnumber;
    }

    public void setRegistnumber(String registnumber) {
        this.registnumber = registnumber;
    }

    public String getCompanytype() {
        return companytype;
    }

    public void setCompanytype(String companytype) {
        this.companytype = companytype;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public Date getRegistdate() {
        return registdate;
    }

    /**
     * The caller's Date instance is stored as given, so if the caller later changes that Date,
     * registdate changes with it.
     */
    public void setRegistdate(Date registdate) {
        this.registdate = registdate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


}
