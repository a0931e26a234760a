/*
 * Default of the salary-file import extension point: leaves the built import layouts unchanged.
 */
package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtPlugin;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileImportEventArgs;

public class SalaryFileImportExtService implements ISalaryFileImportExtPlugin {

    @Override
    public void afterBuildSalaryFileImportEntityRel(SalaryFileImportEventArgs args) {
    }

    @Override
    public void afterBuildSalaryAndTaxTempImportEntityRel(SalaryFileImportEventArgs args) {
    }

    @Override
    public void afterBuildTaxTempImportEntityRel(SalaryFileImportEventArgs args) {
    }
}
