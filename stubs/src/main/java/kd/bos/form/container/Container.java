/*
 * Stand-in for the platform's Container: a panel control of a page that may be collapsible and
 * collapsed, holding its child controls.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private boolean collapseable;
    private boolean collapse;

    /** The child controls, in order. */
    public List<Control> getItems() {
        return items;
    }

    public boolean isCollapseable() {
        return collapseable;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
