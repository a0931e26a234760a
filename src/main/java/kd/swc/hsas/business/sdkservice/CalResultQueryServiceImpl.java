/*
 * Implements the CalResultQueryService SPI as a thin adapter. Every method builds a fresh
 * CalResultQueryHelper and forwards its arguments unchanged, so nothing is kept between calls, and
 * all query, paging and mapping rules live in the helper. The methods fall into three groups:
 * person lookups, result lookups keyed by calculation person or by cal table, and item metadata
 * lookups. Each getSalary* variant is the matching generic call with the item type pinned to the
 * SalaryItemTypeEnum.ITEMSL code.
 */
package kd.swc.hsas.business.sdkservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.sdk.swc.hsas.business.internal.spi.CalResultQueryService;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;

public class CalResultQueryServiceImpl implements CalResultQueryService {

    /**
     * Filters, the order string and the start/limit window go to the helper as given; this class
     * applies no paging of its own.
     */
    @Override
    public List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit) {
        return new CalResultQueryHelper().getCalPersonIds(qFilters,orderBys,start,limit);
    }

    @Override
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, QFilter[] qFilters, String orderBys, int start, int limit) {
        return new CalResultQueryHelper().getCalPersonInfos(calPersonFields,qFilters,orderBys,start,limit);
    }

    /**
     * This overload selects persons by a primary key list instead of QFilter conditions, and it
     * reaches a different helper overload.
     */
    @Override
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, List<Long> pkList, String orderBys, int start, int limit) {
        return new CalResultQueryHelper().getCalPersonInfos(calPersonFields,pkList,orderBys,start,limit);
    }

    /**
     * Behaves like getCalResult below with itemType fixed to the ITEMSL code, so callers can ask
     * for salary items without passing a type code.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList, List<Long> salaryItemIdList) {
        return new CalResultQueryHelper().getCalResult(calPersonIdList, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIdList);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType, List<Long> itemIdList) {
        return new CalResultQueryHelper().getCalResult(calPersonIdList,itemType,itemIdList);
    }

    /**
     * Looks up results through cal table ids instead of calculation person ids, with the item type
     * again fixed to the ITEMSL code.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIdList, List<Long> salaryItemIdList) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIdList);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType, List<Long> itemIdList) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, itemType, itemIdList);
    }
    
    @Override
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIdList) {
     	return new CalResultQueryHelper().getCalItemMap(itemType, itemIdList);
    }

    /**
     * This family takes a map of item info keyed by item id instead of a bare id list and passes
     * it to the matching helper overload; getCalItemMap above returns a map of the same shape.
     */
    @Override
    public Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList, Map<Long, Map<String, Object>> salaryItemInfoMap) {
        return new CalResultQueryHelper().getCalResult(calPersonIdList, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType, Map<Long, Map<String, Object>> itemInfoMap) {
        return new CalResultQueryHelper().getCalResult(calPersonIdList,itemType,itemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIdList, Map<Long, Map<String, Object>> salaryItemInfoMap) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemInfoMap);
    }

    @Override
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType, Map<Long, Map<String, Object>> itemInfoMap) {
        return new CalResultQueryHelper().getCalResultByCalTableId(calTableIdList, itemType, itemInfoMap);
    }

    /**
     * The request and response are loose string-keyed maps; this method adds no keys and checks
     * nothing.
     */
    @Override
    public Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> requestMap) {
        return new CalResultQueryHelper().getSalaryItemRelBizItemResult(requestMap);
    }

    @Override
    public Map<Long, Pair<Long, List<Map<String, Object>>>> getRetroCalResult(Long curTaskId, List<Long> periodIdList, List<Long> curPersonIdList) {
        return new CalResultQueryHelper().getRetroCalResult(curTaskId, periodIdList, curPersonIdList);
    }
    
    /**
     * Unlike getSalaryResult, this returns a list of maps per key and passes no item type
     * argument.
     */
    @Override
	public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIdList,
			List<Long> salaryItemIdList) {
    	return new CalResultQueryHelper().getSalaryResultWithCurrency(calPersonIdList, salaryItemIdList);
	}

    @Override
    public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrencyByCalTableId(List<Long> calTableIdList,
                                                                                        List<Long> salaryItemIdList) {
        return new CalResultQueryHelper().getSalaryResultWithCurrencyByCalTableId(calTableIdList, salaryItemIdList);
    }

}
