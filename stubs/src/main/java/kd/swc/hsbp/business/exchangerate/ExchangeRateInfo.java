/*
 * Stand-in for the payroll base module's ExchangeRateInfo: the rate converting an amount of one
 * currency into another.
 */
package kd.swc.hsbp.business.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal exchangeRate;

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
