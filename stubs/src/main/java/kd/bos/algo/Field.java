/*
 * Stand-in for the platform's algo Field: a column of a DataSet's RowMeta (name and alias, the same
 * here).
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
