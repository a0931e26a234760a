/*
 * The result of one business item of a calculation table (entry hsas_calbsentry), with the
 * business item type of its row.
 */
package kd.swc.hsas.common.dto.calitem;

public class BsItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    private String bizItemType;

    public String getBizItemType() {
        return bizItemType;
    }

    public void setBizItemType(String bizItemType) {
        this.bizItemType = bizItemType;
    }
}
