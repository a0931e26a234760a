/*
 * Stand-in for the payroll base module's CalPersonRefreshProgressInfo: the progress of a refresh of
 * a calculation task's person list, kept in the app cache: status, start, whether it is shown in
 * progress, the percentage done and, once done, the salary files to add (version ids), to update
 * (version ids) and to delete (file ids).
 */
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CalPersonRefreshProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private Date startDate;
    private boolean showInProgress;
    private int progress;
    private Set<Long> addIds = new HashSet<>();
    private Set<Long> updateIds = new HashSet<>();
    private Set<Long> delIds = new HashSet<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Set<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }
}
