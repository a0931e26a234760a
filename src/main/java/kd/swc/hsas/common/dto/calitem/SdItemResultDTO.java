/*
 * The result of one standard item of a calculation table (entry hsas_calsdentry), or of one of its
 * adjustment properties (propertyId 0 for the item itself): besides the calculated result, the
 * original result with its original currency and frequency and the calculation currency.
 */
package kd.swc.hsas.common.dto.calitem;

public class SdItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    private Long propertyId;
    private String orgItemResult;
    private long calCurrencyId;
    private long orgCurrencyId;
    private long orgFrequencyId;

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public String getOrgItemResult() {
        return orgItemResult;
    }

    public void setOrgItemResult(String orgItemResult) {
        this.orgItemResult = orgItemResult;
    }

    public long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public long getOrgCurrencyId() {
        return orgCurrencyId;
    }

    public void setOrgCurrencyId(long orgCurrencyId) {
        this.orgCurrencyId = orgCurrencyId;
    }

    public long getOrgFrequencyId() {
        return orgFrequencyId;
    }

    public void setOrgFrequencyId(long orgFrequencyId) {
        this.orgFrequencyId = orgFrequencyId;
    }
}
