/*
 * Stand-in for the payroll SDK's HSASPayrollServiceHelper: the SDK's static facade over this
 * module's calculation-result queries. It hands each call on to the CalResultQueryService that the
 * module registers (found through ServiceFactory), which reads the results from the store.
 */
package kd.sdk.swc.hsas.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.service.ServiceFactory;
import kd.sdk.swc.hsas.business.internal.spi.CalResultQueryService;

public class HSASPayrollServiceHelper {

    private static CalResultQueryService service() {
        return ServiceFactory.getService(CalResultQueryService.class);
    }

    public static Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIds) {
        return service().getCalItemMap(itemType, itemIds);
    }

    public static Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIds,
            List<Long> itemIds) {
        return service().getSalaryResultWithCurrency(calPersonIds, itemIds);
    }

    public static Map<Long, Map<Long, Object>> getCalResult(List<Long> calPersonIds, String itemType,
            Map<Long, Map<String, Object>> calItemMap) {
        return service().getCalResult(calPersonIds, itemType, calItemMap);
    }
}
