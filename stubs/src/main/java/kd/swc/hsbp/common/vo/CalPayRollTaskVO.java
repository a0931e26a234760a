/*
 * Stand-in for the payroll base module's CalPayRollTaskVO: the values of a payroll task (period
 * dates, tax and exchange dates, group, scene, country, the scene's groups) that the rule-based
 * choice of salary-file versions reads.
 */
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

/**
 * Holds a payroll task's values as plain fields behind getters and setters, with no checks or
 * defaults: every field starts null, including the boxed islimitadd, payrollmonth and payrollyear,
 * so callers must test for null before unboxing. getGroups returns the stored list itself, not a
 * copy, so changes made through it show in the task.
 */
public class CalPayRollTaskVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.Date enddate;

    private java.util.Date startdate;

    private java.util.Date taxStartDate;

    private java.util.Date taxEndDate;

    private Long periodId;

    private Long payrollgroupId;

    private Long payrollsceneId;

    private Long payrollsceneVid;

    private Long id;

    private Long trackerId;

    private java.util.Date exratedate;

    private java.util.Date paydate;

    private Long countryId;

    private Long periodTypeId;

    private Boolean islimitadd;

    private java.util.List<SceneGroupVO> groups;

    private Integer payrollmonth;

    private Integer payrollyear;

    public java.util.Date getEnddate() {
        return enddate;
    }

    public void setEnddate(java.util.Date enddate) {
        this.enddate = enddate;
    }

    public java.util.Date getStartdate() {
        return startdate;
    }

    public void setStartdate(java.util.Date startdate) {
        this.startdate = startdate;
    }

    public java.util.Date getTaxStartDate() {
        return taxStartDate;
    }

    public void setTaxStartDate(java.util.Date taxStartDate) {
        this.taxStartDate = taxStartDate;
    }

    public java.util.Date getTaxEndDate() {
        return taxEndDate;
    }

    public void setTaxEndDate(java.util.Date taxEndDate) {
        this.taxEndDate = taxEndDate;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public Long getPayrollsceneId() {
        return payrollsceneId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public Long getPayrollsceneVid() {
        return payrollsceneVid;
    }

    public void setPayrollsceneVid(Long payrollsceneVid) {
        this.payrollsceneVid = payrollsceneVid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    public java.util.Date getExratedate() {
        return exratedate;
    }

    public void setExratedate(java.util.Date exratedate) {
        this.exratedate = exratedate;
    }

    public java.util.Date getPaydate() {
        return paydate;
    }

    public void setPaydate(java.util.Date paydate) {
        this.paydate = paydate;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Boolean getIslimitadd() {
        return islimitadd;
    }

    public void setIslimitadd(Boolean islimitadd) {
        this.islimitadd = islimitadd;
    }

    public java.util.List<SceneGroupVO> getGroups() {
        return groups;
    }

    public void setGroups(java.util.List<SceneGroupVO> groups) {
        this.groups = groups;
    }

    public Integer getPayrollmonth() {
        return payrollmonth;
    }

    public void setPayrollmonth(Integer payrollmonth) {
        this.payrollmonth = payrollmonth;
    }

    public Integer getPayrollyear() {
        return payrollyear;
    }

    public void setPayrollyear(Integer payrollyear) {
        this.payrollyear = payrollyear;
    }
}
