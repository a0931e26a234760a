/*
 * Stand-in for the platform's RowMeta: the columns of a DataSet; its text is "RowMeta[" plus the
 * column names joined by ", " plus "]", which callers reuse as a select list.
 */
package kd.bos.algo;

import java.util.List;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(List<String> names) {
        fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i));
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    @Override
    public String toString() {
        return "RowMeta[" + String.join(", ", getFieldNames()) + "]";
    }
}
