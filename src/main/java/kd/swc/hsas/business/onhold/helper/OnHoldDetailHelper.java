/*
 * Net-salary amount helpers of the on-hold detail grid: the salary item ids behind the rules'
 * net-salary info ("itemId||itemName"), their precision rows, and an amount shown at that precision.
 */
package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * getSalaryItemIdSet collects the net-salary item ids, getSalaryItemDataPrecisionInfoMap loads
 * their hsbs_salaryitem rows keyed by id text, and getCalPersonAmount sets an amount's scale from
 * that map. The caller's netSalaryItemId must be the same id text for a row to be found.
 */
public class OnHoldDetailHelper {

    /**
     * Empty infos are skipped and ids shared by several rules collapse. A non-numeric id part
     * makes Long.valueOf throw NumberFormatException.
     */
    public static Set<Long> getSalaryItemIdSet(Map<String, String> calRuleIdToNetItemInfo) {
        Set<Long> itemIds = new HashSet<>(16);
        for (String info : calRuleIdToNetItemInfo.values()) {
            if (SWCStringUtils.isEmpty(info)) {
                continue;
            }
            int index = info.indexOf("||");
            // "1001||Net pay" gives 1001; text without "||" is parsed whole.
            itemIds.add(Long.valueOf(index < 0 ? info : info.substring(0, index)));
        }
        return itemIds;
    }

    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIds) {
        Map<String, DynamicObject> precisionMap = new HashMap<>(16);
        if (salaryItemIds == null || salaryItemIds.isEmpty()) {
            return precisionMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] items = helper.query("id,dataprecision.scale,dataround",
                new QFilter[]{new QFilter("id", "in", salaryItemIds)});
        for (DynamicObject item : items) {
            // Rows are keyed by the id as text, matching the string ids callers look up.
            precisionMap.put(item.getString("id"), item);
        }
        return precisionMap;
    }

    public static String getCalPersonAmount(Map<String, String> actualSalaryInfoMap,
            Map<String, DynamicObject> precisionMap, String netSalaryItemId) {
        String amount = actualSalaryInfoMap.get("calAmount");
        // A missing or empty calAmount shows as an empty string.
        if (SWCStringUtils.isEmpty(amount)) {
            return "";
        }
        BigDecimal value = new BigDecimal(amount);
        DynamicObject item = precisionMap.get(netSalaryItemId);
        if (item != null) {
            // Rounds HALF_UP at the item's scale: 12.345 with scale 2 gives 12.35, and 5 gives
            // 5.00. Without a precision row the value stays as parsed.
            value = value.setScale(item.getInt("dataprecision.scale"), RoundingMode.HALF_UP);
        }
        // toPlainString avoids exponent notation such as 1E+3.
        return value.toPlainString();
    }
}
