/*
 * Stand-in for the platform's TextProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name);
    }
}
