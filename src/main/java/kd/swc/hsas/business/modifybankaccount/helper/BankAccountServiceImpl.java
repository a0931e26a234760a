package kd.swc.hsas.business.modifybankaccount.helper;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankAccountExtPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;

/**
 * Hook for the pay detail bank account filter event. It leaves the event arguments unchanged, so
 * it adds no filter.
 */
public class BankAccountServiceImpl implements IPayDetailBankAccountExtPlugin {

    @Override
    public void beforeBankAccountModifyAddFilter(BankAccountModifyFilterEventArgs args) {
        //什么都不做，默认可以用
    }
}
