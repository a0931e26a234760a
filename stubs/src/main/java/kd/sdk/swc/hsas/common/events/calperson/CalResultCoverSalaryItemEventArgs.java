/*
 * Stand-in for the payroll SDK's CalResultCoverSalaryItemEventArgs: the calculation task whose
 * result cover is shown and the salary items an extension leaves out of it.
 */
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.ArrayList;
import java.util.List;

public class CalResultCoverSalaryItemEventArgs {

    private Long calTaskId;
    private final List<Long> excludeItemIdList = new ArrayList<>();

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public List<Long> getExcludeItemIdList() {
        return excludeItemIdList;
    }
}
