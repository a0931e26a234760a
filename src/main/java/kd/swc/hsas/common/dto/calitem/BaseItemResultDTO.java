/*
 * The result of one item of a calculation table as the item-result factories (cal.itemresult)
 * build it: the item, its data type code (a SaveDataTypeEnum code), the formatted result, the
 * period it covers, its calculation block, its proration index and entry row, and the results of
 * its further proration segments as children.
 */
package kd.swc.hsas.common.dto.calitem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long itemId;
    private String dataType;
    private String itemResult;
    private Date startDate;
    private Date endDate;
    private String calBlock;
    private int prorationIndex;
    private Long entryId;
    private List<BaseItemResultDTO> childItemResultList = new ArrayList<>(4);

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getItemResult() {
        return itemResult;
    }

    public void setItemResult(String itemResult) {
        this.itemResult = itemResult;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public List<BaseItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }

    public void addChildItemResult(BaseItemResultDTO childItemResult) {
        childItemResultList.add(childItemResult);
    }
}
