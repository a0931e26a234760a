/*
 * No-op default for the bank offer extension point, run when no extension replaces it, so the ids
 * are neither split nor filtered.
 */
package kd.swc.hsas.business.bankoffer;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEventArgs;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEventArgs;

public class DefaultPayDetailBankOfferExtPlugin implements IPayDetailBankOfferExtPlugin  {
    @Override
    public void beforeBankOfferSplit(BankOfferExportSplitEventArgs event) {
        //用户自行实现
    }

    public void beforeBankOfferFilter(BankOfferFilterEventArgs event) {
        // 用户自行实现
    }
}
