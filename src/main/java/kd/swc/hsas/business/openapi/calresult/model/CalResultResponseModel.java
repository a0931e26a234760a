/*
 * Groups the result items for one calPersonId into a single serializable open-API response. The
 * items can be replaced as a whole list or appended one at a time, and the list is created on the
 * first append.
 */
package kd.swc.hsas.business.openapi.calresult.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CalResultResponseModel implements Serializable {
    private static final long serialVersionUID = 1056492956758189344L;

    @ApiParam(value = "核算名单id", example = "\"10000000L\"")
    private Long calPersonId;

    @ApiParam("项目结果")
    private List<CalResultItemResponseModel> calResultItemList;

    public CalResultResponseModel() {
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public List<CalResultItemResponseModel> getCalResultItemList() {
        return calResultItemList;
    }

    public void setCalResultItemList(List<CalResultItemResponseModel> calResultItemList) {
        this.calResultItemList = calResultItemList;
    }

    /**
     * On the first add the list is created, with 10 only as an initial capacity hint, so a
     * response that never gets an item keeps a null list. A list given to setCalResultItemList is
     * appended to directly and so must accept add.
     */
    public void addCalResultItemList(CalResultItemResponseModel calResultItemList) {
        if (Objects.isNull(this.calResultItemList)) {
            this.calResultItemList = new ArrayList<>(10);
        }
        this.calResultItemList.add(calResultItemList);
    }
}
