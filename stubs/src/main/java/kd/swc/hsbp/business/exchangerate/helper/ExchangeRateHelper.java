/*
 * Stand-in for the payroll base module's ExchangeRateHelper: exchange rates of a rate table. A rate
 * is a bd_exrate row (exratetable, oricurrency, targetcurrency: ids; exrate; effectdate; the
 * entity and field names are chosen here); the rate in force on a date is the one of the pair in
 * the table with the latest effectdate not after that date. No such row: null.
 */
package kd.swc.hsbp.business.exchangerate.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ExchangeRateHelper {

    public static ExchangeRateInfo getExchangeRateInfo(Long oriCurrencyId, Long targetCurrencyId, Long exrateTableId,
                                                       Date date) {
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("oricurrency", "=", oriCurrencyId);
        filter.and("targetcurrency", "=", targetCurrencyId);
        filter.and("effectdate", "<=", date);
        DynamicObject rate = new SWCDataServiceHelper("bd_exrate").queryOriginalOne("exrate",
                new QFilter[] {filter}, "effectdate desc");
        if (rate == null) {
            return null;
        }
        ExchangeRateInfo info = new ExchangeRateInfo();
        info.setExchangeRate(rate.getBigDecimal("exrate"));
        return info;
    }
}
