/*
 * Carries one business-data record sent through the open API. It holds the identifying codes, the
 * business item, the value with its effective and expiry dates, and optional payroll-group,
 * property, person-change and extension-field details. The ApiParam annotations document each
 * field and give examples. The javax.validation annotations let a bean validator require a start
 * date and check the nested property list, person-change object and extension-field list. There is
 * no logic here: every accessor reads or writes its field directly, and setters keep the list and
 * object references they are given.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BizDataAddModel implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8626200852193581482L;

    //前端业务数据识别码
    @ApiParam(value = "前端业务数据识别码", required = true, example = "\"HSAS_2023101701004\"")
    String bizdatacode;

    //批次号
    @ApiParam(value = "批次号", required = true, example = "\"BD-2023101701004\"")
    String batchcode;

    //数据来源系统
    @ApiParam(value = "数据来源系统", required = true, example = "\"hsas\"")
    String srcsystem;

    //业务项目编码
    @ApiParam(value = "业务项目编码", required = true, example = "\"test158\"")
    String bizitemnumber;

    //频度编码
    @ApiParam(value = "频度编码")
    String calfrequencynumber;

    //币种编码
    @ApiParam(value = "币种编码", example = "\"testcurrency\"")
    String currencynumber;

    //业务数据值
    @ApiParam(value = "业务数据值", required = true, example = "\"600\"")
    String value;

    //业务数据生效时间
    @Valid
    @NotNull
    @ApiParam(value = "业务数据生效日期", required = true)
    Date startdate;

    //业务数据失效时间
    @ApiParam(value = "业务数据失效日期")
    Date enddate;

    /**
     * This is a boxed Boolean, so a request that omits it leaves null rather than false. The code
     * that reads it decides what null means.
     */
    @ApiParam(value = "薪资核算组为空是否自动赋值")
    Boolean isautomatchpayrollgrp;

    /**
     * Payroll calculation group code, plain string; nothing here checks it against
     * isautomatchpayrollgrp.
     */
    @ApiParam(value = "薪资核算组编码")
    String calpayrollnumber;

    //备注信息
    @ApiParam(value = "备注信息")
    String description;

    //业务项目属性值list
    @ApiParam(value = "业务项目属性值list")
    @Valid
    List<BizItemPropDataModel> propdatalist;

    @ApiParam(value = "人员变动信息list")
    @Valid
    PersonChangeModel personchangeinfo;

    @ApiParam(value = "二开字段信息")
    @Valid
    List<BizDataExtFieldModel> bizdataextfieldlist;

    /**
     * Can return null, so callers that unbox this to boolean must handle the missing case first.
     */
    public Boolean getIsautomatchpayrollgrp() {
        return isautomatchpayrollgrp;
    }

    public void setIsautomatchpayrollgrp(Boolean isautomatchpayrollgrp) {
        this.isautomatchpayrollgrp = isautomatchpayrollgrp;
    }

    public String getCalpayrollnumber() {
        return calpayrollnumber;
    }

    public void setCalpayrollnumber(String calpayrollnumber) {
        this.calpayrollnumber = calpayrollnumber;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible in this model.
     */
    public List<BizDataExtFieldModel> getBizdataextfieldlist() {
        return bizdataextfieldlist;
    }

    public void setBizdataextfieldlist(List<BizDataExtFieldModel> bizdataextfieldlist) {
        this.bizdataextfieldlist = bizdataextfieldlist;
    }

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

    public String getBizdatacode() {
        return bizdatacode;
    }

    public String getBizitemnumber() {
        return bizitemnumber;
    }

    public void setBizitemnumber(String bizitemnumber) {
        this.bizitemnumber = bizitemnumber;
    }

    public String getCalfrequencynumber() {
        return calfrequencynumber;
    }

    public void setCalfrequencynumber(String calfrequencynumber) {
        this.calfrequencynumber = calfrequencynumber;
    }

    public String getCurrencynumber() {
        return currencynumber;
    }

    public void setCurrencynumber(String currencynumber) {
        this.currencynumber = currencynumber;
    }

    public void setBizdatacode(String bizdatacode) {
        this.bizdatacode = bizdatacode;
    }

    public String getBatchcode() {
        return batchcode;
    }

    public void setBatchcode(String batchcode) {
        this.batchcode = batchcode;
    }
    public String getSrcsystem() {
        return srcsystem;
    }

    public void setSrcsystem(String srcsystem) {
        this.srcsystem = srcsystem;
    }


    /**
     * The value is kept as a string, for example "600"; any numeric parsing happens in the code
     * that consumes it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<BizItemPropDataModel> getPropdatalist() {
        return propdatalist;
    }

    public void setPropdatalist(List<BizItemPropDataModel> propdatalist) {
        this.propdatalist = propdatalist;
    }

    public PersonChangeModel getPersonchangeinfo() {
        return personchangeinfo;
    }

    public void setPersonchangeinfo(PersonChangeModel personchangeinfo) {
        this.personchangeinfo = personchangeinfo;
    }
}
