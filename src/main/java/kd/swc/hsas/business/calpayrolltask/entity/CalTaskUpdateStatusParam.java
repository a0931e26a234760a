/*
 * The parameter of the eventual-consistency task status update: the ids of the calculation tasks
 * whose status CalTaskUpdateStatusService refreshes. It travels with the distributed transaction,
 * so it is serializable.
 */
package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

public class CalTaskUpdateStatusParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> calTaskIds;

    public List<Long> getCalTaskIds() {
        return calTaskIds;
    }

    public void setCalTaskIds(List<Long> calTaskIds) {
        this.calTaskIds = calTaskIds;
    }
}
