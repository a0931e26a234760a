/*
 * Stand-in for the payroll SDK's ISalaryFileExportExtPlugin: the extension point called after the
 * salary-file export layouts are built.
 */
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileExportEventArgs;

public interface ISalaryFileExportExtPlugin {

    void afterBuildSalaryFileExportEntityRel(SalaryFileExportEventArgs args);

    void afterBuildSalaryAndTaxExportEntityRel(SalaryFileExportEventArgs args);

    void afterBuildTaxTempExportEntityRel(SalaryFileExportEventArgs args);
}
