/*
 * Stand-in for the platform's DateTimeProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name) {
        super(name);
    }
}
