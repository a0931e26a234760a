/*
 * One card of an approval bill's overview: its position, caption, shown text and tip, and for a
 * computed card the value, the template overview row it belongs to and the currency.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ApproveBillOverViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    private String displayName;

    private String labelValue;

    private String tipsContent;

    /**
     * Null until the seven-argument constructor or the setter fills it, so a card built with the
     * four-argument constructor carries only its texts and no computed amount.
     */
    private BigDecimal overViewValue;

    /**
     * Boxed Long, like currencyId, so both stay null on a card built without a template overview
     * row or currency.
     */
    private Long tplOverViewId;

    private Long currencyId;

    public ApproveBillOverViewDTO() {
    }

    /**
     * Sets only the shared part: position, caption, shown text and tip. Value, template overview
     * row and currency stay null, which suits a card that shows text alone.
     */
    public ApproveBillOverViewDTO(int index, String displayName, String labelValue, String tipsContent) {
        this.index = index;
        this.displayName = displayName;
        this.labelValue = labelValue;
        this.tipsContent = tipsContent;
    }

    /**
     * Delegates the four shared fields to the shorter constructor first, so both constructors fill
     * them the same way, then adds the computed value, template row id and currency. Any of these
     * three may be passed as null.
     */
    public ApproveBillOverViewDTO(int index, String displayName, String labelValue, String tipsContent, BigDecimal overViewValue,
        Long tplOverViewId, Long currencyId) {
        this(index, displayName, labelValue, tipsContent);
        this.overViewValue = overViewValue;
        this.tplOverViewId = tplOverViewId;
        this.currencyId = currencyId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

    public String getTipsContent() {
        return tipsContent;
    }

    public void setTipsContent(String tipsContent) {
        this.tipsContent = tipsContent;
    }

    public BigDecimal getOverViewValue() {
        return overViewValue;
    }

    public void setOverViewValue(BigDecimal overViewValue) {
        this.overViewValue = overViewValue;
    }

    public Long getTplOverViewId() {
        return tplOverViewId;
    }

    public void setTplOverViewId(Long tplOverViewId) {
        this.tplOverViewId = tplOverViewId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
