/*
 * What the update strategy needs to recompute one salary file's pay setting: the pay rule that
 * applies (null when none), the pay setting to rebuild, the salary file, the payout salary items of
 * its payroll group, the person's values for the rule's special conditions, the calculation
 * currency and the employee's bank cards.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

public class UpdatePaySettingDTO {

    private final DynamicObject paySettingRule;
    private DynamicObject paySetting;
    private final DynamicObject salaryFile;
    private final Set<Long> salaryItem;
    private final PersonRangeDTO personRange;
    private final DynamicObject calCurrency;
    private final List<DynamicObject> perBankCardList;

    public UpdatePaySettingDTO(DynamicObject paySettingRule, DynamicObject paySetting, DynamicObject salaryFile,
            Set<Long> salaryItem, PersonRangeDTO personRange, DynamicObject calCurrency,
            List<DynamicObject> perBankCardList) {
        this.paySettingRule = paySettingRule;
        this.paySetting = paySetting;
        this.salaryFile = salaryFile;
        this.salaryItem = salaryItem;
        this.personRange = personRange;
        this.calCurrency = calCurrency;
        this.perBankCardList = perBankCardList;
    }

    public DynamicObject getPaySettingRule() {
        return paySettingRule;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }
}
