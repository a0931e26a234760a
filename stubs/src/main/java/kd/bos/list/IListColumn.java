/*
 * Stand-in for the platform's IListColumn: a column of a list grid, with the field it shows and
 * its sort order ("ASC", "DESC" or "NotOrder").
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    String getOrder();
}
