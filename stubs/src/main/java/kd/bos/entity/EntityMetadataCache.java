/*
 * Stand-in for the platform's EntityMetadataCache: entity types built from the metadata resources
 * (kd.bos.stub.Metadata).
 */
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {

    /** The entity's type: a MainEntityType, or the QueryEntityType of a query entity. */
    @SuppressWarnings("unchecked")
    public static <T extends MainEntityType> T getDataEntityType(String entityNumber) {
        return (T) Metadata.get(entityNumber);
    }
}
