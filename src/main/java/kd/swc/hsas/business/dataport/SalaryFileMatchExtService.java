/*
 * No-op default for the salary file match extension point, run when no extension replaces it, so
 * the matched salary files are left as they are.
 */
package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileMatchExtPlugin;
import kd.sdk.swc.hsas.common.events.salaryfile.SalaryFileAfterMatchEventArgs;

public class SalaryFileMatchExtService implements ISalaryFileMatchExtPlugin {

    @Override
    public void afterMatchSalaryFile(SalaryFileAfterMatchEventArgs args) {
        // 用户自行实现
    }
}
