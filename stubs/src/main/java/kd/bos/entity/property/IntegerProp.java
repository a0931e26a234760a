/*
 * Stand-in for the platform's IntegerProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp(String name) {
        super(name);
    }
}
