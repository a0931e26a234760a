/*
 * Stand-in for the SDK's CalResultQueryService: the service other modules call to read
 * calculation persons and their results; the platform finds its implementation through the
 * service factory.
 */
package kd.sdk.swc.hsas.business.internal.spi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;

public interface CalResultQueryService {

    List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit);

    DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, QFilter[] qFilters, String orderBys,
            int start, int limit);

    DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, List<Long> pkList, String orderBys,
            int start, int limit);

    Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList, List<Long> salaryItemIdList);

    Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType, List<Long> itemIdList);

    Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIdList, List<Long> salaryItemIdList);

    Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType,
            List<Long> itemIdList);

    Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIdList);

    Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIdList,
            Map<Long, Map<String, Object>> salaryItemInfoMap);

    Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIdList, String itemType,
            Map<Long, Map<String, Object>> itemInfoMap);

    Map<Long, Map<Long, Object>> getSalaryResultByCalTableId(List<Long> calTableIdList,
            Map<Long, Map<String, Object>> salaryItemInfoMap);

    Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> calTableIdList, String itemType,
            Map<Long, Map<String, Object>> itemInfoMap);

    Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> requestMap);

    Map<Long, Pair<Long, List<Map<String, Object>>>> getRetroCalResult(Long curTaskId, List<Long> periodIdList,
            List<Long> curPersonIdList);

    Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIdList,
            List<Long> salaryItemIdList);

    Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrencyByCalTableId(List<Long> calTableIdList,
            List<Long> salaryItemIdList);
}
