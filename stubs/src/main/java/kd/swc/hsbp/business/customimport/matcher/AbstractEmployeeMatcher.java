/*
 * Stand-in for the payroll base module's AbstractEmployeeMatcher: the base of the employee
 * matchers of the custom-import framework. The framework's employee-matching event calls match,
 * which hands the event's bills to the matcher's doMatch.
 */
package kd.swc.hsbp.business.customimport.matcher;

import java.util.List;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public abstract class AbstractEmployeeMatcher {

    public void match(DoEmployeeMatchEventArgs args) {
        doMatch(args.getBillDataList(), args);
    }

    protected abstract void doMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs ctx);
}
