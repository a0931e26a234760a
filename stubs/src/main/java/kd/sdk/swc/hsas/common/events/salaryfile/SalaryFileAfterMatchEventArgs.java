/*
 * Stand-in for the payroll SDK's SalaryFileAfterMatchEventArgs: the request maps of a salary-file
 * match, with the match results written into them, for the extension to read or change.
 */
package kd.sdk.swc.hsas.common.events.salaryfile;

import java.util.List;
import java.util.Map;

public class SalaryFileAfterMatchEventArgs {

    private final List<Map<String, Object>> params;

    public SalaryFileAfterMatchEventArgs(List<Map<String, Object>> params) {
        this.params = params;
    }

    public List<Map<String, Object>> getParams() {
        return params;
    }
}
