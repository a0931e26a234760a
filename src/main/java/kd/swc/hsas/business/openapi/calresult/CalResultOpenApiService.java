/*
 * Answers an open API request for calculation results: for a batch of calculation-person IDs it
 * returns one response model per ID, each holding item metadata, values and currency details.
 * getCalResultByCalPerson checks the input, loads item metadata through
 * HSASPayrollServiceHelper.getCalItemMap, then picks a builder by item type. The salary-item
 * builder reads a currency ID from each result row and loads those currencies from bd_currency.
 * The other builder maps each person to its calculation task and uses that task's payroll-group
 * currency. Both builders gather IDs into a set while they build the models, then fill in currency
 * fields in a second pass.
 */
package kd.swc.hsas.business.openapi.calresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.business.helper.HSASPayrollServiceHelper;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.openapi.calresult.model.CalResultItemResponseModel;
import kd.swc.hsas.business.openapi.calresult.model.CalResultResponseModel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CalResultOpenApiService {

	private static final Log logger = LogFactory.getLog(CalResultOpenApiService.class);

	/**
	 * Batch ceiling checked in validateParams: 500 IDs pass, 501 are rejected with code 10001.
	 */
	private static final int MAX_QUERY_COUNT = 500;
	/**
	 * Storage type that marks amount items; only items with this type receive currency fields.
	 */
	private static final String STORAGE_TYPE_AMOUNT = "amount";

	private static final String ERROR_CODE_EXCEED_LIMIT = "10001";
	private static final String ERROR_CODE_INVALID_ITEM_TYPE = "10002";

	/**
	 * A failed validation is returned as is. Otherwise the output follows the order of
	 * calPersonIdList, with one model per entry, so a repeated ID yields a repeated model.
	 */
	public CustomApiResult<List<CalResultResponseModel>> getCalResultByCalPerson(List<Long> calPersonIdList, String itemType, List<Long> itemIdList) {

		CustomApiResult<List<CalResultResponseModel>> validationResult = validateParams(calPersonIdList, itemType);
		if (validationResult != null) {
			return validationResult;
		}

		Map<Long, Map<String, Object>> calItemMap = HSASPayrollServiceHelper.getCalItemMap(itemType, itemIdList);

		// Validation has already ensured that itemType matches an enum code, so any valid type
		// other than ITEMSL goes to OtherItemResultBuilder.
		ResultBuilder builder = SalaryItemTypeEnum.ITEMSL.getCode().equals(itemType)
				? new SalaryItemResultBuilder()
				: new OtherItemResultBuilder();

		List<CalResultResponseModel> resultList = builder.build(calPersonIdList, itemType, itemIdList, calItemMap);

		return CustomApiResult.success(resultList);
	}

	/**
	 * Returns null when the input is acceptable. The checks run in this order: null or empty list
	 * gives 10003, more than 500 IDs gives 10001, an unknown item type gives 10002. The emptiness
	 * check runs first, so a null list never reaches size().
	 */
	private CustomApiResult<List<CalResultResponseModel>> validateParams(List<Long> calPersonIdList, String itemType) {
		if (CollectionUtils.isEmpty(calPersonIdList)) {
			return CustomApiResult.fail("10003", ResManager.loadKDString("核算名单ID不能为空。","CalResultOpenApiService_0", "swc-hsas-business"));
		}
		if (calPersonIdList.size() > MAX_QUERY_COUNT) {
			return CustomApiResult.fail(ERROR_CODE_EXCEED_LIMIT, ResManager.loadKDString("核算名单ID每批不能超过500条。","CalResultOpenApiService_1", "swc-hsas-mservice"));
		}
		if (SalaryItemTypeEnum.getEnumByCode(itemType) == null) {
			return CustomApiResult.fail(ERROR_CODE_INVALID_ITEM_TYPE, ResManager.loadKDString("请输入正确的项目类型。","CalResultOpenApiService_2", "swc-hsas-mservice"));
		}
		return null;
	}

	/**
	 * Builds salary-item results, where each result row carries its own currency ID.
	 */
	private class SalaryItemResultBuilder implements ResultBuilder {

		@Override
		public List<CalResultResponseModel> build(List<Long> calPersonIdList, String itemType, List<Long> itemIdList, Map<Long, Map<String, Object>> calItemMap) {

			Map<Long, List<Map<String, Object>>> salaryResult = HSASPayrollServiceHelper.getSalaryResultWithCurrency(calPersonIdList, itemIdList);
			// Filled by createItemFromResult as a side effect; the set removes duplicates, so each
			// currency is loaded only once.
			Set<Long> currencyIdSet = new HashSet<>(16);
			List<CalResultResponseModel> resultList = new ArrayList<>(calPersonIdList.size());

			for (Long calPersonId : calPersonIdList) {
				// A person with no rows in salaryResult still gets a model, holding only the
				// person ID.
				CalResultResponseModel responseModel = buildResponseModel(calPersonId, salaryResult.get(calPersonId), calItemMap, currencyIdSet);
				resultList.add(responseModel);
			}

			// When no amount item was seen, the currency query is skipped entirely.
			if (!currencyIdSet.isEmpty()) {
				enrichCurrencyInfo(resultList, currencyIdSet);
			}

			return resultList;
		}

		/**
		 * Looks up each item by its currencyId. An item whose currency is not returned keeps only
		 * the ID and gets no name, number or sign.
		 */
		private void enrichCurrencyInfo(List<CalResultResponseModel> resultList, Set<Long> currencyIdSet) {
			Map<Long, DynamicObject> currencyMap = queryCurrencyMap(currencyIdSet);
			for (CalResultResponseModel responseModel : resultList) {
				if (responseModel.getCalResultItemList() == null) {
					continue;
				}
				for (CalResultItemResponseModel item : responseModel.getCalResultItemList()) {
					DynamicObject currency = currencyMap.get(item.getCurrencyId());
					if (currency != null) {
						setCurrencyInfo(item, currency);
					}
				}
			}
		}
	}

	/**
	 * Builds results for non-salary item types. Here result values carry no currency, so the
	 * currency comes from the calculation task of each person.
	 */
	private class OtherItemResultBuilder implements ResultBuilder {

		@Override
		public List<CalResultResponseModel> build(List<Long> calPersonIdList, String itemType, List<Long> itemIdList, Map<Long, Map<String, Object>> calItemMap) {

			Map<Long, Map<Long, Object>> calResult = HSASPayrollServiceHelper.getCalResult(calPersonIdList, itemType, calItemMap);
			// Holds only persons that have at least one amount item, so the task and currency
			// queries cover just those persons.
			Set<Long> calPersonIdSet = new HashSet<>(16);
			List<CalResultResponseModel> resultList = new ArrayList<>(calPersonIdList.size());

			for (Long calPersonId : calPersonIdList) {
				CalResultResponseModel responseModel = new CalResultResponseModel();
				responseModel.setCalPersonId(calPersonId);

				// Results are keyed by person ID and then item ID. A person missing from calResult
				// gets a model with no items.
				Map<Long, Object> itemResultMap = calResult.get(calPersonId);
				if (itemResultMap != null) {
					itemResultMap.forEach((itemId, itemResult) -> {
						CalResultItemResponseModel itemModel = createItemResponseModel(itemId, calItemMap, calPersonId, calPersonIdSet);
						itemModel.setItemValue(itemResult);
						responseModel.addCalResultItemList(itemModel);
					});
				}
				resultList.add(responseModel);
			}

			if (!calPersonIdSet.isEmpty()) {
				enrichCurrencyFromTask(resultList, calPersonIdSet);
			}

			return resultList;
		}

		private void enrichCurrencyFromTask(List<CalResultResponseModel> resultList, Set<Long> calPersonIdSet) {
			// Runs two lookups in sequence: person to task ID, then the distinct task IDs to their
			// currency.
			Map<Long, Long> calPersonToTaskMap = queryCalPersonTaskMap(calPersonIdSet);
			Map<Long, DynamicObject> taskCurrencyMap = queryTaskCurrencyMap(new HashSet<>(calPersonToTaskMap.values()));

			for (CalResultResponseModel responseModel : resultList) {
				// A person missing from the task query falls back to task ID 0. A currency is
				// applied only when one is found for that key.
				Long taskId = calPersonToTaskMap.getOrDefault(responseModel.getCalPersonId(), 0L);
				DynamicObject currency = taskCurrencyMap.get(taskId);
				if (currency != null && responseModel.getCalResultItemList() != null) {
					for (CalResultItemResponseModel item : responseModel.getCalResultItemList()) {
						// Only amount items receive the task currency; other items of the same
						// person stay untouched.
						if (STORAGE_TYPE_AMOUNT.equals(item.getStorageType())) {
							setCurrencyInfo(item, currency);
						}
					}
				}
			}
		}
	}

	/**
	 * A null or empty row list returns a model with only the person ID set.
	 */
	private CalResultResponseModel buildResponseModel(Long calPersonId, List<Map<String, Object>> itemResultList,
			Map<Long, Map<String, Object>> calItemMap, Set<Long> currencyIdSet) {
		CalResultResponseModel responseModel = new CalResultResponseModel();
		responseModel.setCalPersonId(calPersonId);

		if (CollectionUtils.isEmpty(itemResultList)) {
			return responseModel;
		}

		for (Map<String, Object> itemResultMap : itemResultList) {
			CalResultItemResponseModel itemModel = createItemFromResult(itemResultMap, calItemMap, currencyIdSet);
			responseModel.addCalResultItemList(itemModel);
		}
		return responseModel;
	}

	/**
	 * Reads the item ID from the row's "itemId" key. If calItemMap has no metadata for it, the
	 * metadata fields stay unset, the storage type reads as null, and no currency is recorded.
	 */
	private CalResultItemResponseModel createItemFromResult(Map<String, Object> itemResultMap, Map<Long, Map<String, Object>> calItemMap, Set<Long> currencyIdSet) {
		Long itemId = MapUtils.getLong(itemResultMap, "itemId");
		Map<String, Object> itemInfoMap = calItemMap.get(itemId);

		CalResultItemResponseModel itemModel = new CalResultItemResponseModel();
		itemModel.setItemId(itemId);
		buildItemResponseModel(itemInfoMap, itemModel);
		itemModel.setItemValue(itemResultMap.get("itemValue"));

		// The currency ID comes from the row's "currency" key. It is added to the shared set
		// before being stored on the item, so enrichCurrencyInfo can resolve it later.
		if (STORAGE_TYPE_AMOUNT.equals(MapUtils.getString(itemInfoMap, "storageType"))) {
			Long currencyId = MapUtils.getLong(itemResultMap, "currency");
			currencyIdSet.add(currencyId);
			itemModel.setCurrencyId(currencyId);
		}
		return itemModel;
	}

	/**
	 * Unlike createItemFromResult, this does not set the value (the caller does that). It records
	 * the person ID rather than a currency ID, because currency is resolved per task.
	 */
	private CalResultItemResponseModel createItemResponseModel(Long itemId, Map<Long, Map<String, Object>> calItemMap, Long calPersonId, Set<Long> calPersonIdSet) {
		CalResultItemResponseModel itemModel = new CalResultItemResponseModel();
		Map<String, Object> itemInfoMap = calItemMap.get(itemId);
		itemModel.setItemId(itemId);

		buildItemResponseModel(itemInfoMap, itemModel);

		if (STORAGE_TYPE_AMOUNT.equals(MapUtils.getString(itemInfoMap, "storageType"))) {
			calPersonIdSet.add(calPersonId);
		}
		return itemModel;
	}

	/**
	 * Loads id, name, number, sign and amtprecision for the given currency IDs. If an ID appears
	 * twice, the merge function keeps the first record.
	 */
	private Map<Long, DynamicObject> queryCurrencyMap(Set<Long> currencyIdSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
		QFilter qFilter = new QFilter("id", "in", currencyIdSet);
		DynamicObject[] currencyArray = helper.load("id,name,number,sign,amtprecision", qFilter.toArray());
		return Arrays.stream(currencyArray)
				.collect(Collectors.toMap(currency -> currency.getLong("id"), currency -> currency, (v1, v2) -> v1));
	}

	/**
	 * Maps each calculation-person ID to the ID of its caltask. Persons not returned by the query
	 * are simply absent from the map.
	 */
	private Map<Long, Long> queryCalPersonTaskMap(Set<Long> calPersonIdSet) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter qFilter = new QFilter("id", "in", calPersonIdSet);
		DynamicObject[] calPersonArray = helper.load("id,caltask.id", qFilter.toArray());
		Map<Long, Long> result = new HashMap<>(calPersonArray.length);
		for (DynamicObject calPerson : calPersonArray) {
			result.put(calPerson.getLong("id"), calPerson.getLong("caltask.id"));
		}
		return result;
	}

	/**
	 * An empty task set returns an empty map without querying; this happens when none of the
	 * persons was found.
	 */
	private Map<Long, DynamicObject> queryTaskCurrencyMap(Set<Long> taskIdSet) {
		if (CollectionUtils.isEmpty(taskIdSet)) {
			return Collections.emptyMap();
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter qFilter = new QFilter("id", "in", taskIdSet);
		// Selects the currency sub-object through payrollgroupv.currency with its id, number, name,
		// sign and amtprecision, and stores that sub-object per task ID.
		DynamicObject[] taskArray = helper.load("id,payrollgroupv.currency.id,payrollgroupv.currency.number,payrollgroupv.currency.name,payrollgroupv.currency.sign,payrollgroupv.currency.amtprecision", qFilter.toArray());
		Map<Long, DynamicObject> result = new HashMap<>(taskArray.length);
		for (DynamicObject task : taskArray) {
			result.put(task.getLong("id"), task.getDynamicObject("payrollgroupv.currency"));
		}
		return result;
	}

	/**
	 * Copies the currency fields onto the item. The scale taken from amtprecision replaces the
	 * scale that buildItemResponseModel set from item metadata.
	 */
	private void setCurrencyInfo(CalResultItemResponseModel item, DynamicObject currency) {
		item.setCurrencyId(currency.getLong("id"));
		item.setCurrencyName(currency.getString("name"));
		item.setCurrencyNumber(currency.getString("number"));
		item.setCurrencySign(currency.getString("sign"));
		item.setScale(currency.getInt("amtprecision"));
	}

	/**
	 * Null metadata leaves every field at its default. Missing scale or datalength read as 0
	 * through getIntValue.
	 */
	private void buildItemResponseModel(Map<String, Object> itemInfoMap, CalResultItemResponseModel itemResponseModel) {
		if (itemInfoMap == null) {
			return;
		}
		itemResponseModel.setItemName(MapUtils.getString(itemInfoMap, "name"));
		itemResponseModel.setItemNumber(MapUtils.getString(itemInfoMap, "number"));
		itemResponseModel.setStorageType(MapUtils.getString(itemInfoMap, "storageType"));
		itemResponseModel.setShowType(MapUtils.getString(itemInfoMap, "showType"));
		itemResponseModel.setUniqueCode(MapUtils.getString(itemInfoMap, "uniqueCode"));
		itemResponseModel.setScale(MapUtils.getIntValue(itemInfoMap, "scale"));
		itemResponseModel.setDataLength(MapUtils.getIntValue(itemInfoMap, "datalength"));
		itemResponseModel.setDataRoundId(MapUtils.getLong(itemInfoMap, "dataround"));
		itemResponseModel.setDataRoundNumber(MapUtils.getString(itemInfoMap, "dataroundNumber"));
		itemResponseModel.setDataRoundName(MapUtils.getString(itemInfoMap, "dataroundName"));
	}

	/**
	 * Shared by both builders so the caller can pick one by item type. Each builder reads only the
	 * arguments it needs.
	 */
	private interface ResultBuilder {
		List<CalResultResponseModel> build(List<Long> calPersonIdList, String itemType, List<Long> itemIdList, Map<Long, Map<String, Object>> calItemMap);
	}
}
