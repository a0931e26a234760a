/*
 * Carries one request to change the payment account on a person's pay detail record. Four request
 * values come from a loosely typed map through setValueByMap. The record objects and ids (pay
 * detail, salary file history, employee, calculation task, bank card, contact) are set one by one
 * through their setters. The class holds only state and does no checks, so any field may still be
 * null when it is read.
 */
package kd.swc.hsas.business.modifybankaccount.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.collections.MapUtils;

/**
 * 修改人员薪资明细发放账号请求实体
 */
public class ModifyPayDetailDTO {
    /**
     * Pay detail record whose payment account the request changes; setValueByMap never fills it,
     * so a caller must set it separately.
     */
    private DynamicObject payDetail;

    /**
     * 账号变更原因ID
     */
    private Long acctModifyReasonId;
    /**
     * 账号修改方式
     */
    private String acctModifyWay;
    /**
     * 经办人ID
     */
    private Long handlerId;
    /**
     * 附件字段ID列表
     */
    private List<Long> attachmentFields;

    /**
     * Salary file history, employee and calculation task ids are filled only through their
     * setters, never from the request map.
     */
    private Long salaryFileHis;
    private Long employeeId;
    private Long calTaskId;
    /**
     * 薪资明细修改的发放账号ID
     */
    private Long perBankcardId;
    /**
     * 找个人信息
     */
    private DynamicObject perContact;
    /**
     * 对应的 人员账户信息
     */
    private DynamicObject modifyPerBankCard;

    public ModifyPayDetailDTO() {
    }

    /**
     * Copies only the four request keys below and leaves every other field as it was.
     * MapUtils.getLong and getString give null for a missing key, so an absent "handlerId" leaves
     * handlerId null, not zero.
     */
    public void setValueByMap(Map<String, Object> dataMap) {
        this.setAcctModifyReasonId(MapUtils.getLong(dataMap, "acctModifyReasonId"));
        this.setAcctModifyWay(MapUtils.getString(dataMap, "acctModifyWay"));
        this.setHandlerId(MapUtils.getLong(dataMap, "handlerId"));
        // The cast is unchecked: whatever List sits under "attachmentFields" is stored as-is, so
        // non-Long elements only fail later when read as Long; a missing key stores null.
        this.setAttachmentFields((List) dataMap.get("attachmentFields"));
    }

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public Long getAcctModifyReasonId() {
        return acctModifyReasonId;
    }

    public void setAcctModifyReasonId(Long acctModifyReasonId) {
        this.acctModifyReasonId = acctModifyReasonId;
    }

    public String getAcctModifyWay() {
        return acctModifyWay;
    }

    public void setAcctModifyWay(String acctModifyWay) {
        this.acctModifyWay = acctModifyWay;
    }

    public Long getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Long handlerId) {
        this.handlerId = handlerId;
    }

    public List<Long> getAttachmentFields() {
        return attachmentFields;
    }

    public void setAttachmentFields(List<Long> attachmentFields) {
        this.attachmentFields = attachmentFields;
    }

    public Long getSalaryFileHis() {
        return salaryFileHis;
    }

    public void setSalaryFileHis(Long salaryFileHis) {
        this.salaryFileHis = salaryFileHis;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Long getPerBankcardId() {
        return perBankcardId;
    }

    public void setPerBankcardId(Long perBankcardId) {
        this.perBankcardId = perBankcardId;
    }

    public DynamicObject getPerContact() {
        return perContact;
    }

    public void setPerContact(DynamicObject perContact) {
        this.perContact = perContact;
    }

    public DynamicObject getModifyPerBankCard() {
        return modifyPerBankCard;
    }

    public void setModifyPerBankCard(DynamicObject modifyPerBankCard) {
        this.modifyPerBankCard = modifyPerBankCard;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }
}
