/*
 * Stand-in for the platform's DateTimeProp: a field type that metadata declares and callers inspect.
 * A date field (DateProp) is a kind of it, as callers cast one to the other.
 */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name) {
        super(name);
    }
}
