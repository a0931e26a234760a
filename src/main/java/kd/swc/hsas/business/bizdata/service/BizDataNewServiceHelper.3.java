/*
 * Serves delete/abandon, usage-count and usage-period requests for business data, each taking a
 * parameter map whose "data" list holds entries keyed by "bizitemid" and "bizdatacode". Every
 * public method looks up the items through getBizItemMap, where true means recurring and false
 * means non-recurring, and splits the codes into two lists. It then runs the same worker on one
 * SWCDataServiceHelper, first against "hsas_recurbizdata" and then, after renaming the entity,
 * against "hsas_nonrecurbizdata". Workers append per-code maps to a shared result list, which goes
 * back under "result" with "success" and "message".
 */
package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class BizDataNewServiceHelper {

	/**
	 * Shared static logger; every public method logs its incoming params and the response it
	 * builds.
	 */
	public static final Log log = LogFactory.getLog(BizDataNewServiceHelper.class);

	/**
	 * Returns success FALSE only when "data" is missing or empty; every other path reports success
	 * TRUE and puts per-code outcomes under "result".
	 */
	public Map<String, Object> delBizData(Map<String, Object> param) {
		log.info("delBizData params is :{}", param);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) param.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		Map<String, Object> responseMap = new HashMap<>(3);
		if (CollectionUtils.isEmpty(dataMapList)) {
			responseMap.put("success", Boolean.FALSE);
			responseMap.put("message", "data is empty");
			responseMap.put("result", null);
			return responseMap;
		}
		// 作废原因缓存map
		Set<String> bizDataCodeSet = new HashSet<>(16);
		// Only codes sent with a non-empty "opreason" get an entry, so a code without a reason has
		// no key here.
		Map<String, String> cacheOpReasonMap = new HashMap<>(dataMapList.size());
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
			String bizDataCode = MapUtils.getString(bizdata, "bizdatacode");
			bizDataCodeSet.add(bizDataCode);
			// 添加作废原因的缓存
			String opReason = MapUtils.getString(bizdata, "opreason");
			if (SWCStringUtils.isNotEmpty(opReason) && SWCStringUtils.isNotEmpty(bizDataCode)) {
				cacheOpReasonMap.put(bizDataCode, opReason);
			}
		}
		// Fetched once for all codes and handed to both passes, so the modify-record table is
		// queried a single time per request.
		Set<String> bizDataNumModifyRecordSet = getBizDataModifyRecord(bizDataCodeSet);
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		// When none of the given items resolves, the request still reports success, but "result"
		// is a single map with status "0" and the 1021 fail code rather than a list.
		if (bizItemMap.isEmpty() || bizItemMap.size() == 0) {
			responseMap.put("success", Boolean.TRUE);
			responseMap.put("message", "ok");
			Map<String, Object> resltMap = new HashMap<>(2);
			resltMap.put("status", "0");
			resltMap.put("errorcode", BizDataFailStatusEnum.FAILSTATUS_1021.getCode());
			resltMap.put("errormsg", BizDataFailStatusEnum.FAILSTATUS_1021.getDesc());
			responseMap.put("result", resltMap);
			return responseMap;
		}
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			// Entries whose item did not resolve are skipped and produce no result entry at all.
			if (bizItemMap.get(bizItem) == null) {
				continue;
			}
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		// 按业务数据编码缓存传入的业务项目id
		Map<String, Set<Long>> cacheBizDataCodeAndBizItem = new HashMap<>(dataMapList.size());
		// A code sent twice with different items keeps both ids, e.g. code A with items 1 and 2
		// maps to {1, 2}.
		for (Map<String, Object> dataMap : dataMapList) {
			String bizDataCode = (String) dataMap.get("bizdatacode");
			Long bizItemId = (Long) dataMap.get("bizitemid");
			Set<Long> bizItemIdSet = cacheBizDataCodeAndBizItem.get(bizDataCode);
			if (bizItemIdSet == null) {
				bizItemIdSet = new HashSet<>(16);
			}
			bizItemIdSet.add(bizItemId);
			cacheBizDataCodeAndBizItem.put(bizDataCode, bizItemIdSet);
		}
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		String operate = MapUtils.getString(param, "operate");
		// The recurring pass must run before setEntityName below, because the same helper instance
		// is reused for the non-recurring pass.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		String opsystem = MapUtils.getString(param, "opsystem");
		if (recurList.size() > 0) {
			boolean isRecur = true;
			abandonOrDelBizData(helper, operate, recurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem,
					cacheOpReasonMap, bizDataNumModifyRecordSet);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			boolean isRecur = false;
			abandonOrDelBizData(helper, operate, nonRecurList, resultList, opsystem, isRecur, cacheBizDataCodeAndBizItem,
					cacheOpReasonMap, bizDataNumModifyRecordSet);
		}
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("delBizData result is :{}", responseMap);
		return responseMap;
	}

	/**
	 * Returns the subset of the given codes that have at least one row in
	 * "hsas_bizdatamodifyrecord", matched on "bizdatanum"; an empty query result gives an empty
	 * set.
	 */
	private Set<String> getBizDataModifyRecord(Set<String> bizDataCodeSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
		QFilter filter = new QFilter("bizdatanum", "in", bizDataCodeSet);
		DynamicObjectCollection bizDataModifyRecordColl = helper.queryOriginalCollection("bizdatanum", new QFilter[] {filter});
		if (bizDataModifyRecordColl == null || bizDataModifyRecordColl.size() == 0) {
			return new HashSet<>(0);
		}
		return bizDataModifyRecordColl.stream().map(dataEntity -> dataEntity.getString("bizdatanum")).collect(Collectors.toSet());
	}

	//查看使用次数
	public Map<String, Object> queryUsageCount(Map<String, Object> params) {
		log.info("queryUsageCount params is :{}", params);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			// Goes through the batching wrapper, so large code lists are split before querying.
			queryBizDataUsageCountAll(helper, recurList, resultList, opsystem, true);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsageCountAll(helper, nonRecurList, resultList, opsystem, false);
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsageCount result is :{}", responseMap);
		return responseMap;
	}

	//查看期间
	public Map<String, Object> queryUsagePeriod(Map<String, Object> params) {
		log.info("queryUsagePeriod params is :{}", params);
		List<Map<String, Object>> dataMapList = (List<Map<String, Object>>) params.get("data");
		Set<Long> bizItemSet = new HashSet<>(16);
		for (Map<String, Object> bizdata : dataMapList) {
			Long bizItemId = MapUtils.getLong(bizdata, "bizitemid");
			bizItemSet.add(bizItemId);
		}
		Map<Long, Boolean> bizItemMap = getBizItemMap(bizItemSet);
		List<String> recurList = new ArrayList<>(10);
		List<String> nonRecurList = new ArrayList<>(10);
		for (Map<String, Object> dataMap : dataMapList) {
			Long bizItem = MapUtils.getLong(dataMap, "bizitemid");
			String identifynumber = MapUtils.getString(dataMap, "bizdatacode");
			if (bizItemMap.get(bizItem)) {
				recurList.add(identifynumber);
			} else {
				nonRecurList.add(identifynumber);
			}
		}
		String opsystem = MapUtils.getString(params, "opsystem");
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
		List<Map<String, Object>> resultList = new ArrayList<>(recurList.size());
		if (recurList.size() > 0) {
			queryBizDataUsagePeriod(helper, recurList, resultList, opsystem, true);
		}
		if (nonRecurList.size() > 0) {
			helper.setEntityName("hsas_nonrecurbizdata");
			queryBizDataUsagePeriod(helper, nonRecurList, resultList, opsystem, false);
		}
		Map<String, Object> responseMap = new HashMap<>(3);
		responseMap.put("success", Boolean.TRUE);
		responseMap.put("message", "ok");
		responseMap.put("result", resultList);
		log.info("queryUsagePeriod result is :{}", responseMap);
		return responseMap;
	}

	/**
	 * Results are set in three tiers: usageperiod -1 when the code has no record, null when no
	 * record found in this call has any period link, and the period id, name, start and end dates
	 * when a link exists.
	 */
	private void queryBizDataUsagePeriod(SWCDataServiceHelper helper, List<String> bizDataList,
										 List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		// A null extra filter means abandoned records are included here, unlike the usage-count
		// query.
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, null);
		Map<String, DynamicObject> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		List<Long> bizDataIdList = new ArrayList<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifyNum = bizData.getString("identifynumber");
			// If several records share an identify number, the last one read wins and only its
			// period is looked up.
			identifynumBizdataMap.put(identifyNum, bizData);
			bizDataIdList.add(bizData.getLong("id"));
		}
		if (identifynumBizdataMap == null || identifynumBizdataMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(4);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usageperiod", -1);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
			}
			return;
		}
		BizDataHelper bizDataHelper = new BizDataHelper();
		// The map is keyed by the business data id, so the lookups below go through id, not code.
		Map<Long, DynamicObject> calTaskBizDataRelMap = bizDataHelper.getCalPeriodAndBizDataRel(bizDataIdList, isRecur);
		if (calTaskBizDataRelMap == null || calTaskBizDataRelMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(4);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usageperiod", null);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
			}
			return;
		}
		for (String bizDataCode : bizDataList) {
			Map<String, Object> resltMap = new HashMap<>(4);
			resltMap.put("bizdatacode", bizDataCode);
			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				resltMap.put("usageperiod", -1);
				resltMap.put("periodname", null);
				resltMap.put("startdate", null);
				resltMap.put("enddate", null);
				resultList.add(resltMap);
				continue;
			}
			DynamicObject bizDataObj = identifynumBizdataMap.get(bizDataCode);
			Long bizDataId = bizDataObj.getLong("id");
			DynamicObject calPeriod = calTaskBizDataRelMap.get(bizDataId);
			// A record found with no period link gets a map holding only "bizdatacode", with no
			// usage keys.
			if (!SWCObjectUtils.isEmpty(calPeriod)) {
				resltMap.put("usageperiod", calPeriod.getLong("calperiod.id"));
				resltMap.put("periodname", calPeriod.getString("calperiod.name"));
				resltMap.put("startdate", calPeriod.getDate("calperiod.startdate"));
				resltMap.put("enddate", calPeriod.getDate("calperiod.enddate"));
			}
			resultList.add(resltMap);
		}
	}

	/**
	 * Splits the code list so a single "in" filter never reaches the configured threshold (default
	 * "2000"). For example, 4500 codes with threshold 2000 give chunks of 1999, 1999 and 502, each
	 * queried separately; 1999 codes go in one call.
	 */
	private void queryBizDataUsageCountAll(SWCDataServiceHelper helper, List<String> bizDataList,
										   List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		Integer threshold = Integer
				.parseInt(ConfigurationUtil.getString("orm.opt.in.threshold", "2000"));
		if (bizDataList.size() >= threshold) {
			List<List<String>> partitionList = Lists.partition(bizDataList, threshold - 1);
			for (List<String> subList : partitionList) {
				queryBizDataUsageCount(helper, subList, resultList, opsystem, isRecur);
			}
		} else {
			queryBizDataUsageCount(helper, bizDataList, resultList, opsystem, isRecur);
		}
	}

	private void queryBizDataUsageCount(SWCDataServiceHelper helper, List<String> bizDataList,
										List<Map<String, Object>> resultList, String opsystem, boolean isRecur) {
		// Abandoned records are left out, so they add nothing to the usage sum.
		QFilter statusFilter = new QFilter("status", "!=", BizDataNewStatusEnum.ABANDONED.getCode());
		DynamicObject[] bizDataColl = getBizDataColl(helper, bizDataList, opsystem, isRecur, statusFilter);
		Map<String, List<DynamicObject>> identifynumBizdataMap = new HashMap<>(bizDataColl.length);
		for (DynamicObject bizData : bizDataColl) {
			String identifynum = bizData.getString("identifynumber");
			// Groups every non-abandoned record by identify number, because one code can match
			// several rows.
			List<DynamicObject> subList = identifynumBizdataMap.getOrDefault(identifynum, new ArrayList<>());
			subList.add(bizData);
			identifynumBizdataMap.put(identifynum, subList);
		}
		// When nothing matches, every requested code, duplicates included, is reported with
		// usagecount -1.
		if (identifynumBizdataMap == null || identifynumBizdataMap.size() <= 0) {
			for (String bizDataCode : bizDataList) {
				Map<String, Object> resltMap = new HashMap<>(2);
				resltMap.put("bizdatacode", bizDataCode);
				resltMap.put("usagecount", -1);
				resultList.add(resltMap);
			}
			return;
		}
		// A code repeated in the input list is reported only once within this call.
		Set<String> processedBizData = new HashSet<>(bizDataList.size());
		for (String bizDataCode : bizDataList) {
			if (processedBizData.contains(bizDataCode)) {
				continue;
			}
			processedBizData.add(bizDataCode);
			Map<String, Object> resltMap = new HashMap<>(3);
			resltMap.put("bizdatacode", bizDataCode);
			if (!identifynumBizdataMap.containsKey(bizDataCode)) {
				resltMap.put("usagecount", -1);
				resultList.add(resltMap);
				continue;
			}
			List<DynamicObject> bizDataObjs = identifynumBizdataMap.get(bizDataCode);
			// Usage is the sum over all matching rows, e.g. two rows with usagecount 3 and 2 give
			// 5.
			int usageCount = bizDataObjs.stream().mapToInt(bizData -> bizData.getInt("usagecount"))
					.sum();
			resltMap.put("usagecount", usageCount);
			resultList.add(resltMap);
		}
	}
}
