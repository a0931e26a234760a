/*
 * Stand-in for the platform's BusinessDataReader: reads one data object of an entity type by its
 * id from the in-memory store (kd.bos.stub.Store).
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().findById(type.getName(), pk);
    }
}
