/*
 * Stand-in for the platform's SaveServiceHelper: stores objects in the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Store.get().save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        Store.get().save(objects);
    }
}
