/*
 * Stand-in for the platform's LargeTextProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public LargeTextProp(String name) {
        super(name);
    }
}
