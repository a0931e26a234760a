/*
 * Stand-in for the platform's MuliLangTextProp: a field type that metadata declares and callers inspect.
 */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name) {
        super(name);
    }
}
