/*
 * Stand-in for the platform's JoinEntity: one entity joined into a query entity, known by the
 * joined entity's number.
 */
package kd.bos.entity.list;

public class JoinEntity {

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
