/*
 * Stand-in for the platform's BasedataEntityType: the type of an entity that references point to.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }
}
