/*
 * Stand-in for the platform's BillList: the list control of a list page. It keeps the filter
 * parameter the list is queried with (whose order-by a user sort sets) and names its grid control.
 */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    /** Key of the grid control of the list; no caller reveals it, so a plain fixed key is used. */
    private static final String LIST_GRID_VIEW_KEY = "gridview";

    private final ListFilterParameter filterParameter = new ListFilterParameter();

    public ListFilterParameter generalFilterParameter() {
        return filterParameter;
    }

    public String getListGridViewKey() {
        return LIST_GRID_VIEW_KEY;
    }
}
