/*
 * Mutable, serializable holder for the inputs of one employee tax coordination run. It carries the
 * change category and event ids, the effective time, the bill, the rule parameters, and the
 * employee, assignment and organisation-assignment objects. Implementations of
 * IEmployeeTaxCNCoordDataHandler receive it in validate and init, where they fill or read these
 * values. The two policy strings start as "2", and their setters put "2" back whenever
 * SWCStringUtils.isEmpty reports the passed value as empty. The other fields have no defaults and
 * stay null until set.
 */
package kd.swc.hsas.business.coordination;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Coord算法上下文
 *
 */
public class EmployeeTaxCNCoordContext implements Serializable {

    /**
     * Fixed version id; changing it stops previously serialized instances from deserializing into
     * this class.
     */
    private static final long serialVersionUID = 9043793090800490023L;

    /**
     * 变动类型ID
     */
    private Long chgCategoryId;

    /**
     * 变动事由ID
     */
    private Long chgEventId;

    /**
     * 生效时间
     */
    private Date effectTime;

    /**
     * 核算单
     */
    private DynamicObject verifBill;

    /**
     * 协同规则
     */
    private DynamicObject coordRuleParam;

    /**
     * 员工
     */
    private DynamicObject employee;

    /**
     * 任职信息
     */
    private DynamicObject assignment;

    /**
     * 组织分配
     */
    private DynamicObject empPosOrgRel;

    /**
     * 版本覆盖策略，默认"2"
     */
    private String versionOverridePolicy = "2";

    /**
     * 非主任职信息处理策略，默认"2"
     */
    private String nonPrimaryAssignmentPolicy = "2";

    public DynamicObject getVerifBill() {
        return verifBill;
    }

    public void setVerifBill(DynamicObject verifBill) {
        this.verifBill = verifBill;
    }

    public Long getChgCategoryId() {
        return chgCategoryId;
    }

    public void setChgCategoryId(Long chgCategoryId) {
        this.chgCategoryId = chgCategoryId;
    }

    public Long getChgEventId() {
        return chgEventId;
    }

    public void setChgEventId(Long chgEventId) {
        this.chgEventId = chgEventId;
    }

    public Date getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Date effectTime) {
        this.effectTime = effectTime;
    }

    public DynamicObject getEmployee() {
        return employee;
    }

    public void setEmployee(DynamicObject employee) {
        this.employee = employee;
    }

    public DynamicObject getAssignment() {
        return assignment;
    }

    public void setAssignment(DynamicObject assignment) {
        this.assignment = assignment;
    }

    public String getVersionOverridePolicy() {
        return versionOverridePolicy;
    }

    public void setVersionOverridePolicy(String versionOverridePolicy) {
        // Example: setVersionOverridePolicy("") stores "2". Any non-empty code is stored exactly
        // as passed, with no check against known values.
        if (SWCStringUtils.isEmpty(versionOverridePolicy)) {
            versionOverridePolicy = "2";
        }
        this.versionOverridePolicy = versionOverridePolicy;
    }

    public String getNonPrimaryAssignmentPolicy() {
        return nonPrimaryAssignmentPolicy;
    }

    public void setNonPrimaryAssignmentPolicy(String nonPrimaryAssignmentPolicy) {
        // Same fallback as the version policy: an empty value keeps the default "2" instead of
        // clearing it.
        if (SWCStringUtils.isEmpty(nonPrimaryAssignmentPolicy)) {
            nonPrimaryAssignmentPolicy = "2";
        }
        this.nonPrimaryAssignmentPolicy = nonPrimaryAssignmentPolicy;
    }

    public DynamicObject getCoordRuleParam() {
        return coordRuleParam;
    }

    public void setCoordRuleParam(DynamicObject coordRuleParam) {
        this.coordRuleParam = coordRuleParam;
    }

    public DynamicObject getEmpPosOrgRel() {
        return empPosOrgRel;
    }

    public void setEmpPosOrgRel(DynamicObject empPosOrgRel) {
        this.empPosOrgRel = empPosOrgRel;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over every field, so each DynamicObject field appears
        // through its own toString output.
        return ToStringBuilder.reflectionToString(this);
    }
}
