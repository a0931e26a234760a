/*
 * Stand-in for the platform's LongProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp(String name) {
        super(name);
    }
}
