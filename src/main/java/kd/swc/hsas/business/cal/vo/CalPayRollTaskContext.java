/*
 * Plain serializable bean carrying a trace id, start time, page id, source type name, an operation
 * enum and selectDatas, along with CalPayRollTask objects split into valid and invalid lists and a
 * set of failure causes. The collections start empty and the getters hand out the live instances,
 * so callers add to them in place; the setters replace them outright.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class CalPayRollTaskContext implements Serializable {

	/**
	 * A fixed version id keeps serialized instances compatible while the field layout stays the
	 * same.
	 */
	private static final long serialVersionUID = 15944889903000446L;
	private String parentPageId;
    private String sourceTypeName;
    private String traceId;
    private Date startTime;
    private Long selectDatas;
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);
    private CalPersonOperationEnum calPersonOperationEnum;
    /**
     * Starts as a NullableConcurrentHashSet with initial capacity 16; the setter assigns the
     * passed set directly, so whatever set is passed is what later callers share.
     */
    private Set<String> validateCauseOfFailure = new NullableConcurrentHashSet(16);

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public Long getSelectDatas() {
        return selectDatas;
    }

    public void setSelectDatas(Long selectDatas) {
        this.selectDatas = selectDatas;
    }

    public String getSourceTypeName() {
        return sourceTypeName;
    }

    public void setSourceTypeName(String sourceTypeName) {
        this.sourceTypeName = sourceTypeName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }


    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    /**
     * Passing null here makes getValidDatas return null, since the field is not re-initialised.
     */
    public void setValidDatas(List<CalPayRollTask> validDatas) {
        this.validDatas = validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public void setCalPersonOperationEnum(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public Set<String> getValidateCauseOfFailure() {
        return validateCauseOfFailure;
    }

    public void setValidateCauseOfFailure(Set<String> validateCauseOfFailure) {
        this.validateCauseOfFailure = validateCauseOfFailure;
    }
}
