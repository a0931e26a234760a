/*
 * The request of the result-cover open API: the task, the cover type ("2": summary cover of
 * sumData, otherwise proration cover of prorationData, both person id to item rows) and what to do
 * afterwards ("unCal": roll the persons back, otherwise the calculation type to recalculate with).
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SaveResultCoverRequest implements Serializable {

    private static final long serialVersionUID = 4419260217385523310L;

    private Long calTaskId;
    private String opType;
    private String calType;
    private Map<Long, List<Map<String, String>>> sumData;
    private Map<Long, List<Map<String, String>>> prorationData;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Map<Long, List<Map<String, String>>> getSumData() {
        return sumData;
    }

    public void setSumData(Map<Long, List<Map<String, String>>> sumData) {
        this.sumData = sumData;
    }

    public Map<Long, List<Map<String, String>>> getProrationData() {
        return prorationData;
    }

    public void setProrationData(Map<Long, List<Map<String, String>>> prorationData) {
        this.prorationData = prorationData;
    }
}
