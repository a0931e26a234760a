/*
 * Stand-in for the platform's BasedataProp: a reference to a row of another entity.
 */
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public BasedataEntityType getComplexType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public BasedataEntityType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
