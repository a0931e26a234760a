/*
 * Turns the rows a calc-person list's filter container caches (scheme, fast and custom filter
 * groups, each row a map of row property to value list) into QFilters on hsas_calperson that the
 * caller ANDs onto its task filter. A scheme or custom row is one comparison of a field with its
 * values; a fast-filter row searches one text in each of its fields (any field may hold it). Rows
 * with no value are conditions left unfilled and give no filter.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 核算名单过滤条件解析
 */
public class HSASCalListFilterParser {

    /**
     * Row keys and compare codes are not revealed by any caller; chosen here: "FieldName" (the
     * field paths), "Compare" (a QFilter operator, "=" when absent) and "Value" (the values).
     */
    private static final String FIELD_NAME = "FieldName";

    private static final String COMPARE = "Compare";

    private static final String VALUE = "Value";

    /**
     * 解析方案过滤条件
     */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> schemeFilter) {
        return parseCompareRows(schemeFilter);
    }

    /**
     * 解析快速过滤条件：搜索文本匹配任一字段
     */
    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        List<QFilter> filters = new ArrayList<>(fastFilter.size());
        for (LinkedHashMap<String, List<Object>> row : fastFilter) {
            List<Object> fields = row.get(FIELD_NAME);
            List<Object> values = row.get(VALUE);
            if (fields == null || fields.isEmpty() || isBlank(values)) {
                continue;
            }
            QFilter filter = null;
            for (Object field : fields) {
                QFilter like = new QFilter(String.valueOf(field), QCP.like, "%" + values.get(0) + "%");
                filter = filter == null ? like : filter.or(like);
            }
            filters.add(filter);
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 解析自定义过滤条件
     */
    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> customFilter) {
        return parseCompareRows(customFilter);
    }

    private QFilter[] parseCompareRows(List<LinkedHashMap<String, List<Object>>> rows) {
        List<QFilter> filters = new ArrayList<>(rows.size());
        for (LinkedHashMap<String, List<Object>> row : rows) {
            List<Object> fields = row.get(FIELD_NAME);
            if (fields == null || fields.isEmpty()) {
                continue;
            }
            String field = String.valueOf(fields.get(0));
            List<Object> compares = row.get(COMPARE);
            String compare = compares == null || compares.isEmpty() ? QCP.equals : String.valueOf(compares.get(0));
            List<Object> values = row.get(VALUE);
            if (QCP.is_null.equals(compare) || QCP.is_notnull.equals(compare)) {
                filters.add(new QFilter(field, compare, null));
            } else if (isBlank(values)) {
                continue;
            } else if (QCP.in.equals(compare) || QCP.not_in.equals(compare)) {
                filters.add(new QFilter(field, compare, values));
            } else if (QCP.like.equals(compare)) {
                filters.add(new QFilter(field, compare, "%" + values.get(0) + "%"));
            } else {
                filters.add(new QFilter(field, compare, values.get(0)));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static boolean isBlank(List<Object> values) {
        return values == null || values.isEmpty() || values.get(0) == null || "".equals(values.get(0));
    }
}
