/*
 * Stand-in for the payroll SDK's BankOfferExportSplitEventArgs: the pay detail ids of a bank-offer
 * export, for an extension to split into groups per template (successSplit, the split results)
 * and to report ids it refuses, with a message each.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;
import java.util.Map;

public class BankOfferExportSplitEventArgs {

    private final List<Long> payDetailIds;

    private Boolean successSplit;

    private List<BankOfferExportSplitResult> exportSplitResultList;

    private Map<Long, String> payDetailErrorMap;

    public BankOfferExportSplitEventArgs(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public List<Long> getPayDetailIds() {
        return payDetailIds;
    }

    public Boolean getSuccessSplit() {
        return successSplit;
    }

    public void setSuccessSplit(Boolean successSplit) {
        this.successSplit = successSplit;
    }

    public List<BankOfferExportSplitResult> getExportSplitResultList() {
        return exportSplitResultList;
    }

    public void setExportSplitResultList(List<BankOfferExportSplitResult> exportSplitResultList) {
        this.exportSplitResultList = exportSplitResultList;
    }

    public Map<Long, String> getPayDetailErrorMap() {
        return payDetailErrorMap;
    }

    public void setPayDetailErrorMap(Map<Long, String> payDetailErrorMap) {
        this.payDetailErrorMap = payDetailErrorMap;
    }
}
