/*
 * Stand-in for the platform's DateProp: a field type that metadata declares and callers inspect;
 * a date-only kind of DateTimeProp.
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name);
    }
}
