/*
 * Stand-in for the platform's ListGridView: the grid of a list, holding its columns (controls that
 * are IListColumns) in display order. The list is live: columns are added to it.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ListGridView extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
