/*
 * Stand-in for the payroll SDK's IPayDetailBankOfferExtPlugin: the extension point called before
 * a bank-offer export splits its pay details by template.
 */
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEventArgs;

public interface IPayDetailBankOfferExtPlugin {

    void beforeBankOfferSplit(BankOfferExportSplitEventArgs event);
}
