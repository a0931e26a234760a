/*
 * Stand-in for the platform's Container: a panel control of a page that may be collapsible and
 * collapsed.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapseable;
    private boolean collapse;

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
