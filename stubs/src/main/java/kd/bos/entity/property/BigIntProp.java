/*
 * Stand-in for the platform's BigIntProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BigIntProp(String name) {
        super(name);
    }
}
