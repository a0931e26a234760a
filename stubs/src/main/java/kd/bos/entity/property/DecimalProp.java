/*
 * Stand-in for the platform's DecimalProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name);
    }
}
