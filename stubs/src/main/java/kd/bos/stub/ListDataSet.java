/*
 * Part of the platform stand-in: a DataSet over flat query rows of the store.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet {

    private final Iterator<DynamicObject> rows;

    public ListDataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new ObjectRow(rows.next());
    }

    @Override
    public void close() {
        // nothing is held open
    }

    /** A row read from a flat DynamicObject; a missing value reads null. */
    static final class ObjectRow implements Row {

        private final DynamicObject obj;

        ObjectRow(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object get(String field) {
            return obj.get(field);
        }

        @Override
        public String getString(String field) {
            return obj.getString(field);
        }

        @Override
        public Long getLong(String field) {
            return obj.get(field) == null ? null : obj.getLong(field);
        }

        @Override
        public Integer getInteger(String field) {
            return obj.get(field) == null ? null : obj.getInt(field);
        }

        @Override
        public Boolean getBoolean(String field) {
            return obj.get(field) == null ? null : obj.getBoolean(field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return obj.get(field) == null ? null : obj.getBigDecimal(field);
        }

        @Override
        public Date getDate(String field) {
            return obj.getDate(field);
        }
    }
}
