/*
 * Stand-in for the platform's EntityMetadataCache: entity types built from the metadata resources
 * (kd.bos.stub.Metadata).
 */
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber);
    }
}
