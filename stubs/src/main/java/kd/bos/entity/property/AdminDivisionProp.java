/*
 * Stand-in for the platform's AdminDivisionProp: a field holding an administrative division.
 */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public AdminDivisionProp(String name) {
        super(name);
    }
}
