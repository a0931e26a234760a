/*
 * Common settings of the salary reports. getRlsMap maps an item's storage type ("amount", "num",
 * "text", "date") to the field type of its report column; the column types are not revealed by
 * any caller and were chosen.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.HashMap;
import java.util.Map;

public class SalaryRptService {

    private SalaryRptService() {
    }

    public static Map<String, String> getRlsMap() {
        Map<String, String> rlsMap = new HashMap<>(4);
        rlsMap.put("amount", "amount");
        rlsMap.put("num", "decimal");
        rlsMap.put("text", "text");
        rlsMap.put("date", "date");
        return rlsMap;
    }
}
