/*
 * Carries one calculated result item back through the open API: the item's identity and value, how
 * the value is shown, sized and rounded, and its currency. It is a plain serializable bean with no
 * checks or derived values; callers fill it field by field through the setters and read it back
 * through the getters. CalResultResponseModel collects these items in a list for each calPersonId.
 */
package kd.swc.hsas.business.openapi.calresult.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CalResultItemResponseModel implements Serializable {
    /**
     * The fixed serialVersionUID keeps earlier serialized instances readable after compatible
     * field changes; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -1015699494993962551L;

    @ApiParam(value = "项目id", example = "\"10000000L\"")
    private Long itemId;

    /**
     * itemValue is typed as Object because the kind of value varies by item, as the showType
     * example lists (text, num, int, amount, date, bool). Readers must check its runtime type
     * rather than assume a number.
     */
    @ApiParam(value = "项目结果值", example = "\"1000\"")
    private Object itemValue;

    @ApiParam(value = "项目编码", example = "\"Item-001\"")
    private String itemNumber;

    @ApiParam(value = "项目名称", example = "\"项目XX\"")
    private String itemName;

    private String storageType;

    @ApiParam(value = "显示类型", example = "\"text, num, int, amount, date, bool\"")
    private String showType;

    @ApiParam(value = "项目唯一标识", example = "\"unique-001\"")
    private String uniqueCode;

    /**
     * scale and dataLength are primitive ints, so an unset value reads as 0, never null, unlike
     * the Long ids, which stay null until set.
     */
    @ApiParam(value = "数据精度", example = "\"2\"")
    private int scale;

    /**
     * dataRoundId, dataRoundNumber and dataRoundName describe the same rounding method but are set
     * independently, so a caller filling one must fill the others to keep them matching.
     */
    @ApiParam(value = "舍位方式", example = "\"1010\"")
    private Long dataRoundId;

    @ApiParam(value = "舍位方式编码", example = "\"1010_S\"")
    private String dataRoundNumber;

    @ApiParam(value = "舍位方式名称", example = "\"四舍五入\"")
    private String dataRoundName;

    @ApiParam(value = "数据长度", example = "\"10\"")
    private int dataLength;

    /**
     * The four currency fields are likewise independent, and nothing here keeps the id, code, name
     * and sign of one currency together.
     */
    @ApiParam(value = "币种id", example = "\"1\"")
    private Long currencyId;

    @ApiParam(value = "币种代码", example = "\"CNY\"")
    private String currencyNumber;

    @ApiParam(value = "币种名称", example = "\"人民币\"")
    private String currencyName;

    @ApiParam(value = "币种符号", example = "\"¥\"")
    private String currencySign;

    /**
     * The public no-argument constructor lets serializers and frameworks create an empty instance
     * and then fill it through the setters.
     */
    public CalResultItemResponseModel() {
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Object getItemValue() {
        return itemValue;
    }

    public void setItemValue(Object itemValue) {
        this.itemValue = itemValue;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public String getDataRoundNumber() {
        return dataRoundNumber;
    }

    public void setDataRoundNumber(String dataRoundNumber) {
        this.dataRoundNumber = dataRoundNumber;
    }

    public String getDataRoundName() {
        return dataRoundName;
    }

    public void setDataRoundName(String dataRoundName) {
        this.dataRoundName = dataRoundName;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getCurrencySign() {
        return currencySign;
    }

    public void setCurrencySign(String currencySign) {
        this.currencySign = currencySign;
    }
}
