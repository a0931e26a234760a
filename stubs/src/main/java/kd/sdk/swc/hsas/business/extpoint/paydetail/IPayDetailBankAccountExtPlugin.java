/*
 * Stand-in for the payroll SDK's IPayDetailBankAccountExtPlugin: the extension point called
 * before the pay-detail bank-account change filters are used.
 */
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;

public interface IPayDetailBankAccountExtPlugin {

    void beforeBankAccountModifyAddFilter(BankAccountModifyFilterEventArgs args);
}
