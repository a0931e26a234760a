/*
 * Stand-in for the payroll SDK's DoEmployeeMatchEventArgs: the employee-matching event of the
 * custom-import framework, carrying the imported bills to match.
 */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.List;
import java.util.Map;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public class DoEmployeeMatchEventArgs extends ImportBaseEventArgs {

    private final List<SWCImportBillData> billDataList;

    public DoEmployeeMatchEventArgs(String targetEntity, String checkRightAppId, Map<String, Object> extParams,
            List<SWCImportBillData> billDataList) {
        super(targetEntity, checkRightAppId, extParams);
        this.billDataList = billDataList;
    }

    public List<SWCImportBillData> getBillDataList() {
        return billDataList;
    }
}
