/*
 * Returns the conversion rate between two currencies on a date from a rate table. Same-currency
 * pairs short-circuit to 1, and looked-up rates are remembered for the life of the instance.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class HSASAllotExrateService {

	public final Log logger = LogFactory.getLog(HSASAllotExrateService.class);

	/**
	 * Keyed by source and target currency ids, the rate table id and the date as yyyyMMdd.
	 */
	private Map<String, ExchangeRateInfo> exrateMap = new HashMap<>();

	/**
	 * 取汇率服务，同币种返回汇率1，查询结果按币种、汇率表和日期缓存
	 */
	public ExchangeRateInfo getExrate(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId) {

		// oriCurId must be non-null; same-currency results are neither looked up nor cached.
		if (oriCurId.equals(targetCurId)) {
			ExchangeRateInfo exchangeRateInfo = new ExchangeRateInfo();
			exchangeRateInfo.setExchangeRate(BigDecimal.ONE);
			return exchangeRateInfo;
		}

		String exrateKey = String.format("exrate_%d_%d_%d_%s", oriCurId, targetCurId, exrateTableId, SWCDateTimeUtils.format(exrateDate, "yyyyMMdd"));
		ExchangeRateInfo exchangeRateInfo = exrateMap.get(exrateKey);
		if (exchangeRateInfo == null) {
			exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exrateTableId, exrateDate);
			// Missing rates return null without caching, so a later call repeats the lookup.
			if (exchangeRateInfo == null || exchangeRateInfo.getExchangeRate() == null) {
				return null;
			}
			exrateMap.put(exrateKey, exchangeRateInfo);
		}

		return exchangeRateInfo;
	}
}
