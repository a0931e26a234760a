/*
 * Stand-in for the payroll base module's CalSalarySlipViewDTO: what a salary-slip release shows
 * (view and its version, caption, remark, expiry date, notice channels) and how it is encrypted.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;

/**
 * Carries a salary view's id and version id, caption, remark, expiry date and notice channels, all
 * fixed by the constructor; only the encryption level and type can be set, and they stay null
 * until they are.
 */
public class CalSalarySlipViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long salaryViewId;
    private final Long salaryViewVId;
    private final String caption;
    private final String remark;
    private final Date invalidDate;
    private final List<CalSalarySlipMSGDTO> msgs;
    private EncryptLevelEnum encryptLevel;
    private EncryptTypeEnum encryptType;

    public CalSalarySlipViewDTO(Long salaryViewId, Long salaryViewVId, String caption, String remark, Date invalidDate,
        List<CalSalarySlipMSGDTO> msgs) {
        this.salaryViewId = salaryViewId;
        this.salaryViewVId = salaryViewVId;
        this.caption = caption;
        this.remark = remark;
        this.invalidDate = invalidDate;
        this.msgs = msgs;
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public Long getSalaryViewVId() {
        return salaryViewVId;
    }

    public String getCaption() {
        return caption;
    }

    public String getRemark() {
        return remark;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public List<CalSalarySlipMSGDTO> getMsgs() {
        return msgs;
    }

    public EncryptLevelEnum getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(EncryptLevelEnum encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public EncryptTypeEnum getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(EncryptTypeEnum encryptType) {
        this.encryptType = encryptType;
    }
}
