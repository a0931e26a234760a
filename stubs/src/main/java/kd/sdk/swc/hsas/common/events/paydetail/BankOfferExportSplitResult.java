/*
 * Stand-in for the payroll SDK's BankOfferExportSplitResult: one group of a split bank-offer
 * export (its pay detail ids, template, bank setting and description).
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;

public class BankOfferExportSplitResult {

    private List<Long> splitPayDetailIdList;

    private Long bankOfferTplId;

    private Long bankCgSettingId;

    private String bankOfferDesc;

    public BankOfferExportSplitResult(List<Long> splitPayDetailIdList, Long bankOfferTplId, Long bankCgSettingId,
            String bankOfferDesc) {
        this.splitPayDetailIdList = splitPayDetailIdList;
        this.bankOfferTplId = bankOfferTplId;
        this.bankCgSettingId = bankCgSettingId;
        this.bankOfferDesc = bankOfferDesc;
    }

    public List<Long> getSplitPayDetailIdList() {
        return splitPayDetailIdList;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }
}
