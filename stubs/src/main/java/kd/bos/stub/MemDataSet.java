/*
 * Part of the platform stand-in: a DataSet held in memory as named columns and rows. select takes
 * a list of columns and expressions (a column, a literal, "case when a = b then x else y end",
 * "case a when 'v' then x else y end") each with an optional alias; groupBy groups by columns and
 * computes count, sum, max of an expression and maxP (the value column on the row where the marker
 * is largest). Column names are matched without regard to case.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds every row in memory and keeps one cursor that next advances and that close, select and a
 * grouping's finish move to the end, so copy, select and groupBy work only on the rows not yet
 * read, and after select or finish this set reports itself empty. Expressions are split into
 * tokens by splitTop, which ignores separators inside single quotes. eval resolves each token
 * through value, which tries a quoted literal, then a column found by the case-insensitive lookup
 * in index, then null, then a number, and otherwise keeps the token as text.
 */
public class MemDataSet implements DataSet {

    protected List<String> fields;
    protected List<Object[]> rows;
    private int cursor;

    public MemDataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    protected MemDataSet() {
    }

    int index(String field) {
        String key = field.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).toLowerCase(Locale.ROOT).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields, new ArrayList<>(remaining()));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet select(String select) {
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : splitTop(select, ',')) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            List<String> tokens = tokens(item);
            String expr;
            String alias;
            int last = tokens.size() - 1;
            if ("case".equalsIgnoreCase(tokens.get(0))) {
                int end = lastIndexIgnoreCase(tokens, "end");
                expr = String.join(" ", tokens.subList(0, end + 1));
                alias = end < last ? tokens.get(last) : expr;
            } else if (last > 0) {
                expr = tokens.get(0);
                alias = tokens.get(last);
            } else {
                expr = item;
                alias = item;
            }
            names.add(alias);
            exprs.add(expr);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : remaining()) {
            Object[] values = new Object[exprs.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = eval(exprs.get(i), row);
            }
            out.add(values);
        }
        cursor = rows.size();
        return new MemDataSet(names, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new Grouping(keys == null ? new String[0] : keys);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new Grouping(new String[0]);
    }

    /** Evaluates a column, a literal or a case expression on a row. */
    Object eval(String expr, Object[] row) {
        List<String> t = tokens(expr);
        if (t.size() > 1 && "case".equalsIgnoreCase(t.get(0))) {
            int i = 1;
            Object operand = null;
            boolean simple = !"when".equalsIgnoreCase(t.get(1));
            if (simple) {
                operand = value(t.get(1), row);
                i = 2;
            }
            while (i < t.size()) {
                String tok = t.get(i);
                if ("when".equalsIgnoreCase(tok)) {
                    int then = indexIgnoreCase(t, "then", i);
                    List<String> cond = t.subList(i + 1, then);
                    boolean match = simple ? same(operand, value(cond.get(0), row)) : test(cond, row);
                    int next = then + 2;
                    if (match) {
                        return value(t.get(then + 1), row);
                    }
                    i = next;
                } else if ("else".equalsIgnoreCase(tok)) {
                    return value(t.get(i + 1), row);
                } else {
                    return null;
                }
            }
            return null;
        }
        return value(expr.trim(), row);
    }

    private boolean test(List<String> cond, Object[] row) {
        Object left = value(cond.get(0), row);
        String op = cond.get(1);
        Object right = value(cond.get(2), row);
        if ("=".equals(op)) {
            return same(left, right);
        }
        if ("!=".equals(op) || "<>".equals(op)) {
            return !same(left, right);
        }
        if (left == null || right == null) {
            return false;
        }
        int c = compare(left, right);
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private Object value(String tok, Object[] row) {
        if (tok.length() > 1 && tok.startsWith("'") && tok.endsWith("'")) {
            return tok.substring(1, tok.length() - 1);
        }
        int idx = index(tok);
        if (idx >= 0) {
            return row[idx];
        }
        if ("null".equalsIgnoreCase(tok)) {
            return null;
        }
        try {
            return new BigDecimal(tok);
        } catch (NumberFormatException e) {
            return tok;
        }
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    static String text(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if ((a instanceof Number || b instanceof Number)) {
            try {
                return new BigDecimal(text(a)).compareTo(new BigDecimal(text(b)));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        return text(a).compareTo(text(b));
    }

    static List<String> splitTop(String s, char sep) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == sep && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        for (String part : splitTop(s.trim(), ' ')) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    private static int indexIgnoreCase(List<String> t, String word, int from) {
        for (int i = from; i < t.size(); i++) {
            if (word.equalsIgnoreCase(t.get(i))) {
                return i;
            }
        }
        return t.size() - 1;
    }

    private static int lastIndexIgnoreCase(List<String> t, String word) {
        for (int i = t.size() - 1; i >= 0; i--) {
            if (word.equalsIgnoreCase(t.get(i))) {
                return i;
            }
        }
        return t.size() - 1;
    }

    /** Aggregations over groups of the remaining rows. */
    private final class Grouping implements GroupbyDataSet {

        private final String[] keys;
        private final Map<String, String[]> aggs = new LinkedHashMap<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String alias, String... agg) {
            aggs.put(alias.trim().toLowerCase(Locale.ROOT), agg);
            return this;
        }

        @Override
        public GroupbyDataSet count(String field) {
            return add(field, "count", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add(field, "sum", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add(alias, "sum", field, alias);
        }

        @Override
        public GroupbyDataSet max(String expr, String alias) {
            return add(alias, "max", expr, alias);
        }

        @Override
        public GroupbyDataSet maxP(String markerField, String valueField, String alias) {
            return add(alias, "maxp", markerField, alias, valueField);
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            int[] keyIdx = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = index(keys[i]);
            }
            for (Object[] row : remaining()) {
                Object[] key = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    key[i] = keyIdx[i] < 0 ? null : row[keyIdx[i]];
                }
                groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
            }
            if (keys.length == 0 && groups.isEmpty()) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            cursor = rows.size();
            List<String> names = new ArrayList<>(Arrays.asList(keys));
            for (String[] agg : aggs.values()) {
                names.add(agg[2]);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
                Object[] values = new Object[names.size()];
                int i = 0;
                for (Object k : g.getKey()) {
                    values[i++] = k;
                }
                for (String[] agg : aggs.values()) {
                    values[i++] = aggregate(agg, g.getValue());
                }
                out.add(values);
            }
            return new MemDataSet(names, out);
        }

        private Object aggregate(String[] agg, List<Object[]> group) {
            long count = 0;
            BigDecimal sum = null;
            Object best = null;
            Object bestValue = null;
            for (Object[] row : group) {
                Object v = eval(agg[1], row);
                if (v == null) {
                    continue;
                }
                count++;
                if ("sum".equals(agg[0])) {
                    BigDecimal n = new BigDecimal(v.toString());
                    sum = sum == null ? n : sum.add(n);
                } else if (best == null || compare(v, best) > 0) {
                    best = v;
                    bestValue = "maxp".equals(agg[0]) ? eval(agg[3], row) : v;
                }
            }
            switch (agg[0]) {
                case "count":
                    return count;
                case "sum":
                    return sum;
                default:
                    return bestValue;
            }
        }
    }

    /** A row of this data set. */
    final class MemRow implements Row {

        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            int i = index(field);
            return i < 0 ? null : values[i];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String field) {
            return toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Long v = toLong(get(field));
            return v == null ? null : v.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            return "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            if (v == null || v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            return new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public Long getLong(int index) {
            return toLong(values[index]);
        }

        @Override
        public String getString(int index) {
            return values[index] == null ? null : String.valueOf(values[index]);
        }

        private Long toLong(Object v) {
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
    }
}
