/*
 * One pay detail waiting for a bank card: the detail and its pay rule, the pay setting entry it
 * was paid from (entry id and seq), the salary file, the employee's cards and person range, and
 * the card and bank chosen for it.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * Mutable holder that a bank card assignment run passes between its parts. AssignBankCardType
 * keeps lists of these objects. MatchBankCardByRuleThread hands each object in its chunk to
 * MatchBankCardByRuleStrategy.matchBankCard and then files it as matched or unmatched: by that
 * call's boolean result, or as unmatched when the call throws. The accessors do no checks or
 * copying, so DynamicObjects and lists are shared by reference, and nulls stay as they are set.
 */
public class AssignBankCardDTO {

    private DynamicObject payDetail;
    private DynamicObject payRule;
    private Long paySettingEntryId;
    private DynamicObject paySetting;
    private Integer seq;
    private DynamicObject salaryFile;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * through the getter.
     */
    private List<DynamicObject> perBankCardList;
    private PersonRangeDTO personRange;
    /**
     * Boxed, as are seq and the other ids, so it is null until its setter runs, and unboxing it
     * before then throws NullPointerException.
     */
    private Long chosenPerBankCard;
    private Long chosenBankId;

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public void setPayRule(DynamicObject payRule) {
        this.payRule = payRule;
    }

    public Long getPaySettingEntryId() {
        return paySettingEntryId;
    }

    public void setPaySettingEntryId(Long paySettingEntryId) {
        this.paySettingEntryId = paySettingEntryId;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(DynamicObject salaryFile) {
        this.salaryFile = salaryFile;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public void setPerBankCardList(List<DynamicObject> perBankCardList) {
        this.perBankCardList = perBankCardList;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }

    public Long getChosenBankId() {
        return chosenBankId;
    }

    public void setChosenBankId(Long chosenBankId) {
        this.chosenBankId = chosenBankId;
    }
}
