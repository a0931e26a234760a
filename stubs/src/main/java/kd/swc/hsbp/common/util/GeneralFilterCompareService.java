/*
 * Stand-in for the payroll base module's GeneralFilterCompareService: whether a person's field
 * values (field name to value) meet a filter condition saved as JSON (a serialized
 * kd.bos.entity.filter.FilterCondition: "filterRow" rows of fieldName, compareType (an operator:
 * "=", "!=", "in", "not in", ">", ">=", "<", "<=", "is null", "is not null"), value list and logic
 * "0" and / "1" or joining it to the next row, taken in order). An empty condition is met by all.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Values;

public class GeneralFilterCompareService {

    public boolean isMatch(String ruleContent, Map<String, Object> values) {
        if (ruleContent == null || ruleContent.trim().isEmpty()) {
            return true;
        }
        JSONArray rows = JSON.parseObject(ruleContent).getJSONArray("filterRow");
        Boolean result = null;
        String logic = "0";
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean match = test(values.get(row.getString("fieldName")), row.getString("compareType"), values(row));
            result = result == null ? match : "1".equals(logic) ? result || match : result && match;
            logic = row.getString("logic") == null ? "0" : row.getString("logic");
        }
        return result == null || result;
    }

    private static List<Object> values(JSONObject row) {
        List<Object> list = new ArrayList<>();
        Object value = row.get("value");
        for (Object item : value instanceof JSONArray ? (JSONArray) value : java.util.Collections.singletonList(value)) {
            list.add(item instanceof JSONObject ? ((JSONObject) item).get("value") : item);
        }
        return list;
    }

    private static boolean test(Object actual, String compareType, List<Object> expected) {
        Object first = expected.isEmpty() ? null : expected.get(0);
        switch (compareType == null ? "=" : compareType) {
            case "!=":
                return !Values.equal(actual, first);
            case "in":
                return expected.stream().anyMatch(v -> Values.equal(actual, v));
            case "not in":
                return expected.stream().noneMatch(v -> Values.equal(actual, v));
            case ">":
                return actual != null && Values.compare(actual, first) > 0;
            case ">=":
                return actual != null && Values.compare(actual, first) >= 0;
            case "<":
                return actual != null && Values.compare(actual, first) < 0;
            case "<=":
                return actual != null && Values.compare(actual, first) <= 0;
            case "is null":
                return Values.plain(actual) == null;
            case "is not null":
                return Values.plain(actual) != null;
            default:
                return Values.equal(actual, first);
        }
    }
}
