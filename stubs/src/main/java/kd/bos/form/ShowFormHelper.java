/*
 * Stand-in for the platform's ShowFormHelper: the show parameter of an F7 list of an entity
 * (list form "bos_listf7", the entity as bill form, single or multiple selection).
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
