/*
 * Stand-in for the platform's AmountProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    public AmountProp(String name) {
        super(name);
    }
}
