/*
 * The result of one salary item of a calculation: the result, the difference and the result less
 * the difference (calValue), where the value came from (the data source code of the rule entry,
 * or "4" covered by hand, "21"/"11"/"12" formula/standard/business item with covered segments,
 * "22" the plain calculation result), the output currency (0 when not an amount) and the
 * proportion of a segment.
 */
package kd.swc.hsas.common.dto.calitem;

public class StItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;

    private String diffValue;
    private String calValue;
    private String dataSource;
    private long currencyId;
    private String proportion;

    public String getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(String diffValue) {
        this.diffValue = diffValue;
    }

    public String getCalValue() {
        return calValue;
    }

    public void setCalValue(String calValue) {
        this.calValue = calValue;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getProportion() {
        return proportion;
    }

    public void setProportion(String proportion) {
        this.proportion = proportion;
    }
}
