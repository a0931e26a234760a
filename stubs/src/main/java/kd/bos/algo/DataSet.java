/*
 * Stand-in for the platform's DataSet: rows read once, in order, then closed; its columns
 * (getRowMeta), select with expressions, grouping and copies (kd.bos.stub.MemDataSet).
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    void close();

    RowMeta getRowMeta();

    DataSet select(String fields);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    DataSet copy();

    boolean isEmpty();
}
