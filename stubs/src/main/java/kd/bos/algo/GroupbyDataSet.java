/*
 * Stand-in for the platform's GroupbyDataSet: aggregations (count, sum, max, maxP) added per group
 * of a DataSet, computed by finish().
 */
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet count(String field);

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String expr, String alias);

    GroupbyDataSet maxP(String markerField, String valueField, String alias);

    DataSet finish();
}
