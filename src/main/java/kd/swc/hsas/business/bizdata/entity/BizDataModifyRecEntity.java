/*
 * Serializable holder for one change record of business data: the business data numbers it
 * concerns, the item and item group, the changed field with its before and after text, a
 * description, source, operation, data id, model type, assignment id and admin org id. Every field
 * is a nullable String or Long wrapper with a plain getter and setter and no validation.
 * BizDataModifyRecHelper.saveBizDataModifyRec reads these getters and copies each value into the
 * matching field of a hsas_bizdatamodifyrecord dynamic object. The creator and the timestamps are
 * not kept here; they are stamped when the record is saved.
 */
package kd.swc.hsas.business.bizdata.entity;

import java.io.Serializable;

/**
 * 异动修改记录实体类
 */
public class BizDataModifyRecEntity implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after edits; changing it makes previously
     * serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 6154304580456382828L;

    /**
     * 变更业务数据编号
     */
    private String bizDataNum;

    /**
     * 关联变更业务数据编号
     */
    private String opBizDataNum;

    /**
     * 业务项
     */
    private Long bizItemId;

    /**
     * 业务项组
     */
    private Long bizItemGroupId;

    /**
     * 变更字段
     */
    private String updateField;

    /**
     * 变更前
     */
    private String beforeUpdate;

    /**
     * 变更后
     */
    private String afterUpdate;

    /**
     * 备注
     */
    private String description;

    /**
     * 来源
     */
    private String dataSources;

    /**
     * 操作
     */
    private String operate;

    /**
     * 数据id
     */
    private Long dataId;

    /**
     * 模型类型
     */
    private String modelType;

    /**
     * 任职记录id
     */
    private Long assignmentId;

    /**
     * 管理组织
     */
    private Long adminOrgId;

    /**
     * Copied to the adminorg_id field on save; a null here is passed through unchanged.
     */
    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    /**
     * Copied to the assignment_id field on save.
     */
    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    /**
     * Copied to bizdatanum on save, while opBizDataNum goes to opbizdatanum, so the two numbers
     * must not be swapped when setting them.
     */
    public String getBizDataNum() {
        return bizDataNum;
    }

    public void setBizDataNum(String bizDataNum) {
        this.bizDataNum = bizDataNum;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    /**
     * The before and after values are free text, so a changed value of any type must be turned
     * into a String by the caller first.
     */
    public String getBeforeUpdate() {
        return beforeUpdate;
    }

    public void setBeforeUpdate(String beforeUpdate) {
        this.beforeUpdate = beforeUpdate;
    }

    public String getAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(String afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
    /**
     * Copied to dataid on save, together with modelType into modeltype.
     */
    public Long getDataId() {
        return dataId;
    }
    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getOpBizDataNum() {
        return opBizDataNum;
    }

    public void setOpBizDataNum(String opBizDataNum) {
        this.opBizDataNum = opBizDataNum;
    }

    /**
     * Copied to the bizitemgroup field on save, next to bizitem from bizItemId.
     */
    public Long getBizItemGroupId() {
        return bizItemGroupId;
    }

    public void setBizItemGroupId(Long bizItemGroupId) {
        this.bizItemGroupId = bizItemGroupId;
    }
}
