/*
 * Stand-in for the payroll SDK's SalaryFileImportEventArgs: the salary-file import layout handed to
 * the extension point, which may change it.
 */
package kd.sdk.swc.hsas.common.events.salaryfile;

import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

public class SalaryFileImportEventArgs {

    private final ImportEntityRel importEntityRel;

    public SalaryFileImportEventArgs(ImportEntityRel importEntityRel) {
        this.importEntityRel = importEntityRel;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }
}
