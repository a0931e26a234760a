/*
 * Stand-in for the platform's TableValueSetter: entry rows to create in one batch: the fields
 * (columns) in order, then each row's values in the same order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String... names) {
        fields.addAll(Arrays.asList(names));
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of the field in the row; null when the row holds fewer values. */
    public Object getValue(String field, int row) {
        int column = fields.indexOf(field);
        Object[] values = rows.get(row);
        return column < 0 || column >= values.length ? null : values[column];
    }
}
