/*
 * Stand-in for the platform's DateProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name);
    }
}
