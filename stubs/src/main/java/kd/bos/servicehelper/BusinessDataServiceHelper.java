/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads navigable objects from the
 * in-memory store (references read lazily, entries as collections).
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.get().load(entity, fields, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.get().load(entity, fields, filters, orderBy, 0, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.get().load(entity, fields, filters, orderBy, 0, top);
    }

    /** One page of pageSize rows, pageIndex counting from 0. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return Store.get().load(entity, fields, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.get().load(type.getName(), null, new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))}, null, 0, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().findById(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = Store.get().load(entity, fields, filters, null, 0, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Reads the referenced rows of the objects' references from the store. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject obj : objects) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof kd.bos.entity.property.BasedataProp) {
                    obj.get(prop.getName());
                }
            }
        }
    }

    /**
     * This stub has no cache behind it: each call reads the in-memory store afresh, like
     * loadSingle by pk, whereas the platform's version serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.get().findById(type.getName(), pk);
    }
}
