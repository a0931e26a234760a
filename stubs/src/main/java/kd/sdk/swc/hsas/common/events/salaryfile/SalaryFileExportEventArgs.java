/*
 * Stand-in for the payroll SDK's SalaryFileExportEventArgs: the salary-file export layout handed to
 * the extension point, which may change it.
 */
package kd.sdk.swc.hsas.common.events.salaryfile;

import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

public class SalaryFileExportEventArgs {

    private final ImportEntityRel importEntityRel;

    public SalaryFileExportEventArgs(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }
}
