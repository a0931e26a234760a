/*
 * Part of the platform stand-in: a DataSet over flat query rows of the store (or SQL rows), its
 * columns being the selected fields (or, when none are given, the keys of the first row).
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet extends MemDataSet {

    public ListDataSet(List<DynamicObject> rows) {
        this(rows, null);
    }

    public ListDataSet(List<DynamicObject> rows, String select) {
        List<String> names = new ArrayList<>();
        if (select != null && !select.trim().isEmpty()) {
            for (String f : splitTop(select, ',')) {
                if (!f.trim().isEmpty()) {
                    names.add(f.trim());
                }
            }
        } else if (!rows.isEmpty()) {
            names.addAll(rows.get(0).getRawValues().keySet());
        }
        List<Object[]> values = new ArrayList<>(rows.size());
        for (DynamicObject obj : rows) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = obj.get(names.get(i));
                row[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            values.add(row);
        }
        this.fields = names;
        this.rows = values;
    }
}
