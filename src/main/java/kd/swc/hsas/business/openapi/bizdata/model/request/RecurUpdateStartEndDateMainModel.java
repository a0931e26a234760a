/*
 * Requests new effective and expiry dates for a batch of business-data records. The submitting
 * system, reason and both dates are set once and apply to every entry in the data list. Unlike
 * BizDataUpdateBsledDataModel, which gives dates per record, every listed record gets the same
 * dates here. No validation annotations are present.
 */
package kd.swc.hsas.business.openapi.bizdata.model.request;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RecurUpdateStartEndDateMainModel implements Serializable {

    private static final long serialVersionUID = 8036536774837884597L;

    @ApiParam(value = "操作提报系统", required = true, example = "\"hsas\"")
    String opsystem;

    @ApiParam(value = "操作原因", required = true, example = "\"test原因\"")
    String opreason;

    /**
     * Neither date is marked required, so either may be null. This class does not compare the two
     * dates.
     */
    @ApiParam(value = "生效日期")
    Date startdate;

    @ApiParam(value = "失效日期")
    Date enddate;

    /**
     * Each element carries only a record's code and business item number; the dates above are
     * shared by all of them.
     */
    @ApiParam(value = "业务数据包", required = true)
    List<RecurUpdateStartEndDateDataModel> data;

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public String getOpsystem() {
        return opsystem;
    }

    public void setOpsystem(String opsystem) {
        this.opsystem = opsystem;
    }

    public String getOpreason() {
        return opreason;
    }

    public void setOpreason(String opreason) {
        this.opreason = opreason;
    }

    public List<RecurUpdateStartEndDateDataModel> getData() {
        return data;
    }

    public void setData(List<RecurUpdateStartEndDateDataModel> data) {
        this.data = data;
    }
}
