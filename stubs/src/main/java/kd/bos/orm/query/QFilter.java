/*
 * Stand-in for the platform's QFilter: a condition on a dotted property path, with nested
 * conditions joined by and / or. and() and or() change this filter and return it; the nested
 * conditions apply left to right, each as one group. of() reads one comparison from text
 * ("path op operand"; the operand a ?-parameter, a quoted text, a number, or another path of the
 * same row, which makes a field-to-field comparison). The in-memory store evaluates it
 * (kd.bos.stub.Store#matches).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** The right side of a field-to-field comparison: another path of the same row. */
    public static final class FieldValue implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String path;

        public FieldValue(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    private static final Pattern COMPARISON = Pattern.compile(
            "\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<)\\s*(.+?)\\s*");

    public static QFilter of(String expression, Object... params) {
        Matcher m = COMPARISON.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String operand = m.group(3);
        Object value;
        if ("?".equals(operand)) {
            value = params[0];
        } else if (operand.length() > 1 && operand.startsWith("'") && operand.endsWith("'")) {
            value = operand.substring(1, operand.length() - 1);
        } else if (operand.matches("-?\\d+")) {
            value = Long.parseLong(operand);
        } else if (operand.matches("-?\\d*\\.\\d+")) {
            value = new BigDecimal(operand);
        } else {
            value = new FieldValue(operand);
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }


    /** Adds the filter; a null filter (no condition, such as no data rule) leaves this one as it is. */
    public QFilter and(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new QFilterNest(AND, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(OR, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested conditions; with deep, also those nested inside them, in order. */
    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
