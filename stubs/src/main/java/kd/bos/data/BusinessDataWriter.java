/*
 * Stand-in for the platform's BusinessDataWriter: saves data objects of one entity type straight
 * into the in-memory store (kd.bos.stub.Store), new ones getting their ids there, and returns them.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            if (!(dataEntities[i] instanceof DynamicObject)) {
                throw new IllegalArgumentException("not a data object: " + dataEntities[i]);
            }
            DynamicObject obj = (DynamicObject) dataEntities[i];
            String objType = obj.getDataEntityType() == null ? null : obj.getDataEntityType().getName();
            if (type != null && objType != null && !objType.equalsIgnoreCase(type.getName())) {
                throw new IllegalArgumentException("object of " + objType + " saved as " + type.getName());
            }
            objects[i] = obj;
        }
        Store.get().save(objects);
        return dataEntities;
    }
}
