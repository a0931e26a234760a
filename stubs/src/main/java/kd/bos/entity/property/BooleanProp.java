/*
 * Stand-in for the platform's BooleanProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp(String name) {
        super(name);
    }
}
