/*
 * Stand-in for the payroll SDK's ISalaryFileImportExtPlugin: the extension point called after the
 * salary-file import layouts are built.
 */
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileImportEventArgs;

public interface ISalaryFileImportExtPlugin {

    void afterBuildSalaryFileImportEntityRel(SalaryFileImportEventArgs args);

    void afterBuildSalaryAndTaxTempImportEntityRel(SalaryFileImportEventArgs args);

    void afterBuildTaxTempImportEntityRel(SalaryFileImportEventArgs args);
}
