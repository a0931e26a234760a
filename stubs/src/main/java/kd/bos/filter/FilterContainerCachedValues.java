/*
 * Stand-in for the filter values a FilterContainer keeps: per group ("schemefilter", "fastfilter",
 * "customfilter") the filter rows applied, each a map of filter-row property to its values.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerCachedValues {

    private final Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();

    /** Sets the rows of one group. */
    public void setFilterValues(String group, List<Map<String, List<Object>>> rows) {
        values.put(group, rows);
    }

    /** The groups applied with copies of their rows; a group never applied is absent. */
    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        Map<String, List<Map<String, List<Object>>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, List<Object>>>> e : values.entrySet()) {
            List<Map<String, List<Object>>> rows = new ArrayList<>();
            for (Map<String, List<Object>> row : e.getValue()) {
                rows.add(new LinkedHashMap<>(row));
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }
}
