/*
 * Holds one payroll calculation task as a serializable object filled from a platform
 * DynamicObject. init reads the task record, loads the calculation rule it points to and builds a
 * CalRuleEntity from it, then copies the task's identity fields and three dates. It also derives
 * the tax period string from the tax start date. The getters and setters expose each field
 * directly, and init overwrites them in place.
 */
package kd.swc.hsas.business.cntax.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class CalPayRollTaskEntity implements Serializable {
    private static final long serialVersionUID = 5167011731336694891L;

    private Long id;
    private String number;
    private String name;

    /**
     * 发薪日期
     */
    private Date payrollDate;
    /**
     * 纳税申报开始日期
     */
    private Date taxStartDate;
    /**
     * 纳税申报结束日期
     */
    private Date taxEndDate;

    /**
     * 纳税申报期间(yyyyMM)
     */
    private String taxPeriod;

    /**
     * 计算规则
     */
    private CalRuleEntity calRuleEntityV;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Date getTaxStartDate() {
        return taxStartDate;
    }

    public void setTaxStartDate(Date taxStartDate) {
        this.taxStartDate = taxStartDate;
    }

    public Date getTaxEndDate() {
        return taxEndDate;
    }

    public void setTaxEndDate(Date taxEndDate) {
        this.taxEndDate = taxEndDate;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public CalRuleEntity getCalRuleEntityV() {
        return calRuleEntityV;
    }

    public void setCalRuleEntityV(CalRuleEntity calRuleEntityV) {
        this.calRuleEntityV = calRuleEntityV;
    }

    /**
     * Null input returns at once and leaves every field as it was. Otherwise the rule is read from
     * the database by the id at calrulev.id on every call, and that read happens before any task
     * field is copied. If that load yields null, CalRuleEntity.init returns early, so
     * calRuleEntityV is still set, but to an empty rule whose fields are all unset.
     */
    public void init(DynamicObject taskDyn) {
        if (taskDyn == null) {
            return;
        }
        CalRuleEntity calRuleEntity = new CalRuleEntity();
        calRuleEntity.init(new SWCDataServiceHelper("hsas_calrule").loadSingle(taskDyn.getLong("calrulev.id")));
        this.id = taskDyn.getLong("id");
        this.name = taskDyn.getString("name");
        this.number = taskDyn.getString("number");
        this.calRuleEntityV = calRuleEntity;
        this.payrollDate = taskDyn.getDate("payrolldate");
        this.taxStartDate = taskDyn.getDate("taxstartdate");
        this.taxEndDate = taskDyn.getDate("taxenddate");
        // taxPeriod is written only when a start date exists, so a null start date keeps whatever
        // taxPeriod held before. The yyyyMM pattern gives six digits, for example a start date in
        // March becomes its four-digit year followed by 03.
        if (taxStartDate != null) {
            this.taxPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyyMM");
        }
    }
}
