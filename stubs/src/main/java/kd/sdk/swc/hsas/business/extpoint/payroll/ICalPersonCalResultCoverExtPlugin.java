/*
 * Stand-in for the payroll SDK's ICalPersonCalResultCoverExtPlugin: the extension point asked for
 * the salary items to leave out of a task's calculation-result cover.
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEventArgs;

public interface ICalPersonCalResultCoverExtPlugin {

    void onFillExtSalaryItem(CalResultCoverSalaryItemEventArgs event);
}
