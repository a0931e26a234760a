/*
 * Stand-in for the platform's VarcharProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class VarcharProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public VarcharProp(String name) {
        super(name);
    }
}
