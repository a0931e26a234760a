/*
 * Stand-in for the platform's FieldEdit: the editor control of a field; it remembers whether the
 * field was made must-input and whether it was locked (setEnable false).
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private boolean enable = true;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnable() {
        return enable;
    }

    /** Enables or locks the field (the style key and rows do not matter on the stand-in's page). */
    public void setEnable(String styleKey, boolean enable, int... rows) {
        this.enable = enable;
    }
}
