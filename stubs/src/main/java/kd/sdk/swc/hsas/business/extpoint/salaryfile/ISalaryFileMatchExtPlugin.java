/*
 * Stand-in for the payroll SDK's ISalaryFileMatchExtPlugin: the extension point called after
 * salary files have been matched to request maps.
 */
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileAfterMatchEventArgs;

public interface ISalaryFileMatchExtPlugin {

    void afterMatchSalaryFile(SalaryFileAfterMatchEventArgs args);
}
