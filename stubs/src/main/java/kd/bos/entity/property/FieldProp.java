/*
 * Stand-in for the platform's FieldProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    /** Whether the field must be filled: false unless set (metadata does not declare it). */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
