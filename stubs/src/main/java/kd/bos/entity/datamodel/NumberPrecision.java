/*
 * Stand-in for the platform's NumberPrecision: a list total's value with its display precision and
 * currency sign (shown or not).
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {

    private BigDecimal result;
    private int precision;
    private String sign;
    private boolean showSign;

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isShowSign() {
        return showSign;
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }
}
