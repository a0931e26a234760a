/*
 * Stand-in for the platform's BillList: the list control of a list page. It keeps the filter
 * parameter the list is queried with (whose order-by a user sort sets) and names its grid control.
 * Its entity type is that of the entity listed: the bill form its list page was opened with. The
 * rows the user selected are kept (getSelectedRows; a host or test selects them).
 */
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.stub.Metadata;

public class BillList extends Control {

    /** Key of the grid control of the list; no caller reveals it, so a plain fixed key is used. */
    private static final String LIST_GRID_VIEW_KEY = "gridview";

    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListFilterParameter generalFilterParameter() {
        return filterParameter;
    }

    /** The rows selected in the list (the collection itself: adding to it selects rows). */
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public String getListGridViewKey() {
        return LIST_GRID_VIEW_KEY;
    }

    /** The type of the entity listed (the list page's bill form), null when the list is on no list page. */
    public EntityType getEntityType() {
        FormShowParameter shown = getView() == null ? null : getView().getFormShowParameter();
        if (!(shown instanceof ListShowParameter) || ((ListShowParameter) shown).getBillFormId() == null) {
            return null;
        }
        return Metadata.get(((ListShowParameter) shown).getBillFormId());
    }
}
