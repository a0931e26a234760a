/*
 * Default of the salary-file export extension point: leaves the built export layouts unchanged.
 */
package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileExportExtPlugin;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileExportEventArgs;

public class SalaryFileExportExtService implements ISalaryFileExportExtPlugin {

    @Override
    public void afterBuildSalaryFileExportEntityRel(SalaryFileExportEventArgs args) {
    }

    @Override
    public void afterBuildSalaryAndTaxExportEntityRel(SalaryFileExportEventArgs args) {
    }

    @Override
    public void afterBuildTaxTempExportEntityRel(SalaryFileExportEventArgs args) {
    }
}
