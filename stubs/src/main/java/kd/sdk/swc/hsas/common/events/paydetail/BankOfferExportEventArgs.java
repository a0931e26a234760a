/*
 * Stand-in for the payroll SDK's BankOfferExportEventArgs: the pay detail ids and the custom
 * field keys an external bank-offer data service is asked to fill.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;

public class BankOfferExportEventArgs {

    private final List<Long> payDetailIds;

    private final List<String> keys;

    public BankOfferExportEventArgs(List<Long> payDetailIds, List<String> keys) {
        this.payDetailIds = payDetailIds;
        this.keys = keys;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public List<String> getKeys() {
        return keys;
    }
}
