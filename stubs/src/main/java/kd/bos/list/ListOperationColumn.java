/*
 * Stand-in for the platform's ListOperationColumn: a list column of row operation links. It shows
 * no field, so its field key is its own control key and it is never sorted ("NotOrder").
 */
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListOperationColumn extends Control implements IListColumn {

    @Override
    public String getListFieldKey() {
        return getKey();
    }

    @Override
    public String getOrder() {
        return "NotOrder";
    }
}
